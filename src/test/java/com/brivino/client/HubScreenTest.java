/*
 * Opens the hub with /mercado and checks both ways into each market: the left showcase (149,240)
 * or key 49 opens MarketScreen, and the right showcase (482,240) or key 50 opens TradeScreen.
 */
package com.brivino.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivino.TestGame;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The hub: /mercado opens it; its showcases and keys 1 and 2 open the two markets. */
class HubScreenTest {
    @Test
    void mercadoOpensTheHubWhoseShowcasesAndKeysOpenBothMarkets() throws Exception {
        TestGame game = TestGame.open(true, Map.of());
        game.join("Ana");
        String hub = hub(game);
        assertTrue(!hub.contains("Atualize o GTS!"), hub);

        game.host.click(149, 240);
        assertTrue(game.until("Buscar Pokémon...").startsWith("screen MarketScreen"));
        // Opening a market replaces the hub, so the hub is brought back before each next way in is
        // tried.
        hub(game);
        game.host.click(482, 240);
        assertTrue(game.until("Buscar item...").startsWith("screen TradeScreen"));
        hub(game);
        game.host.key(49);
        assertTrue(game.until("Buscar Pokémon...").startsWith("screen MarketScreen"));
        hub(game);
        game.host.key(50);
        assertTrue(game.until("Buscar item...").startsWith("screen TradeScreen"));
        game.host.waitMillis(350);
    }

    private static String hub(TestGame game) throws InterruptedException {
        game.host.command("/mercado");
        return game.until("screen GtsTitleScreen");
    }
}
