package com.brivino.client;

import com.brivino.TestGame;

/**
 * A player at the GTS screens of the shared test game: clicks, typing and the waits a person
 * leaves between them. settle waits for a text, then 450 ms, so the server's 300 ms cooldown of
 * read requests (the screen's own detail request after a page among them) has passed before the
 * next click asks for something.
 */
final class ScreenPlayer {
    static final int BROWSE = 90, SELL = 243, MINE = 396, RECENT = 549, TABS_Y = 372;
    static final int ACTION_X = 494, ACTION_Y = 337, YES_X = 340, YES_Y = 276;

    final TestGame game;

    ScreenPlayer(TestGame game) {
        this.game = game;
    }

    /** The screen's lines once it shows the text, after the pause. */
    String settle(String text) throws InterruptedException {
        String shown = game.until(text);
        game.host.waitMillis(450);
        return shown;
    }

    String show() {
        return String.join("\n", game.host.show());
    }

    void click(int x, int y) {
        game.host.click(x, y);
    }

    /** The player joins, types /mercado and picks a showcase by key: 49 Pokémon, 50 items. */
    String open(String name, int key) throws InterruptedException {
        game.join(name);
        game.host.command("/mercado");
        game.until("screen GtsTitleScreen");
        game.host.key(key);
        return settle("Página ");
    }

    String tab(int x, String expected) throws InterruptedException {
        click(x, TABS_Y);
        return settle(expected);
    }

    /** Picks grid card i and gives the screen time to ask for its detail. */
    void card(int i) throws InterruptedException {
        click(18 + (i % 4) * 87 + 41, 74 + (i / 4) * 129 + 62);
        game.host.waitMillis(450);
    }

    /** Replaces a filled field's text: a click to focus, backspaces, then the value. */
    void fill(int x, int y, String value) {
        click(x, y);
        for (int i = 0; i < 12; i++) game.host.key(259);
        game.host.type(value);
    }

    /** Presses the detail panel's action button and the dialog's yes. */
    String actAndConfirm(String expected) throws InterruptedException {
        click(ACTION_X, ACTION_Y);
        click(YES_X, YES_Y);
        return settle(expected);
    }

    /** The seller lists the party Pokémon of sell-grid card i at the price, through the screens. */
    String listPokemon(String seller, int card, int price) throws InterruptedException {
        open(seller, 49);
        tab(SELL, "Sua equipe");
        card(card);
        fill(419, 213, String.valueOf(price));
        return actAndConfirm("Você anunciou");
    }

    /** The seller lists qty of the inventory stack on item sell-grid card i at the price. */
    String listItems(String seller, int card, int qty, int price) throws InterruptedException {
        open(seller, 50);
        tab(SELL, "Seu inventário");
        card(card);
        fill(419, 212, String.valueOf(qty));
        fill(419, 246, String.valueOf(price));
        return actAndConfirm("Você anunciou");
    }

    /** The buyer opens a showcase and buys the first listing of the browse grid. */
    String buyFirst(String buyer, int key) throws InterruptedException {
        open(buyer, key);
        return actAndConfirm("Compra concluída!");
    }
}
