/*
 * Starts the mod on the stand-in host for a test class: a fresh game dir, mongo-java-server on a
 * loopback port, and the licence gate opened by setting ServerKeyGuard's flag, which only test
 * code does. Without the client a test plays the client itself: it sends payloads through
 * ClientPlayNetworking and reads the server's replies from the payloads received.
 */
package com.brivino;

import com.brivino.market.MarketPackets;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

import standin.Host;

public final class TestGame {
    public final Host host;
    public final Path dir;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final BlockingQueue<class_8710> received = new LinkedBlockingQueue<>();

    private TestGame(boolean withClient, Map<String, String> files) throws Exception {
        dir = Files.createTempDirectory("gts-test");
        for (Map.Entry<String, String> file : files.entrySet()) {
            Path path = dir.resolve(file.getKey());
            Files.createDirectories(path.getParent());
            Files.writeString(path, file.getValue());
        }
        host = Host.start(dir, new PrintStream(printed, true, StandardCharsets.UTF_8), withClient);
        if (!withClient) {
            for (class_8710.class_9154<?> id : List.of(MarketPackets.OpenGtsPayload.ID, MarketPackets.MarketPagePayload.ID,
                    MarketPackets.PartyPagePayload.ID, MarketPackets.MinePagePayload.ID, MarketPackets.RecentPagePayload.ID,
                    MarketPackets.DetailJsonPayload.ID, MarketPackets.ActionResultPayload.ID, MarketPackets.ItemPagePayload.ID)) {
                ClientPlayNetworking.registerGlobalReceiver(id, (payload, context) -> received.add(payload));
            }
        }
    }

    /** The mod started with the given files (paths under the game dir) written first, gate closed. */
    public static TestGame start(boolean withClient, Map<String, String> files) throws Exception {
        return new TestGame(withClient, files);
    }

    /** The mod started behind the opened licence gate. */
    public static TestGame open(boolean withClient, Map<String, String> files) throws Exception {
        TestGame game = start(withClient, files);
        setGate(true);
        return game;
    }

    public static void setGate(boolean active) throws ReflectiveOperationException {
        var flag = ServerKeyGuard.class.getDeclaredField("active");
        flag.setAccessible(true);
        flag.set(null, active);
    }

    /** Empties the GTS database and the payloads received, so each test starts from none. */
    public void reset() throws Exception {
        String settings = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("gts/config.json"));
        String connection = com.google.gson.JsonParser.parseString(settings).getAsJsonObject().get("a").getAsString();
        try (MongoClient client = MongoClients.create(connection)) {
            client.getDatabase("pebbles-cobbledgts").drop();
        }
        received.clear();
    }

    public class_3222 join(String name) {
        return host.join(name);
    }

    /**
     * Sends a payload as the client, first letting the 300 ms cooldown of the read-only requests
     * pass, and returns the first reply of the given type.
     */
    public <T extends class_8710> T request(class_8710 payload, Class<T> type) throws InterruptedException {
        Thread.sleep(320);
        ClientPlayNetworking.send(payload);
        return reply(type);
    }

    /** The next payload of that type the client receives within 5 s; others are skipped. */
    public <T extends class_8710> T reply(Class<T> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        for (class_8710 next; (next = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
            if (type.isInstance(next)) return type.cast(next);
        }
        throw new AssertionError("no " + type.getSimpleName() + " arrived");
    }

    /** Whatever the client received within the given time. */
    public List<class_8710> drain(long millis) throws InterruptedException {
        Thread.sleep(millis);
        List<class_8710> all = new java.util.ArrayList<>();
        received.drainTo(all);
        return all;
    }

    /** Lets the client run until its screen shows the text, failing after 8 s. */
    public String until(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            String shown = String.join("\n", host.show());
            if (shown.contains(text)) return shown;
            host.waitMillis(50);
        }
        throw new AssertionError("the screen never showed " + text + ":\n" + String.join("\n", host.show()));
    }
}
