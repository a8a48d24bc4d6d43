/*
 * Opens GTS screens and caches market data on the client, in response to payloads sent by the
 * server. Each receiver hands its work to client.execute, so all writes to the shared static
 * GtsClientState fields happen inside tasks run by the client. An OpenGtsPayload builds a new
 * screen. The data payloads each replace one cached slot and bump a matching counter.
 */
package com.brivino.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;

import com.brivino.market.MarketPackets;

/** Receives screen/data packets and drives the active GTS screen. */
public class GtsClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(MarketPackets.OpenGtsPayload.ID, (payload, ctx) -> {
            class_310 client = class_310.method_1551();
            client.execute(() -> {
                // Mode 1 opens MarketScreen and mode 2 opens TradeScreen, both for the payload's
                // seller. Any other mode, such as 0 or an unknown value, falls back to
                // GtsTitleScreen.
                BaseScreen screen = switch (payload.mode()) {
                    case 1 -> new MarketScreen(payload.seller());
                    case 2 -> new TradeScreen(payload.seller());
                    default -> new GtsTitleScreen();
                };
                client.method_1507(screen);
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(MarketPackets.ActionResultPayload.ID, (payload, ctx) -> {
            class_310 client = class_310.method_1551();
            client.execute(() -> {
                // The counter is bumped after the payload is stored, and it changes on every
                // arrival. A change in actionStamp therefore marks a new result even when the new
                // payload equals the previous one.
                GtsClientState.action = payload;
                GtsClientState.actionStamp++;
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(MarketPackets.MarketPagePayload.ID, (payload, ctx) -> {
            class_310 client = class_310.method_1551();
            client.execute(() -> {
                GtsClientState.market = payload;
                GtsClientState.marketStamp++;
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(MarketPackets.PartyPagePayload.ID, (payload, ctx) -> {
            class_310 client = class_310.method_1551();
            client.execute(() -> {
                GtsClientState.party = payload;
                GtsClientState.partyStamp++;
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(MarketPackets.RecentPagePayload.ID, (payload, ctx) -> {
            class_310 client = class_310.method_1551();
            client.execute(() -> {
                GtsClientState.recent = payload;
                GtsClientState.recentStamp++;
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(MarketPackets.DetailJsonPayload.ID, (payload, ctx) -> {
            class_310 client = class_310.method_1551();
            client.execute(() -> {
                GtsClientState.detail = payload;
                GtsClientState.detailStamp++;
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(MarketPackets.ItemPagePayload.ID, (payload, ctx) -> {
            class_310 client = class_310.method_1551();
            client.execute(() -> {
                // A kind outside 0..items.length-1 is dropped silently instead of throwing. The
                // check uses items.length only, so itemStamp is indexed by the same kind and must
                // be at least as long.
                if (payload.kind() < 0 || payload.kind() >= GtsClientState.items.length) return;
                GtsClientState.items[payload.kind()] = payload;
                GtsClientState.itemStamp[payload.kind()]++;
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(MarketPackets.MinePagePayload.ID, (payload, ctx) -> {
            class_310 client = class_310.method_1551();
            client.execute(() -> {
                GtsClientState.mine = payload;
                GtsClientState.mineStamp++;
            });
        });
    }
}
