/* Stand-in for Cobblemon 1.6's Stats: the six permanent stats, each with its JSON key. */
package com.cobblemon.mod.common.api.pokemon.stats;

import net.minecraft.class_2960;

public enum Stats implements Stat {
    HP("hp"), ATTACK("attack"), DEFENCE("defence"), SPECIAL_ATTACK("special_attack"), SPECIAL_DEFENCE("special_defence"), SPEED("speed");

    private final class_2960 identifier;

    Stats(String key) {
        this.identifier = class_2960.method_60655("cobblemon", key);
    }

    @Override
    public class_2960 getIdentifier() {
        return identifier;
    }
}
