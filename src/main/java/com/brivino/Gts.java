/*
 * Fabric entry point whose initialization registers the market payload types, then initializes the
 * store, then registers commands, always in that order.
 */
package com.brivino;

import com.brivino.core.CommandRegistry;
import com.brivino.core.GtsStore;
import com.brivino.market.MarketPackets;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Gts implements ModInitializer {

    public static final String MOD_ID = "gts";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        MarketPackets.registerPayloads();
        GtsStore.init();
        CommandRegistry.register();
    }
}
