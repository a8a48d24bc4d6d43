/*
 * Drives MarketScreen, the Pokémon market, through ScreenPlayer on one game opened behind the
 * licence gate for the whole class, and asserts on the rendered screen lines. Before each test,
 * reset drops the GTS database and the received payloads but keeps the players, so each test joins
 * names of its own. The tests take party card 0 to be a Pikachu and card 1 a ★ Eevee. They follow
 * these through browse, filters, detail, selling, buying, cancelling, balance and recent sales.
 */
package com.brivino.client;

import static com.brivino.client.ScreenPlayer.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivino.TestGame;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** MarketScreen as players use it: each test empties the market and plays with names of its own. */
class PokemonMarketScreenTest {
    private static ScreenPlayer gui;

    @BeforeAll
    static void start() throws Exception {
        gui = new ScreenPlayer(TestGame.open(true, Map.of()));
    }

    @BeforeEach
    void emptyMarket() throws Exception {
        gui.game.reset();
    }

    @Test
    void filtersNarrowTheBrowseGrid() throws Exception {
        // Bia lists her Pikachu and Bruno his ★ Eevee. Unfiltered, Caio sees both, with Eevee on
        // card 0 (@22,162) and Pikachu on card 1 (@109,162).
        gui.listPokemon("Bia", 0, 5000);
        gui.listPokemon("Bruno", 1, 3000);
        String all = gui.open("Caio", 49);
        assertTrue(all.contains("Página 1 de 1 (2)") && all.contains("text \"★ Eevee\" @22,162")
                && all.contains("text \"Pikachu\" @109,162"), all);

        // The click at 267,55 starts each filter change and 233,290 applies it. The option at
        // 205,114 leaves one listing, the ★ Eevee, and the screen then reads Filtros (1).
        gui.click(267, 55);
        gui.click(205, 114);
        gui.click(233, 290);
        String shiny = gui.settle("Página 1 de 1 (1)");
        assertTrue(shiny.contains("Filtros (1)") && shiny.contains("text \"★ Eevee\" @22,162"), shiny);
        assertFalse(shiny.contains("Pikachu"), shiny);

        // The click at 404,290 brings back both listings. Typing Bia into the field at 380,258
        // then leaves only her Pikachu, on card 0 and marked "× Bia".
        gui.click(267, 55);
        gui.click(404, 290);
        gui.settle("Página 1 de 1 (2)");
        gui.click(267, 55);
        gui.click(380, 258);
        gui.game.host.type("Bia");
        gui.click(233, 290);
        String bia = gui.settle("Página 1 de 1 (1)");
        assertTrue(bia.contains("× Bia") && bia.contains("text \"Pikachu\" @22,162"), bia);
        assertFalse(bia.contains("Eevee"), bia);
    }

    @Test
    void selectingAListingShowsItsDetailAndStats() throws Exception {
        // Dora lists party card 3 at 200 and then her Pikachu at 5000. card(1) clicks 146,136 (18
        // + 1·87 + 41, 74 + 0·129 + 62), which turns out to be the ₽5.000 Pikachu; the test waits
        // for its stats line before reading the detail.
        gui.listPokemon("Dora", 3, 200);
        gui.listPokemon("Dora", 0, 5000);
        gui.open("Edu", 49);
        gui.card(1);
        String detail = gui.game.until("stats \"IVs 31/31/31/31/31/20\"");
        for (String line : new String[] {"text \"Pikachu\" @374,81", "Nv.25 ♂", "₽5.000", "Dora", "Expira em ",
                "Natureza: Adamant", "Habilidade: Static", "Item: -", "Bola: Poke ball", "Tera: Electric",
                "Tamanho: 1.00x", "text \"Comprar\""}) {
            assertTrue(detail.contains(line), line + " in\n" + detail);
        }
        assertFalse(detail.contains("Swift"), detail);
    }

    @Test
    void listingAPartyPokemonTakesItFromTheSellGrid() throws Exception {
        gui.open("Fabi", 49);
        String sell = gui.tab(SELL, "Sua equipe: 0 de 3 anúncios");
        assertTrue(sell.contains("text \"Pikachu\" @22,162") && sell.contains("Mín. ₽100"), sell);
        // The price 5000 goes into the detail field, and the dialog states the 3% fee: 5000 − 150
        // = ₽4.850 to the seller.
        gui.fill(419, 213, "5000");
        gui.click(ACTION_X, ACTION_Y);
        String dialog = gui.show();
        assertTrue(dialog.contains("Confirmar anúncio") && dialog.contains("₽5.000")
                && dialog.contains("Você recebe ₽4.850 (taxa de 3%)"), dialog);
        gui.click(YES_X, YES_Y);
        assertTrue(gui.settle("Você anunciou").contains("Você anunciou Pikachu por ₽5.000!"));
        // Once Pikachu is listed, Eevee moves up to card 0 and neither a pokemon nor a text entry
        // for Pikachu remains in the grid.
        String after = gui.settle("Sua equipe: 1 de 3 anúncios");
        assertTrue(after.contains("text \"★ Eevee\" @22,162"), after);
        assertFalse(after.contains("pokemon \"Pikachu\"") || after.contains("text \"Pikachu\" @"), after);
    }

    @Test
    void buyingTheListingEmptiesTheGridAndFillsTheBuyersParty() throws Exception {
        gui.listPokemon("Gil", 0, 5000);
        assertTrue(gui.buyFirst("Hugo", 49).contains("Compra concluída! O Pokémon é seu."));
        gui.settle("Nenhum Pokémon à venda.");
        String party = gui.tab(SELL, "Sua equipe");
        // The bought Pikachu lands on the grid's second row (y 291 = 162 + 129), after the party
        // cards Hugo started with.
        assertTrue(party.contains("text \"Pikachu\" @22,291") && party.contains("pokemon \"Pikachu\" @21,206"), party);
    }

    @Test
    void cancellingAnOwnListingGivesThePokemonBack() throws Exception {
        gui.listPokemon("Iris", 0, 5000);
        gui.open("Iris", 49);
        String mine = gui.tab(MINE, "Meus anúncios: 1 de 3");
        assertTrue(mine.contains("text \"Pikachu\" @22,162") && mine.contains("Cancelar anúncio")
                && mine.contains("Saldo: ₽0"), mine);
        // Cancelling needs both the action button and the dialog's yes; afterwards Iris's count is
        // back to 0 of 3 and the Pikachu is in her grid again.
        assertTrue(gui.actAndConfirm("O Pokémon voltou").contains("O Pokémon voltou para você."));
        gui.settle("Você não tem anúncios.");
        String party = gui.tab(SELL, "Sua equipe: 0 de 3");
        assertTrue(party.contains("pokemon \"Pikachu\""), party);
    }

    @Test
    void theSaleShowsInTheBalanceAndWithdrawPaysItOut() throws Exception {
        gui.listPokemon("Joana", 0, 5000);
        gui.buyFirst("Kiko", 49);
        gui.open("Joana", 49);
        // Joana's balance is ₽4.850, which is the ₽5.000 price less the 3% fee the listing dialog
        // showed. In the item market the seller's balance gets the full price.
        String mine = gui.tab(MINE, "Saldo: ₽4.850");
        assertTrue(mine.contains("Meus anúncios: 0 de 3") && mine.contains("Você não tem anúncios."), mine);
        gui.click(464, 55);
        assertTrue(gui.settle("foram adicionados").contains("₽4.850 foram adicionados à sua conta!"));
        gui.settle("Saldo: ₽0");
    }

    @Test
    void recentSalesShowBuyerAndSeller() throws Exception {
        gui.listPokemon("Lia", 0, 5000);
        gui.buyFirst("Mauro", 49);
        String recent = gui.tab(RECENT, "Para Mauro");
        // Recent sales show the full price ₽5.000, not the seller's ₽4.850, together with both
        // names.
        assertTrue(recent.contains("De Lia") && recent.contains("text \"Pikachu\" @22,162") && recent.contains("₽5.000"), recent);
    }
}
