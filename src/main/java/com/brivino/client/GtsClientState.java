/*
 * Holds, as static fields, the latest payload of each kind the client has received, each paired
 * with an int stamp; items keeps four pages at indexes 0 to 3, with matching stamps in itemStamp.
 */
package com.brivino.client;

import com.brivino.market.MarketPackets;

/** Último estado recebido. */
final class GtsClientState {
    private GtsClientState() {}

    static MarketPackets.MarketPagePayload market;
    static int marketStamp;
    static MarketPackets.PartyPagePayload party;
    static int partyStamp;
    static MarketPackets.MinePagePayload mine;
    static int mineStamp;
    static MarketPackets.RecentPagePayload recent;
    static int recentStamp;
    static MarketPackets.DetailJsonPayload detail;
    static int detailStamp;
    static final MarketPackets.ItemPagePayload[] items = new MarketPackets.ItemPagePayload[4];
    static final int[] itemStamp = new int[4];
    static MarketPackets.ActionResultPayload action;
    static int actionStamp;
}
