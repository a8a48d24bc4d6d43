/*
 * Stand-in for Minecraft 1.21.1's Language (intermediary class_2477): the en_us translations of
 * every loaded mod, read from assets/<mod id>/lang/en_us.json on the classpath. A key without a
 * translation reads as itself, as in the game.
 */
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public final class class_2477 {
    private static volatile class_2477 instance;

    private final Map<String, String> translations = new HashMap<>();

    private class_2477() {
        for (String mod : FabricLoader.getInstance().getModIds()) {
            try (InputStream in = class_2477.class.getResourceAsStream("/assets/" + mod + "/lang/en_us.json")) {
                if (in == null) continue;
                JsonObject lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                lang.entrySet().forEach(e -> translations.put(e.getKey(), e.getValue().getAsString()));
            } catch (Exception e) {
                throw new IllegalStateException("unreadable lang file of " + mod, e);
            }
        }
    }

    /** getInstance: loaded on first use, after the mods are known. */
    public static class_2477 method_10517() {
        if (instance == null) {
            synchronized (class_2477.class) {
                if (instance == null) instance = new class_2477();
            }
        }
        return instance;
    }

    /** get: the translation, or the key itself */
    public String method_48307(String key) {
        return translations.getOrDefault(key, key);
    }

    /** hasTranslation */
    public boolean method_4678(String key) {
        return translations.containsKey(key);
    }
}
