/* Stand-in for Cobblemon 1.6's Stat: a stat named by an identifier whose path is its JSON key. */
package com.cobblemon.mod.common.api.pokemon.stats;

import net.minecraft.class_2960;

public interface Stat {
    class_2960 getIdentifier();
}
