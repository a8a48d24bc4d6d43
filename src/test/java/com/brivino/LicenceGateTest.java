/*
 * Checks that the GTS stays off while ServerKeyGuard is inactive. The game starts with no key
 * file, then the key file is rewritten and GtsStore.init is run again. Each time, /mercado must be
 * an unknown command and a party request must get no reply. Both tests share one game and one key
 * file and run in their Order: the first checks the state start-up leaves, and the second opens
 * the gate by reflection and needs a rejected key to close it.
 */
package com.brivino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivino.core.GtsStore;
import com.brivino.market.MarketPackets;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_3222;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Issue 2, licence gate: no GTS without a registered server key. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LicenceGateTest {
    private static TestGame game;
    private static class_3222 ana;

    @BeforeAll
    static void startWithoutKey() throws Exception {
        // With no client and no files there is no server.key under the game dir, and TestGame
        // registers the payload receivers itself so replies land in its queue.
        game = TestGame.start(false, Map.of());
        ana = game.join("Ana");
    }

    @Test
    @Order(1)
    void withoutAKeyFileTheGtsIsShutAndAnUnregisteredKeyKeepsItShut() throws Exception {
        assertFalse(ServerKeyGuard.isActive());
        assertShut();

        // The file carries a # line and spaces around the key, yet a key is still read from it and
        // handed to the validator.
        String log = recheckWithKey("# chave deste servidor\n  NAO-REGISTRADA-123  \n");
        assertFalse(ServerKeyGuard.isActive());
        // The validator was asked (and said no), rather than the key being taken as missing.
        assertTrue(log.contains("GTS is DISABLED: the server key is not registered, or was revoked"), log);
        assertShut();
    }

    @Test
    @Order(2)
    void aRecheckThatRejectsTheKeyShutsAnOpenGate() throws Exception {
        // The gate is forced open first, and the OpenGtsPayload reply to /mercado shows the GTS
        // was really reachable before the recheck.
        TestGame.setGate(true);
        game.host.command("/mercado");
        assertEquals(0, game.reply(MarketPackets.OpenGtsPayload.class).mode());

        recheckWithKey("REVOGADA-456");
        assertFalse(ServerKeyGuard.isActive());
        assertShut();
    }

    /**
     * Shut means Ana's chat gains exactly one line, the unknown-command reply to /mercado, and a
     * RequestPartyPayload sent after waiting out the 300 ms request cooldown draws no payload
     * within 800 ms.
     */
    private static void assertShut() throws Exception {
        int seen = ana.chat().size();
        game.host.command("/mercado");
        assertEquals(List.of("Unknown or incomplete command: mercado"), ana.chat().subList(seen, ana.chat().size()));
        Thread.sleep(320);
        ClientPlayNetworking.send(new MarketPackets.RequestPartyPayload(7));
        assertEquals(List.of(), game.drain(800));
    }

    /** Writes the key file and runs the mod's start-up (and so its key check) again; returns what it logged. */
    private static String recheckWithKey(String keyFile) throws Exception {
        Path key = game.dir.resolve("config/trainercard/server.key");
        Files.createDirectories(key.getParent());
        Files.writeString(key, keyFile);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // System.err is replaced only around GtsStore.init and restored in finally, so the
        // returned text holds just that start-up's log and the stream is put back even if init
        // throws.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            GtsStore.init();
        } finally {
            System.setErr(err);
        }
        return log.toString(StandardCharsets.UTF_8);
    }
}
