/* Stand-in for Cobblemon 1.6's PartyPosition: a party slot. */
package com.cobblemon.mod.common.api.storage.party;

public record PartyPosition(int slot) {
}
