/* Stand-in for Cobblemon 1.6's Nature: its identifier and translation key (stat changes left out). */
package com.cobblemon.mod.common.pokemon;

import net.minecraft.class_2960;

public final class Nature {
    private final class_2960 name;

    public Nature(class_2960 name) {
        this.name = name;
    }

    public class_2960 getName() {
        return name;
    }

    public String getDisplayName() {
        return "cobblemon.nature." + name.method_12832();
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
