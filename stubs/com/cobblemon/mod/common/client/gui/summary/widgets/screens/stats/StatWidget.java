/*
 * Stand-in for Cobblemon 1.6's summary StatWidget (134x148): records the stat values of its tab
 * (0 stats, shown here as the IVs; 1 IVs; 2 EVs) instead of drawing them; a click cycles the tab.
 */
package com.cobblemon.mod.common.client.gui.summary.widgets.screens.stats;

import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.PokemonStats;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;

public class StatWidget extends class_339 {
    private final Pokemon pokemon;
    private final int tabIndex;
    private int statTabIndex;

    public StatWidget(int x, int y, Pokemon pokemon, int tabIndex) {
        super(x, y, 134, 148, class_2561.method_43473());
        this.pokemon = pokemon;
        this.tabIndex = tabIndex;
    }

    public void setStatTabIndex(int statTabIndex) {
        this.statTabIndex = statTabIndex;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        String label = statTabIndex == 1 ? "IVs " : statTabIndex == 2 ? "EVs " : "Stats ";
        PokemonStats stats = statTabIndex == 2 ? pokemon.getEvs() : pokemon.getIvs();
        String values = Arrays.stream(Stats.values()).map(s -> String.valueOf(stats.get(s))).collect(Collectors.joining("/"));
        context.record("stats", label + values, method_46426(), method_46427());
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        statTabIndex = (statTabIndex + 1) % 3;
    }
}
