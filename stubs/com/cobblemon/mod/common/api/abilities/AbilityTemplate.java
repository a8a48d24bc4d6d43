/* Stand-in for Cobblemon 1.6's AbilityTemplate: an ability's name and translation key. */
package com.cobblemon.mod.common.api.abilities;

public final class AbilityTemplate {
    private final String name;

    public AbilityTemplate(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return "cobblemon.ability." + name;
    }

    public Ability create() {
        return new Ability(this);
    }
}
