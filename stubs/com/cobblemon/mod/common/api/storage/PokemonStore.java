/*
 * Stand-in for Cobblemon 1.6's PokemonStore: a fixed row of slots holding Pokémon, filled from
 * the first free slot. Only touched from the server thread.
 */
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;

public abstract class PokemonStore implements Iterable<Pokemon> {
    private final UUID uuid;
    protected Pokemon[] slots;

    protected PokemonStore(UUID uuid, int size) {
        this.uuid = uuid;
        this.slots = new Pokemon[size];
    }

    public UUID getUuid() {
        return uuid;
    }

    /** The first empty slot index, or -1 when full. */
    protected int firstFree() {
        for (int i = 0; i < slots.length; i++) if (slots[i] == null) return i;
        return -1;
    }

    /** Puts the Pokémon in the first free slot; false when the store is full. */
    public boolean add(Pokemon pokemon) {
        int free = firstFree();
        if (free < 0) return false;
        slots[free] = pokemon;
        return true;
    }

    public boolean remove(Pokemon pokemon) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == pokemon) {
                slots[i] = null;
                return true;
            }
        }
        return false;
    }

    @Override
    public Iterator<Pokemon> iterator() {
        return Arrays.stream(slots).filter(Objects::nonNull).toList().iterator();
    }
}
