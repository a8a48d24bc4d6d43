/*
 * Stand-in for Cobblemon 1.6's Species: name, identifier, forms (the first is the standard one),
 * labels, primary type, male ratio (-1 when genderless), ability names and default moves.
 */
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_2960;

public final class Species {
    private final String name;
    private final class_2960 id;
    private final String primaryType;
    private final float maleRatio;
    private final List<String> abilities;
    private final List<String> moves;
    private final List<FormData> forms;
    private final Set<String> labels;

    public Species(String name, String primaryType, float maleRatio, List<String> abilities, List<String> moves,
                   List<FormData> forms, Set<String> labels) {
        this.name = name;
        this.id = class_2960.method_60655("cobblemon", name.toLowerCase(Locale.ROOT));
        this.primaryType = primaryType;
        this.maleRatio = maleRatio;
        this.abilities = List.copyOf(abilities);
        this.moves = List.copyOf(moves);
        this.forms = List.copyOf(forms);
        this.labels = Set.copyOf(labels);
    }

    public String getName() {
        return name;
    }

    public class_2960 getResourceIdentifier() {
        return id;
    }

    public FormData getStandardForm() {
        return forms.get(0);
    }

    /** Case-insensitive on the form name or its showdown id; the standard form otherwise. */
    public FormData getFormByName(String formName) {
        for (FormData form : forms) {
            if (form.getName().equalsIgnoreCase(formName) || form.formOnlyShowdownId().equalsIgnoreCase(formName)) return form;
        }
        return getStandardForm();
    }

    public Set<String> getLabels() {
        return labels;
    }

    /** The type's name, e.g. "electric". */
    public String getPrimaryType() {
        return primaryType;
    }

    public float getMaleRatio() {
        return maleRatio;
    }

    public List<AbilityTemplate> getAbilities() {
        return abilities.stream().map(Abilities.INSTANCE::get).toList();
    }

    /** Move names a new Pokémon of this species knows. */
    public List<String> getDefaultMoves() {
        return moves;
    }

    @Override
    public String toString() {
        return name;
    }
}
