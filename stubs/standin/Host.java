/*
 * Stand-in host: plays the part of Fabric Loader on an integrated Minecraft 1.21.1 server and
 * client with Cobblemon, Impactor and LuckPerms, none of which can be had here. It loads the mods
 * whose fabric.mod.json is on the classpath as Fabric does (every "main" entry point, then every
 * "client" one), starts the server thread (which builds the commands), and lets a player act
 * through typed lines, one per line on standard input:
 *
 *   join NAME      a player joins with a Cobblemon party, a few stacks and Impactor money, and
 *                  becomes the client's player (a later join switches players)
 *   /command ...   a chat command from that player
 *   click X Y      press and release the left button at those screen pixels
 *   type TEXT      characters typed into the screen
 *   key CODE       a key pressed (GLFW codes: 256 Escape, 257 Enter, 259 Backspace, 49 "1")
 *   scroll N       the wheel turned N notches (negative is down)
 *   wait MS        time passes; the client ticks every 50 ms
 *   show           what the current screen drew: texts with their positions, items and Pokémon
 *   quit           stops the server (the mod closes its storage) and the host
 *
 * The window is 640x400 at GUI scale 1, so screen pixels are the screens' canvas units. The game
 * dir is ./run; MongoDB is replaced by mongo-java-server on 127.0.0.1 at a free port, written into
 * config/gts/config.json unless that file already names a connection. The host passes nothing to
 * the mod's server-key check: without a registered key the GTS stays disabled.
 */
package standin;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.pokemon.Natures;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.impactdev.impactor.api.economy.EconomyService;
import net.luckperms.api.LuckPermsStandIn;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_638;
import net.minecraft.class_7923;
import net.minecraft.class_9326;
import net.minecraft.server.MinecraftServer;

public final class Host {
    /** The mods the host itself provides, besides those it finds a fabric.mod.json for. */
    private static final List<String> PROVIDED = List.of("minecraft", "java", "fabricloader", "fabric-api",
            "cobblemon", "impactor", "luckperms");

    private final PrintStream out;
    private final MongoServer mongo;
    private final MinecraftServer server;
    private final class_310 client = class_310.method_1551();
    private class_3222 player;
    private int chatSeen;
    private int mouseX = -1;
    private int mouseY = -1;

    private Host(PrintStream out, MongoServer mongo, boolean withClient) throws Exception {
        this.out = out;
        this.mongo = mongo;
        List<String> mains = new ArrayList<>();
        List<String> clients = new ArrayList<>();
        PROVIDED.forEach(FabricLoader.getInstance()::addMod);
        for (URL url : Collections.list(Host.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                FabricLoader.getInstance().addMod(mod.get("id").getAsString());
                JsonObject entrypoints = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
                if (entrypoints.has("main")) entrypoints.getAsJsonArray("main").forEach(e -> mains.add(e.getAsString()));
                if (entrypoints.has("client")) entrypoints.getAsJsonArray("client").forEach(e -> clients.add(e.getAsString()));
            }
        }
        EconomyService.register(new EconomyService());
        LuckPermsStandIn.install();
        for (String main : mains) ((ModInitializer) Class.forName(main).getConstructor().newInstance()).onInitialize();
        if (withClient) for (String entry : clients) ((ClientModInitializer) Class.forName(entry).getConstructor().newInstance()).onInitializeClient();
        server = new MinecraftServer();
    }

    /**
     * Starts the host in the given game dir, printing what players see to out; without the client,
     * only the mods' main entry points run, as on a dedicated server. A MongoDB replacement is
     * started unless config/gts/config.json already names a connection, and the connection written
     * for it is taken out of the file again when the JVM ends.
     */
    public static Host start(Path gameDir, PrintStream out, boolean withClient) throws Exception {
        FabricLoader.getInstance().setGameDir(gameDir);
        Path config = FabricLoader.getInstance().getConfigDir().resolve("gts").resolve("config.json");
        JsonObject settings = Files.exists(config) ? JsonParser.parseString(Files.readString(config)).getAsJsonObject() : new JsonObject();
        MongoServer mongo = null;
        if (!settings.has("a") || settings.get("a").getAsString().isBlank()) {
            mongo = new MongoServer(new MemoryBackend());
            mongo.bind("127.0.0.1", 0);
            settings.addProperty("a", "mongodb://127.0.0.1:" + mongo.getLocalAddress().getPort());
            Files.createDirectories(config.getParent());
            Files.writeString(config, new GsonBuilder().setPrettyPrinting().create().toJson(settings));
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    JsonObject written = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
                    written.addProperty("a", "");
                    Files.writeString(config, new GsonBuilder().setPrettyPrinting().create().toJson(written));
                } catch (Exception ignored) {
                    // the file went away with its game dir
                }
            }));
        }
        return new Host(out, mongo, withClient);
    }

    public MinecraftServer server() {
        return server;
    }

    /** A player joins, or rejoins, and becomes the client's player. */
    public class_3222 join(String name) {
        class_3222 joined = onServer(() -> {
            for (class_3222 online : server.method_3760().method_14571()) {
                if (online.method_7334().getName().equals(name)) return online;
            }
            class_3222 fresh = new class_3222(server, new GameProfile(
                    UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
            starterParty(fresh);
            starterItems(fresh);
            EconomyService.instance().account(fresh.method_5667()).join().set(BigDecimal.valueOf(50_000));
            return fresh;
        });
        client.method_1507(null);
        player = joined;
        chatSeen = joined.chat().size();
        ClientPlayNetworking.connect(joined);
        client.setSession(new class_320(name));
        client.field_1687 = new class_638(joined.method_56673());
        out.println("[host] " + name + " joined");
        return joined;
    }

    private static void starterParty(class_3222 player) {
        Pokemon pikachu = pokemon("pikachu", 25);
        pikachu.setNature(Natures.INSTANCE.getNature(class_2960.method_60655("cobblemon", "adamant")));
        for (Stats stat : Stats.values()) pikachu.getIvs().set(stat, stat == Stats.SPEED ? 20 : 31);
        pikachu.getEvs().set(Stats.SPEED, 252);
        Pokemon eevee = pokemon("eevee", 18);
        eevee.setShiny(true);
        eevee.setGender(Gender.FEMALE);
        Pokemon vulpix = pokemon("vulpix", 30);
        vulpix.setForm(vulpix.getSpecies().getFormByName("alola"));
        vulpix.setForcedAspects(Set.of("alpha"));
        vulpix.getPersistentData().method_10556("neutered", true);
        Pokemon magikarp = pokemon("magikarp", 5);
        magikarp.updateAbility(Abilities.INSTANCE.get("swift_swim").create());
        for (Pokemon pokemon : List.of(pikachu, eevee, vulpix, magikarp)) Cobblemon.INSTANCE.getStorage().getParty(player).add(pokemon);
    }

    private static Pokemon pokemon(String species, int level) {
        Species found = PokemonSpecies.INSTANCE.getByName(species);
        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(found);
        pokemon.setLevel(level);
        return pokemon;
    }

    private static void starterItems(class_3222 player) {
        player.method_31548().method_5447(0, new class_1799(item("minecraft:diamond"), 16));
        player.method_31548().method_5447(1, new class_1799(item("minecraft:oak_log"), 32));
        player.method_31548().method_5447(2, new class_1799(class_7923.field_41178.method_47983(item("minecraft:diamond_sword")), 1,
                class_9326.named("Espada do Rei", "Forjada para o GTS")));
        player.method_31548().method_5447(3, new class_1799(item("minecraft:golden_apple"), 5));
    }

    private static net.minecraft.class_1792 item(String id) {
        return class_7923.field_41178.method_10223(class_2960.method_12829(id));
    }

    /** A chat command from the client's player; an unknown command or its error goes to chat. */
    public void command(String line) {
        class_3222 sender = requirePlayer();
        onServer(() -> {
            try {
                server.method_3734().method_9235().execute(line.startsWith("/") ? line.substring(1) : line, class_2168.of(sender));
            } catch (CommandSyntaxException e) {
                sender.method_7353(net.minecraft.class_2561.method_43470(e.getMessage()), false);
            }
            return null;
        });
        frame();
    }

    public void click(int x, int y) {
        mouseX = x;
        mouseY = y;
        frame();
        if (client.field_1755 != null) {
            client.field_1755.method_25402(x, y, 0);
            client.field_1755.method_25406(x, y, 0);
        }
        frame();
    }

    public void type(String text) {
        for (char c : text.toCharArray()) {
            if (client.field_1755 != null) client.field_1755.method_25400(c, 0);
        }
        frame();
    }

    public void key(int code) {
        if (client.field_1755 != null) client.field_1755.method_25404(code, 0, 0);
        frame();
    }

    public void scroll(double notches) {
        if (client.field_1755 != null) client.field_1755.method_25401(mouseX, mouseY, 0, notches);
        frame();
    }

    /** Lets time pass, the client ticking every 50 ms and drawing a frame after each tick. */
    public void waitMillis(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(Math.min(50, Math.max(1, end - System.currentTimeMillis())));
            client.method_5383();
            client.method_1574();
            frame();
        }
    }

    /** What the current screen draws now, one line each, after the screen's class name. */
    public List<String> show() {
        class_332 drawn = frame();
        List<String> lines = new ArrayList<>();
        lines.add(client.field_1755 == null ? "(no screen)" : "screen " + client.field_1755.getClass().getSimpleName());
        if (drawn != null) lines.addAll(drawn.drawn());
        return lines;
    }

    /** Runs the client's queued tasks and draws one frame; prints chat that arrived meanwhile. */
    private class_332 frame() {
        client.method_5383();
        class_332 drawn = client.render(mouseX, mouseY);
        if (player != null) {
            List<String> chat = player.chat();
            while (chatSeen < chat.size()) out.println("[chat] " + chat.get(chatSeen++));
        }
        return drawn;
    }

    /** Stops the server, which fires its stopping event, and the MongoDB replacement. */
    public void quit() throws InterruptedException {
        client.method_1507(null);
        server.stop();
        if (mongo != null) mongo.shutdown();
    }

    private class_3222 requirePlayer() {
        if (player == null) throw new IllegalStateException("no player has joined: type join NAME first");
        return player;
    }

    private <T> T onServer(java.util.function.Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, server).join();
    }

    public static void main(String[] args) throws Exception {
        start(Path.of("run"), System.out, true).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Acts out the typed lines until quit or the end of the input, then stops. */
    public void run(BufferedReader in) throws Exception {
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            String[] words = line.split(" +", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "join" -> join(rest);
                    case "click" -> click(Integer.parseInt(rest.split(" +")[0]), Integer.parseInt(rest.split(" +")[1]));
                    case "type" -> type(rest);
                    case "key" -> key(Integer.parseInt(rest));
                    case "scroll" -> scroll(Double.parseDouble(rest));
                    case "wait" -> waitMillis(Long.parseLong(rest));
                    case "show" -> show().forEach(out::println);
                    case "quit" -> {
                        quit();
                        return;
                    }
                    default -> {
                        if (line.startsWith("/")) command(line);
                        else out.println("[host] unknown line: " + line);
                    }
                }
            } catch (RuntimeException e) {
                out.println("[host] " + e);
            }
        }
        quit();
    }
}
