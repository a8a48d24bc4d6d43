/*
 * Builds a client by hand: it adds the gts mod, registers the payload types, initialises GtsClient
 * and connects as Ana to a server where no GTS receivers were registered. GtsTitleScreen,
 * MarketScreen and TradeScreen must each render only the outdated note, and the hub's showcase
 * input must not move away from it.
 */
package com.brivino.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivino.market.MarketPackets;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** Against a server without the GTS receivers, the hub and both markets show only the outdated note. */
class OutdatedServerScreenTest {
    @Test
    void hubAndMarketsShowTheOutdatedNoteAndStayPut() throws Exception {
        FabricLoader.getInstance().addMod("gts");
        MarketPackets.registerPayloads();
        new GtsClient().onInitializeClient();
        MinecraftServer server = new MinecraftServer();
        ClientPlayNetworking.connect(new class_3222(server, new GameProfile(UUID.randomUUID(), "Ana")));
        class_310 client = class_310.method_1551();

        client.method_1507(new GtsTitleScreen());
        assertOutdated(client);
        // The position and key that open MarketScreen in HubScreenTest (149,240 and 49) go to the
        // current screen, which must still be GtsTitleScreen afterwards.
        client.field_1755.method_25402(149, 240, 0);
        client.field_1755.method_25404(49, 0, 0);
        assertTrue(client.field_1755 instanceof GtsTitleScreen);
        assertOutdated(client);

        client.method_1507(new MarketScreen());
        assertOutdated(client);
        client.method_1507(new TradeScreen());
        assertOutdated(client);
        server.stop();
    }

    /**
     * Exactly one drawn entry is allowed, so anything drawn besides the note fails the check.
     */
    private static void assertOutdated(class_310 client) {
        var drawn = client.render(0, 0).drawn();
        assertEquals(1, drawn.size(), drawn.toString());
        assertTrue(drawn.get(0).startsWith("text \"Este servidor não tem o GTS ou usa outra versão. Atualize o GTS!\""), drawn.toString());
    }
}
