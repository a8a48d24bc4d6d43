/*
 * Starts a fresh game with one config value preset and checks what the mod's start-up did. The
 * config file is written back with the given value kept and the other keys filled. Storage is
 * ready, each client packet has a receiver, and the /mercado command answers.
 */
package com.brivino.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivino.TestGame;
import com.brivino.market.MarketPackets;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_8710;

import org.junit.jupiter.api.Test;

/** Job 1: Fabric starts the mod from its fabric.mod.json. */
class StartTest {
    @Test
    void startWritesTheConfigBackConnectsAndRegistersReceiversAndCommands() throws Exception {
        TestGame game = TestGame.open(false, Map.of("config/gts/config.json", "{\"d\": 60}"));

        JsonObject config = JsonParser.parseString(Files.readString(game.dir.resolve("config/gts/config.json"))).getAsJsonObject();
        assertEquals(60, config.get("d").getAsInt());
        assertEquals("pebbles-cobbledgts", config.get("b").getAsString());
        assertEquals(0.03, config.get("e").getAsDouble());
        // The kept value d = 60 gives 60 × 60 000 = 3 600 000 ms, so d is read as minutes.
        assertEquals(3_600_000L, GtsConfig.getListingExpiryMillis());
        assertEquals(0, GtsStore.getStorage().countListingsByPlayer("nobody"));

        for (class_8710.class_9154<?> id : List.of(MarketPackets.RequestMarketPayload.ID, MarketPackets.BuyPayload.ID,
                MarketPackets.RequestPartyPayload.ID, MarketPackets.SellPayload.ID, MarketPackets.RequestMinePayload.ID,
                MarketPackets.RetrievePayload.ID, MarketPackets.RequestRecentPayload.ID, MarketPackets.RequestDetailPayload.ID,
                MarketPackets.WithdrawPayload.ID, MarketPackets.RequestItemsPayload.ID, MarketPackets.BuyItemPayload.ID,
                MarketPackets.SellItemPayload.ID, MarketPackets.RetrieveItemPayload.ID)) {
            // The failure message names the packet id that has no receiver.
            assertTrue(ServerPlayNetworking.hasReceiver(id), id.comp_2242().toString());
        }
        game.join("Ana");
        game.host.command("/mercado");
        // The command replies with an open packet in mode 0.
        assertEquals(0, game.reply(MarketPackets.OpenGtsPayload.class).mode());
    }
}
