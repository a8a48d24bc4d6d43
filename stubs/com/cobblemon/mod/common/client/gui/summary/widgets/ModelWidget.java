/* Stand-in for Cobblemon 1.6's summary ModelWidget: instead of a 3D model it records the Pokémon it would draw. */
package com.cobblemon.mod.common.client.gui.summary.widgets;

import com.cobblemon.mod.common.pokemon.RenderablePokemon;

import java.util.TreeSet;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;

public class ModelWidget extends class_339 {
    private final RenderablePokemon pokemon;

    /**
     * Ignores baseScale, rotationY and offsetY, which Cobblemon's widget uses to scale, turn and
     * shift its model.
     */
    public ModelWidget(int x, int y, int width, int height, RenderablePokemon pokemon, float baseScale, float rotationY, double offsetY) {
        super(x, y, width, height, class_2561.method_43473());
        this.pokemon = pokemon;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        String aspects = pokemon.getAspects().isEmpty() ? "" : " " + String.join(" ", new TreeSet<>(pokemon.getAspects()));
        context.record("pokemon", pokemon.getSpecies().getName() + aspects, method_46426(), method_46427());
    }
}
