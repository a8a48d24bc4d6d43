/* Stand-in for Cobblemon 1.6's PokemonBattle: a running battle of some players; end() lets them go. */
package com.cobblemon.mod.common.api.battles.model;

import com.cobblemon.mod.common.battles.BattleRegistry;

import java.util.Set;
import java.util.UUID;

public class PokemonBattle {
    private final Set<UUID> players;

    public PokemonBattle(Set<UUID> players) {
        this.players = Set.copyOf(players);
    }

    public Set<UUID> getPlayerUUIDs() {
        return players;
    }

    public void end() {
        BattleRegistry.closeBattle(this);
    }
}
