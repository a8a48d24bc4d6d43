/*
 * Stand-in for Cobblemon 1.6's Pokemon: one Pokémon's data, saved to and loaded from Cobblemon's
 * JSON layout (the keys the market reads). Setters follow Cobblemon's Kotlin property names.
 */
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.pokemon.Natures;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2481;
import net.minecraft.class_2487;
import net.minecraft.class_2489;
import net.minecraft.class_2497;
import net.minecraft.class_2514;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2960;
import net.minecraft.class_5455;
import net.minecraft.class_7923;

public class Pokemon {
    public static final Companion Companion = new Companion();

    private UUID uuid = UUID.randomUUID();
    private Species species;
    private FormData form;
    private int level = 1;
    private Gender gender = Gender.MALE;
    /**
     * Always Hardy here, while Cobblemon's Pokemon starts with a random nature.
     */
    private Nature nature = Natures.INSTANCE.getNature(class_2960.method_60655("cobblemon", "hardy"));
    private Nature mintedNature;
    private Ability ability;
    /**
     * These IVs start at zero here, while Cobblemon gives a new Pokémon random IVs.
     */
    private final IVs ivs = new IVs();
    private final EVs evs = new EVs();
    private List<String> moves = new ArrayList<>();
    private boolean shiny;
    private class_1799 heldItem = class_1799.field_8037;
    private String caughtBall = "cobblemon:poke_ball";
    private float scaleModifier = 1f;
    private String teraType; // null: the species' primary type
    private Set<String> forcedAspects = new LinkedHashSet<>();
    private class_2487 persistentData = new class_2487();

    /** A level 1 Bulbasaur with a random UUID, zero IVs and EVs, a Hardy nature and a Poké Ball. */
    public Pokemon() {
        applySpecies(PokemonSpecies.INSTANCE.getByName("bulbasaur"));
    }

    public UUID getUuid() { return uuid; }
    public Species getSpecies() { return species; }
    public FormData getForm() { return form; }
    public int getLevel() { return level; }
    public Nature getNature() { return nature; }
    public Ability getAbility() { return ability; }
    public IVs getIvs() { return ivs; }
    public EVs getEvs() { return evs; }
    public class_1799 heldItem() { return heldItem; }
    public class_2487 getPersistentData() { return persistentData; }

    /** The tera type id; the species' primary type ("cobblemon:grass") until one is set. */
    public String getTeraType() {
        // The tera type here is a plain id string, while Cobblemon's getTeraType returns a
        // TeraType object.
        return teraType != null ? teraType : "cobblemon:" + species.getPrimaryType();
    }

    public boolean isLegendary() { return species.getLabels().contains("legendary"); }
    public boolean isUltraBeast() { return species.getLabels().contains("ultra_beast"); }

    /** Also sets the standard form, the species' first ability, its default moves and a fitting gender. */
    public void setSpecies(Species species) {
        applySpecies(species);
    }

    private void applySpecies(Species species) {
        this.species = species;
        this.form = species.getStandardForm();
        this.ability = species.getAbilities().get(0).create();
        this.moves = new ArrayList<>(species.getDefaultMoves());
        if (species.getMaleRatio() < 0) gender = Gender.GENDERLESS;
        else if (gender == Gender.GENDERLESS) gender = Gender.MALE;
    }

    public void setForm(FormData form) { this.form = form; }
    /** Clamped to 1..100. */
    public void setLevel(int level) { this.level = Math.max(1, Math.min(100, level)); }
    public void setShiny(boolean shiny) { this.shiny = shiny; }
    public void setGender(Gender gender) { this.gender = gender; }
    public void setNature(Nature nature) { this.nature = nature; }
    public void updateAbility(Ability ability) { this.ability = ability; }
    public void setForcedAspects(Set<String> aspects) { this.forcedAspects = new LinkedHashSet<>(aspects); }

    /** Fills json with this Pokémon's data and returns it. */
    public JsonObject saveToJSON(class_5455 registryAccess, JsonObject json) {
        // registryAccess is never read here, while Cobblemon passes it to its registry-aware codec
        // when encoding the Pokémon.
        json.addProperty("UUID", uuid.toString());
        json.addProperty("Species", species.getResourceIdentifier().toString());
        json.addProperty("FormId", form.formOnlyShowdownId());
        json.addProperty("Level", level);
        json.addProperty("Gender", gender.name());
        json.addProperty("Nature", nature.getName().toString());
        if (mintedNature != null) json.addProperty("MintedNature", mintedNature.getName().toString());
        JsonObject abilityJson = new JsonObject();
        abilityJson.addProperty("AbilityName", ability.getName());
        json.add("Ability", abilityJson);
        JsonObject ivJson = new JsonObject();
        ivJson.add("Base", statsToJson(ivs));
        json.add("IVs", ivJson);
        json.add("EVs", statsToJson(evs));
        JsonArray moveSet = new JsonArray();
        for (String move : moves) {
            JsonObject moveJson = new JsonObject();
            moveJson.addProperty("MoveName", move);
            moveSet.add(moveJson);
        }
        json.add("MoveSet", moveSet);
        json.addProperty("Shiny", shiny);
        class_2960 itemId = heldItem.method_7960() ? null : class_7923.field_41178.method_10221(heldItem.method_7909());
        // Only the item id and count are written, so any data components on the stack are lost,
        // unlike Minecraft's ItemStack codec, which also saves them.
        if (itemId != null) {
            JsonObject held = new JsonObject();
            held.addProperty("id", itemId.toString());
            held.addProperty("count", heldItem.method_7947());
            json.add("HeldItem", held);
        }
        json.addProperty("CaughtBall", caughtBall);
        json.addProperty("ScaleModifier", scaleModifier);
        json.addProperty("TeraType", getTeraType());
        JsonArray aspects = new JsonArray();
        forcedAspects.forEach(aspects::add);
        json.add("ForcedAspects", aspects);
        json.add("PersistentData", nbtToJson(persistentData));
        return json;
    }

    private static JsonObject statsToJson(PokemonStats stats) {
        JsonObject json = new JsonObject();
        for (Stats stat : Stats.values()) json.addProperty(stat.getIdentifier().method_12832(), stats.get(stat));
        return json;
    }

    private static void statsFromJson(JsonObject json, PokemonStats stats) {
        for (Stats stat : Stats.values()) {
            JsonElement value = json.get(stat.getIdentifier().method_12832());
            if (value != null && !value.isJsonNull()) stats.set(stat, value.getAsInt());
        }
    }

    /** NbtByte becomes a JSON boolean, other numbers numbers, strings strings, compounds objects; other tags are left out. */
    private static JsonObject nbtToJson(class_2487 nbt) {
        JsonObject json = new JsonObject();
        for (String key : nbt.method_10541()) {
            class_2520 tag = nbt.method_10580(key);
            if (tag instanceof class_2481 flag) json.addProperty(key, flag.method_10698() != 0);
            else if (tag instanceof class_2514 number) json.addProperty(key, number.method_10702());
            else if (tag instanceof class_2519 string) json.addProperty(key, string.method_10714());
            else if (tag instanceof class_2487 compound) json.add(key, nbtToJson(compound));
        }
        return json;
    }

    /** JSON booleans become NbtByte, whole numbers NbtInt, other numbers NbtDouble, strings NbtString, objects compounds. */
    private static class_2487 jsonToNbt(JsonObject json) {
        class_2487 nbt = new class_2487();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonObject()) {
                nbt.method_10566(entry.getKey(), jsonToNbt(value.getAsJsonObject()));
            } else if (value instanceof JsonPrimitive primitive) {
                if (primitive.isBoolean()) {
                    nbt.method_10556(entry.getKey(), primitive.getAsBoolean());
                } else if (primitive.isNumber()) {
                    double number = primitive.getAsDouble();
                    nbt.method_10566(entry.getKey(), number == Math.rint(number) && Math.abs(number) <= Integer.MAX_VALUE
                            ? class_2497.method_23247((int) number) : class_2489.method_23241(number));
                } else {
                    nbt.method_10582(entry.getKey(), primitive.getAsString());
                }
            }
        }
        return nbt;
    }

    @Override
    public String toString() {
        return species.getName() + " lv" + level + " " + uuid;
    }

    /** Stand-in for the Kotlin companion object holding loadFromJSON. */
    public static final class Companion {
        private Companion() {
        }

        private static JsonElement opt(JsonObject json, String key) {
            JsonElement value = json.get(key);
            return value == null || value.isJsonNull() ? null : value;
        }

        private static class_2960 cobblemonId(String id) {
            class_2960 parsed = id.contains(":") ? class_2960.method_12829(id) : class_2960.method_12829("cobblemon:" + id);
            if (parsed == null) throw new IllegalArgumentException("Malformed identifier " + id);
            return parsed;
        }

        private static Nature nature(String id) {
            Nature nature = Natures.INSTANCE.getNature(cobblemonId(id));
            if (nature == null) throw new IllegalArgumentException("Unknown nature " + id);
            return nature;
        }

        /** Reads what saveToJSON writes; missing optional keys keep the defaults. Throws on an unknown species, nature or ability and on malformed values. */
        public Pokemon loadFromJSON(class_5455 registryAccess, JsonObject json) {
            // registryAccess is ignored here too, while Cobblemon decodes with it through its
            // codec.
            JsonElement speciesJson = opt(json, "Species");
            if (speciesJson == null) throw new IllegalArgumentException("No species in Pokémon JSON");
            Species species = PokemonSpecies.INSTANCE.getByIdentifier(cobblemonId(speciesJson.getAsString()));
            if (species == null) throw new IllegalArgumentException("Unknown species " + speciesJson.getAsString());
            Pokemon pokemon = new Pokemon();
            pokemon.setSpecies(species);
            JsonElement value;
            if ((value = opt(json, "UUID")) != null) pokemon.uuid = UUID.fromString(value.getAsString());
            if ((value = opt(json, "FormId")) != null) pokemon.form = species.getFormByName(value.getAsString());
            if ((value = opt(json, "Level")) != null) pokemon.setLevel(value.getAsInt());
            if ((value = opt(json, "Gender")) != null) pokemon.gender = Gender.valueOf(value.getAsString().toUpperCase(Locale.ROOT));
            if ((value = opt(json, "Nature")) != null) pokemon.nature = nature(value.getAsString());
            if ((value = opt(json, "MintedNature")) != null) pokemon.mintedNature = nature(value.getAsString());
            if ((value = opt(json, "Ability")) != null) {
                String name = value.getAsJsonObject().get("AbilityName").getAsString();
                AbilityTemplate template = Abilities.INSTANCE.get(name);
                if (template == null) throw new IllegalArgumentException("Unknown ability " + name);
                pokemon.ability = template.create();
            }
            if ((value = opt(json, "IVs")) != null) {
                JsonObject ivs = value.getAsJsonObject();
                statsFromJson(ivs.get("Base") instanceof JsonObject base ? base : ivs, pokemon.ivs);
            }
            if ((value = opt(json, "EVs")) != null) statsFromJson(value.getAsJsonObject(), pokemon.evs);
            if ((value = opt(json, "MoveSet")) != null) {
                pokemon.moves = new ArrayList<>();
                for (JsonElement move : value.getAsJsonArray()) pokemon.moves.add(move.getAsJsonObject().get("MoveName").getAsString());
            }
            if ((value = opt(json, "Shiny")) != null) pokemon.shiny = value.getAsBoolean();
            if ((value = opt(json, "HeldItem")) != null) {
                // {"id":..., "count":...}, or a bare id; an item the registry does not know is dropped.
                JsonObject held = value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
                String id = value.isJsonObject() ? held.get("id").getAsString() : value.getAsString();
                class_2960 itemId = class_2960.method_12829(id);
                class_1792 item = itemId == null ? null : class_7923.field_41178.method_10223(itemId);
                int count = held.has("count") ? held.get("count").getAsInt() : 1;
                pokemon.heldItem = item == null || count <= 0 ? class_1799.field_8037 : new class_1799(item, count);
            }
            if ((value = opt(json, "CaughtBall")) != null) pokemon.caughtBall = value.getAsString();
            if ((value = opt(json, "ScaleModifier")) != null) pokemon.scaleModifier = value.getAsFloat();
            if ((value = opt(json, "TeraType")) != null) pokemon.teraType = value.getAsString();
            if ((value = opt(json, "ForcedAspects")) != null) {
                pokemon.forcedAspects = new LinkedHashSet<>();
                for (JsonElement aspect : value.getAsJsonArray()) pokemon.forcedAspects.add(aspect.getAsString());
            }
            if ((value = opt(json, "PersistentData")) != null) pokemon.persistentData = jsonToNbt(value.getAsJsonObject());
            return pokemon;
        }
    }
}
