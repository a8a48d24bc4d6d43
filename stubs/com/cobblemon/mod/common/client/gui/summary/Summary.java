/* Stand-in for Cobblemon 1.6's summary Screen: only its STATS tab constant. */
package com.cobblemon.mod.common.client.gui.summary;

public final class Summary {
    public static final int STATS = 2;

    private Summary() {
    }
}
