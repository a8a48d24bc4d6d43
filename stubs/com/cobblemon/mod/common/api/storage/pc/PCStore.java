/* Stand-in for Cobblemon 1.6's PCStore: boxes of 30 slots, 30 boxes unless resized. */
package com.cobblemon.mod.common.api.storage.pc;

import com.cobblemon.mod.common.api.storage.PokemonStore;

import java.util.Arrays;
import java.util.UUID;

public class PCStore extends PokemonStore {
    public static final int BOX_SIZE = 30;

    public PCStore(UUID playerId) {
        super(playerId, 30 * BOX_SIZE);
    }

    /** The first free slot, or null when every box is full. */
    public PCPosition getFirstAvailablePosition() {
        int free = firstFree();
        return free < 0 ? null : new PCPosition(free / BOX_SIZE, free % BOX_SIZE);
    }

    /** Sets the number of boxes (0 allowed); shrinking drops the Pokémon in the removed boxes. */
    public void resize(int newSize, boolean lockNewSize) {
        slots = Arrays.copyOf(slots, Math.max(0, newSize) * BOX_SIZE);
    }
}
