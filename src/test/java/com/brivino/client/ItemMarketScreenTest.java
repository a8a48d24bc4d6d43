/*
 * Drives TradeScreen through ScreenPlayer, which clicks, types and waits on the rendered screen
 * lines and returns them for assertions. One game behind the opened licence gate serves the whole
 * class. Before each test, reset drops the GTS database and the received payloads but leaves the
 * joined players, which is why every test joins names no other test uses. The tests take sell
 * cards 0 to 3 to be the Diamond, Oak Log, Espada do Rei and Golden Apple stacks.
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

/** TradeScreen, the item market, as players use it: one test per tab or job, each on an empty market. */
class ItemMarketScreenTest {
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
    void browseShowsTheListingWithNamePriceAndCount() throws Exception {
        // Bia lists 8 Diamonds from card 0 at 1000, so Caio's grid holds just that listing, with
        // the price shown as ₽1.000 and the seller named in the detail panel.
        gui.listItems("Bia", 0, 8, 1000);
        String browse = gui.open("Caio", 50);
        for (String line : new String[] {"item \"Diamond x8\" @59,119", "text \"Diamond\" @22,162", "text \"₽1.000\" @22,174",
                "text \"8x\" @22,186", "text \"Diamond\" @374,81", "text \"Bia\"", "Expira em ", "text \"Comprar\"",
                "Página 1 de 1 (1)"}) {
            assertTrue(browse.contains(line), line + " in\n" + browse);
        }
    }

    @Test
    void listingPartOfAStackLeavesTheRestInTheSellGrid() throws Exception {
        gui.open("Fabi", 50);
        String sell = gui.tab(SELL, "Seu inventário: 0 de 5 anúncios");
        for (String line : new String[] {"item \"Diamond x16\" @59,119", "item \"Oak Log x32\"", "item \"Espada do Rei x1\"",
                "item \"Golden Apple x5\"", "text \"Mín. ₽100\" @22,174", "text \"Mín. ₽100\" @283,174"}) {
            assertTrue(sell.contains(line), line + " in\n" + sell);
        }
        // Quantity 8 and price 1000 fill the two detail fields; the dialog promises the full
        // ₽1.000, and the 16 Diamonds drop to 8 (16 − 8), still on card 0 at @59,119.
        gui.fill(419, 212, "8");
        gui.fill(419, 246, "1000");
        gui.click(ACTION_X, ACTION_Y);
        String dialog = gui.show();
        assertTrue(dialog.contains("Confirmar anúncio") && dialog.contains("text \"8x\" @295,155")
                && dialog.contains("text \"₽1.000\" @295,201") && dialog.contains("Você receberá ₽1.000"), dialog);
        gui.click(YES_X, YES_Y);
        assertTrue(gui.settle("Você anunciou").contains("Você anunciou 8x Diamond por ₽1.000!"));
        String after = gui.settle("Seu inventário: 1 de 5 anúncios");
        assertTrue(after.contains("item \"Diamond x8\" @59,119"), after);
    }

    @Test
    void buyingEmptiesTheGridAndFillsTheInventory() throws Exception {
        // Gil sells all 5 Golden Apples of card 3 at 700. Hugo already holds 5, so afterwards his
        // card 3 (@320,119) shows 10, which is 5 + 5.
        gui.listItems("Gil", 3, 5, 700);
        assertTrue(gui.buyFirst("Hugo", 50).contains("Compra concluída! Os itens estão no seu inventário."));
        gui.settle("Nenhum item à venda.");
        String sell = gui.tab(SELL, "Seu inventário");
        assertTrue(sell.contains("item \"Golden Apple x10\" @320,119") && sell.contains("text \"10x\" @283,186"), sell);
    }

    @Test
    void cancellingAnOwnListingGivesTheItemsBack() throws Exception {
        gui.listItems("Iris", 1, 32, 400);
        gui.open("Iris", 50);
        String mine = gui.tab(MINE, "Meus anúncios: 1 de 5");
        assertTrue(mine.contains("item \"Oak Log x32\" @59,119") && mine.contains("Cancelar anúncio"), mine);
        assertTrue(gui.actAndConfirm("Os itens voltaram").contains("Os itens voltaram para você."));
        gui.settle("Você não tem anúncios.");
        String sell = gui.tab(SELL, "Seu inventário: 0 de 5");
        assertTrue(sell.contains("item \"Oak Log x32\""), sell);
    }

    @Test
    void theSaleShowsInTheBalanceAndWithdrawPaysItOut() throws Exception {
        // Kiko buys Joana's Diamonds at 1000, and her balance shows the whole ₽1.000 with nothing
        // taken off. The button at 464,55 pays it out, leaving ₽0.
        gui.listItems("Joana", 0, 8, 1000);
        gui.buyFirst("Kiko", 50);
        gui.open("Joana", 50);
        String mine = gui.tab(MINE, "Saldo: ₽1.000");
        assertTrue(mine.contains("Você não tem anúncios."), mine);
        gui.click(464, 55);
        assertTrue(gui.settle("foram adicionados").contains("₽1.000 foram adicionados à sua conta!"));
        gui.settle("Saldo: ₽0");
    }

    @Test
    void recentSalesShowBuyerAndSeller() throws Exception {
        // Lia sells her single Espada do Rei from card 2. The RECENT tab must name both buyer and
        // seller and show the line "Forjada para o GTS" in place of "Nenhuma venda".
        gui.listItems("Lia", 2, 1, 2500);
        gui.buyFirst("Mauro", 50);
        String recent = gui.tab(RECENT, "Para Mauro");
        assertTrue(recent.contains("De Lia") && recent.contains("item \"Espada do Rei x1\" @59,119")
                && recent.contains("Forjada para o GTS"), recent);
        assertFalse(recent.contains("Nenhuma venda"), recent);
    }
}
