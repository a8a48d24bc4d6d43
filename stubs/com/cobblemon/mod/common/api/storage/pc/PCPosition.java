/* Stand-in for Cobblemon 1.6's PCPosition: a box and a slot in it. */
package com.cobblemon.mod.common.api.storage.pc;

public record PCPosition(int box, int slot) {
}
