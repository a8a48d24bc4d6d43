/* Stand-in for Cobblemon 1.6's BattleRegistry: which player is in which battle. */
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;

public final class BattleRegistry {
    private static final Map<UUID, PokemonBattle> BY_PLAYER = new ConcurrentHashMap<>();

    private BattleRegistry() {
    }

    /** The player's battle, or null when not battling. */
    public static PokemonBattle getBattleByParticipatingPlayer(class_3222 player) {
        return BY_PLAYER.get(player.method_5667());
    }

    /** Stand-in hook: puts the player in a battle (a wild one, as far as this stand-in knows). */
    public static PokemonBattle startBattle(class_3222 player) {
        PokemonBattle battle = new PokemonBattle(Set.of(player.method_5667()));
        BY_PLAYER.put(player.method_5667(), battle);
        return battle;
    }

    /** Called by PokemonBattle.end(): its players leave the registry. */
    public static void closeBattle(PokemonBattle battle) {
        for (UUID player : battle.getPlayerUUIDs()) BY_PLAYER.remove(player, battle);
    }
}
