/* Stand-in for Cobblemon 1.6's Natures registry: the 25 natures. */
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Nature;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2960;

/**
 * Builds the 25 natures once, keyed by cobblemon identifiers in listed order, for lookup by
 * identifier.
 */
public final class Natures {
    public static final Natures INSTANCE = new Natures();

    private final Map<class_2960, Nature> natures = new LinkedHashMap<>();

    private Natures() {
        for (String name : ("hardy lonely brave adamant naughty bold docile relaxed impish lax timid hasty serious jolly naive "
                + "modest mild quiet bashful rash calm gentle sassy careful quirky").split(" ")) {
            class_2960 id = class_2960.method_60655("cobblemon", name);
            natures.put(id, new Nature(id));
        }
    }

    public Collection<Nature> all() {
        return natures.values();
    }

    /** Null for an unknown identifier. */
    public Nature getNature(class_2960 id) {
        return natures.get(id);
    }
}
