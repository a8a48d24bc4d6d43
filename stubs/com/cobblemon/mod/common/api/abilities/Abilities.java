/* Stand-in for Cobblemon 1.6's Abilities registry: the abilities of the built-in species. */
package com.cobblemon.mod.common.api.abilities;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class Abilities {
    public static final Abilities INSTANCE = new Abilities();

    private final Map<String, AbilityTemplate> abilities = new LinkedHashMap<>();

    private Abilities() {
        // Only these abilities exist here; Cobblemon fills its registry from data files.
        for (String name : ("overgrow chlorophyll blaze solar_power torrent rain_dish static lightning_rod run_away adaptability "
                + "anticipation flash_fire drought snow_cloak slush_rush swift_swim rattled limber imposter pressure unnerve "
                + "beast_boost").split(" ")) {
            abilities.put(name, new AbilityTemplate(name));
        }
    }

    public Collection<AbilityTemplate> all() {
        return abilities.values();
    }

    /** Case-insensitive; null for an unknown name. */
    public AbilityTemplate get(String name) {
        return abilities.get(name.toLowerCase(Locale.ROOT));
    }
}
