/* Stand-in for Cobblemon 1.6's EVs: effort values per stat. */
package com.cobblemon.mod.common.pokemon;

public class EVs extends PokemonStats {
}
