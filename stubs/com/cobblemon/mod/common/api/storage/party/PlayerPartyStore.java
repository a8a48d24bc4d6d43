/* Stand-in for Cobblemon 1.6's PlayerPartyStore: a player's six party slots. */
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.UUID;

public class PlayerPartyStore extends PokemonStore {
    public PlayerPartyStore(UUID playerId) {
        super(playerId, 6);
    }

    /** The Pokémon in a slot; null when it is empty or out of range. */
    public Pokemon get(int slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : null;
    }

    /** The first free slot, or null when the party is full. */
    public PartyPosition getFirstAvailablePosition() {
        int free = firstFree();
        return free < 0 ? null : new PartyPosition(free);
    }
}
