/* Stand-in for Cobblemon 1.6's PokemonSpecies registry: a small built-in set of species. */
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2960;

public final class PokemonSpecies {
    private static final FormData NORMAL = new FormData("Normal", List.of());

    public static final PokemonSpecies INSTANCE = new PokemonSpecies();

    private final Map<class_2960, Species> species = new LinkedHashMap<>();

    private PokemonSpecies() {
        // Only these ten species exist here, each with the forms, abilities, moves and labels
        // given. Cobblemon loads its species from data files, so lookups for any other species
        // give null in this stub.
        add("Bulbasaur", "grass", 0.875f, "overgrow chlorophyll", "tackle growl vine_whip", Set.of());
        add("Charmander", "fire", 0.875f, "blaze solar_power", "scratch growl ember", Set.of());
        add("Squirtle", "water", 0.875f, "torrent rain_dish", "tackle tail_whip water_gun", Set.of());
        add("Pikachu", "electric", 0.5f, "static lightning_rod", "thunder_shock growl quick_attack thunderbolt", Set.of());
        add("Eevee", "normal", 0.875f, "run_away adaptability anticipation", "tackle tail_whip quick_attack", Set.of());
        add("Vulpix", "fire", 0.25f, "flash_fire drought", "ember tail_whip quick_attack", Set.of(),
                new FormData("Alola", List.of("alolan")));
        add("Magikarp", "water", 0.5f, "swift_swim rattled", "splash tackle", Set.of());
        add("Ditto", "normal", -1f, "limber imposter", "transform", Set.of());
        add("Mewtwo", "psychic", -1f, "pressure unnerve", "confusion psychic swift", Set.of("legendary"));
        add("Nihilego", "rock", -1f, "beast_boost", "pound acid venoshock", Set.of("ultra_beast"));
    }

    private void add(String name, String type, float maleRatio, String abilities, String moves, Set<String> labels, FormData... extraForms) {
        List<FormData> forms = new ArrayList<>(List.of(NORMAL));
        forms.addAll(List.of(extraForms));
        Species s = new Species(name, type, maleRatio, List.of(abilities.split(" ")), List.of(moves.split(" ")), forms, labels);
        species.put(s.getResourceIdentifier(), s);
    }

    /** Null for an unknown identifier. */
    public Species getByIdentifier(class_2960 id) {
        return species.get(id);
    }

    /** By identifier path, e.g. "pikachu" (case-insensitive); null when unknown. */
    public Species getByName(String name) {
        String path = name.toLowerCase(Locale.ROOT);
        return path.matches("[a-z0-9_./-]*") ? species.get(class_2960.method_60655("cobblemon", path)) : null;
    }

    public Collection<Species> getSpecies() {
        return species.values();
    }
}
