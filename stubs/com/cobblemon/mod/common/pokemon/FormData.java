/* Stand-in for Cobblemon 1.6's FormData: a species form's name and the aspects that select it. */
package com.cobblemon.mod.common.pokemon;

import java.util.List;
import java.util.Locale;

public final class FormData {
    private final String name;
    private final List<String> aspects;

    public FormData(String name, List<String> aspects) {
        this.name = name;
        this.aspects = List.copyOf(aspects);
    }

    /** "Normal", "Alola" */
    public String getName() {
        return name;
    }

    /** e.g. ["alolan"] for Alola, empty for Normal */
    public List<String> getAspects() {
        return aspects;
    }

    /** The name lowercased, letters and digits only: "normal", "alola". */
    public String formOnlyShowdownId() {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    @Override
    public String toString() {
        return name;
    }
}
