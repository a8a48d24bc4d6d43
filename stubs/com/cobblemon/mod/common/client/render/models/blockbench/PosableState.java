/* Stand-in for Cobblemon 1.6's PosableState: a model's animation state, with its current aspects. */
package com.cobblemon.mod.common.client.render.models.blockbench;

import java.util.Set;

public abstract class PosableState {
    private Set<String> currentAspects = Set.of();

    public void setCurrentAspects(Set<String> aspects) {
        this.currentAspects = Set.copyOf(aspects);
    }
}
