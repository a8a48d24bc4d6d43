/* Stand-in for Cobblemon 1.6's IVs: individual values per stat (no hyper training here). */
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;

public class IVs extends PokemonStats {
    public int getEffectiveBattleIV(Stat stat) {
        return get(stat);
    }
}
