/* Stand-in for Cobblemon 1.6's Ability: one Pokémon's instance of an ability template. */
package com.cobblemon.mod.common.api.abilities;

public final class Ability {
    private final AbilityTemplate template;

    public Ability(AbilityTemplate template) {
        this.template = template;
    }

    public String getName() {
        return template.getName();
    }
}
