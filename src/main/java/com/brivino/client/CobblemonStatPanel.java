/*
 * Builds Cobblemon Pokémon on the client from listing json and drives one reflectively constructed
 * Cobblemon stat widget for whichever card asks, so callers fall back to their own hexagon
 * whenever this returns false. store fills a static cache or marks the key failed, and has and
 * failed let callers stop polling. ready then builds or reuses the single widget for a key, and
 * draw and click move it to the card's position before forwarding. Any throw while building,
 * constructing, drawing or clicking sets the shared broken flag, after which every method returns
 * early for all instances. forget clears entries by key prefix.
 */
package com.brivino.client;

import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.IVs;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brivino.Gts;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_638;

/**
 * Draws the listing stats with Cobblemon's own summary StatWidget, with the
 * Pokémon built client-side from the listing's json.
 *
 * Once a build or the widget fails outright, the panel stays with the built-in
 * hexagon for good. A Pokémon whose IVs Cobblemon's loader drops is marked
 * failed and gets the built-in hexagon alone, while the other cards keep the
 * widget.
 */
final class CobblemonStatPanel {

    /** Size of the Cobblemon summary stat panel */
    static final int W = 134;
    static final int H = 148;

    /**
     * Static and never reset here, so one failure disables the widget for every panel instance for
     * the rest of the session.
     */
    private static boolean broken;

    /** the Summary.STATS tab constant, resolved once */
    private static int statsTab = -1;

    /** Pokémon rebuilt from the listings cache, key to Pokémon. LRU with a
     * cap so a long session browsing queries does not hold them forever. */
    private static final Map<String, Pokemon> POKEMON =
            new LinkedHashMap<>(64, 0.75f, true) {
                // Access order is on, so both get and put refresh an entry. Putting a 41st key
                // evicts the one touched least recently.
                @Override protected boolean removeEldestEntry(Map.Entry<String, Pokemon> eldest) {
                    return size() > 40;
                }
            };

    /** Listings whose Pokémon built but Cobblemon's loader dropped every IV
     * from the json: their cards get the built-in hexagon instead of the widget. */
    private static final Set<String> FAILED = new HashSet<>();

    /** The single live StatWidget, pointed at the card under the cursor */
    private class_339 widget;
    /**
     * Key the current widget was built for. ready compares against it to reuse the widget instead
     * of constructing a new one.
     */
    private String widgetKey = "";

    static boolean broken() {
        return broken;
    }

    /** builds the listing's Pokémon once. One that fails to build outright kills
     * the panel, one whose IVs Cobblemon dropped is marked failed and gets the
     * built-in hexagon only, without touching anyone else. */
    static void store(String key, String pokemonJson) {
        if (broken) return;
        try {
            JsonObject json = JsonParser.parseString(pokemonJson).getAsJsonObject();
            json.remove("State");
            class_638 level = class_310.method_1551().field_1687;
            // Returns without caching or marking failed, so has stays false and the caller can
            // retry once a world exists.
            if (level == null) return;
            Pokemon pokemon = Pokemon.Companion.loadFromJSON(level.method_30349(), json);
            // measure both sides, a json without IVs legitimately totals zero
            int fromJson = jsonIvTotal(json);
            int loaded = loadedIvTotal(pokemon);
            // For example, json IVs totalling 93 that load as 0 mark the key failed. A json with
            // no IVs totals 0 on both sides and is cached normally.
            if (fromJson > 0 && loaded == 0) {
                FAILED.add(key);
                Gts.LOGGER.warn("Cobblemon's loader dropped the IVs of {} (json {} vs loaded {}): using the built-in hexagon for it", key, fromJson, loaded);
                return;
            }
            POKEMON.put(key, pokemon);
        } catch (Throwable t) {
            // A throw from any single listing, including malformed json, sets the shared flag and
            // so turns the widget off for all listings.
            broken = true;
            Gts.LOGGER.warn("could not build a Cobblemon Pok\u00e9mon for the stat panel, using the built-in hexagon: {}", t.toString());
        }
    }

    /** true once the listing built, or is known to have failed, no point polling it again */
    static boolean has(String key) {
        return POKEMON.containsKey(key) || FAILED.contains(key);
    }

    static boolean failed(String key) {
        return FAILED.contains(key);
    }

    /** total IV of a Pokémon json, from "Base" when it has one, else from the flat IVs */
    private static int jsonIvTotal(JsonObject json) {
        if (!json.has("IVs") || !json.get("IVs").isJsonObject()) return 0;
        JsonObject ivs = json.getAsJsonObject("IVs");
        // Reads the nested "Base" object when it is present, otherwise treats the IVs object
        // itself as the flat stat map.
        JsonObject base = ivs.has("Base") && ivs.get("Base").isJsonObject()
                ? ivs.getAsJsonObject("Base") : ivs;
        int total = 0;
        // Non-numeric or nested values are skipped rather than failing the total.
        for (Map.Entry<String, JsonElement> entry : base.entrySet())
            if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isNumber())
                total += entry.getValue().getAsInt();
        return total;
    }

    /** total of the loaded Pokémon's effective IVs */
    private static int loadedIvTotal(Pokemon pokemon) {
        IVs ivs = pokemon.getIvs();
        return ivs.getEffectiveBattleIV(Stats.HP) + ivs.getEffectiveBattleIV(Stats.ATTACK)
                + ivs.getEffectiveBattleIV(Stats.DEFENCE) + ivs.getEffectiveBattleIV(Stats.SPECIAL_ATTACK)
                + ivs.getEffectiveBattleIV(Stats.SPECIAL_DEFENCE) + ivs.getEffectiveBattleIV(Stats.SPEED);
    }

    /** drops every built or failed entry whose key starts with the listing key */
    static void forget(String key) {
        // Matching is by prefix, so forget("ab") also drops "abc" and any other key that starts
        // with "ab".
        POKEMON.keySet().removeIf(k -> k.startsWith(key));
        FAILED.removeIf(k -> k.startsWith(key));
    }

    /**
     * Points the widget at the card's Pokémon. True when the widget is live
     * for it. False covers both a Pokémon that has not been built yet (card draws
     * the hexagon this frame) and the widget being dead.
     */
    boolean ready(String key) {
        if (broken) return false;
        // This get also refreshes the entry's place in the cache's access order.
        Pokemon pokemon = POKEMON.get(key);
        if (pokemon == null) return false;
        // Only the same key reuses the widget. Any other key replaces it, so alternating between
        // two cards rebuilds it each time.
        if (key.equals(widgetKey) && widget != null) return true;
        try {
            // The -1 sentinel means the reflective lookup runs at most once, even when it falls
            // back.
            if (statsTab < 0) statsTab = summaryStatsTab();
            Class<?> widgetClass = Class.forName("com.cobblemon.mod.common.client.gui.summary.widgets.screens.stats.StatWidget");
            widget = (class_339) widgetClass
                    .getConstructor(int.class, int.class, Pokemon.class, int.class)
                    .newInstance(0, 0, pokemon, statsTab);
            // switch the widget to its stat tab index 1
            widgetClass.getMethod("setStatTabIndex", int.class).invoke(widget, 1);
            widgetKey = key;
            return true;
        } catch (Throwable t) {
            broken = true;
            widget = null;
            Gts.LOGGER.warn("Cobblemon StatWidget unavailable, using the built-in hexagon: {}", t.toString());
            return false;
        }
    }

    /** Summary.STATS read reflectively, 2 when it cannot be read */
    private static int summaryStatsTab() {
        try {
            Class<?> summary = Class.forName("com.cobblemon.mod.common.client.gui.summary.Summary");
            Field f = summary.getDeclaredField("STATS");
            f.setAccessible(true);
            return f.getInt(null);
        } catch (Throwable t) {
            // Any reflective failure yields this fallback value instead of breaking the panel.
            return 2;
        }
    }

    /**
     * Draws whatever card ready last pointed the widget at, so ready must be called for this card
     * first in the same frame.
     */
    void draw(class_332 ctx, int x, int y, int mouseX, int mouseY, float delta) {
        if (widget == null || broken) return;
        try {
            // The single widget is shared across cards, so it is repositioned to this card's
            // origin before every render.
            widget.method_46421(x);
            widget.method_46419(y);
            widget.method_25394(ctx, mouseX, mouseY, delta);
        } catch (Throwable t) {
            broken = true;
            widget = null;
            Gts.LOGGER.warn("Cobblemon StatWidget failed while drawing, using the built-in hexagon: {}", t.toString());
        }
    }

    boolean click(double mouseX, double mouseY, int button, int x, int y) {
        if (widget == null || broken) return false;
        // Bounds are half-open: with x = 10, clicks at 10 through 143 pass and 144 is rejected,
        // since 10 + 134 = 144.
        if (mouseX < x || mouseY < y || mouseX >= x + W || mouseY >= y + H) return false;
        try {
            widget.method_46421(x);
            widget.method_46419(y);
            // Returns the widget's own handled result, so false means the click falls through to
            // the caller.
            return widget.method_25402(mouseX, mouseY, button);
        } catch (Throwable t) {
            broken = true;
            widget = null;
            Gts.LOGGER.warn("Cobblemon StatWidget failed on click, using the built-in hexagon: {}", t.toString());
            return false;
        }
    }
}
