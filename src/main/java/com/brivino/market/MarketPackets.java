/*
 * Defines every payload sent between client and server for a player market of creature listings
 * and item listings, along with the byte layout each one uses. Server-to-client records carry
 * pages of Listing or ItemListing values. Those values are encoded by the shared
 * writeListing/readListing and writeItemListing/readItemListing helpers. Client-to-server records
 * are small requests or actions that name a listing by its String id. Each payload pairs an ID
 * built by payloadId with a CODEC, and registerPayloads binds those pairs for each direction.
 * Fields are written by position with no tags, so every reader must consume exactly the fields its
 * writer emitted, in the same order.
 */
package com.brivino.market;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Wire types for the GTS network protocol (v10):
 *  - S2C pages carry listing records
 *  - C2S action payloads identify listings by their String id.
 */
public final class MarketPackets {
    private MarketPackets() {}

    /**
     * Nothing in this file reads VERSION, so changing it does not change any payload id.
     */
    public static final int VERSION = 10;

    /**
     * Sort codes. RequestMarketPayload and RequestItemsPayload carry sort as a bare int, so
     * nothing in the codecs limits it to these six values.
     */
    public static final int SORT_PRICE_ASC = 0;
    public static final int SORT_PRICE_DESC = 1;
    public static final int SORT_LEVEL = 2;
    public static final int SORT_IV = 3;
    public static final int SORT_NAME = 4;
    public static final int SORT_RECENT = 5;
    /**
     * Kind codes. RequestDetailPayload, RequestItemsPayload and ItemPagePayload carry kind as a
     * bare int with no range check in their codecs.
     */
    public static final int KIND_ALL = 0;
    public static final int KIND_SHINY = 1;
    public static final int KIND_ALPHA = 2;
    public static final int KIND_OTHER = 3;

    /**
     * Evaluates to 6000 ticks.
     */
    public static final int TIMEOUT_TICKS = 20 * 300;

    /** Payload id in the "gts" namespace, suffixed with the protocol version. */
    private static class_2960 payloadId(String path) {
        // Joins the path with a literal suffix, so "buy" becomes the path "buy_v10" in the "gts"
        // namespace. The suffix is written out here rather than built from VERSION, so the ids
        // change only when this literal changes.
        return class_2960.method_60655("gts", path + "_v10");
    }

    /**
     * One creature listing as sent to clients. ivs and evs are treated as six-slot lists:
     * writeListing pads missing slots with 0 and drops any entry past the sixth, and readListing
     * always rebuilds six of each. moves has no fixed length and travels with its own count.
     */
    public record Listing(
            String id, String seller, int price, long expiresAt,
            String species, String form, boolean shiny, boolean alpha, boolean neutered, int level,
            String gender, String nature, String ability, List<Integer> ivs,
            String heldItem, String ball, List<String> moves, List<Integer> evs,
            float size, String tera, String buyer
    ) {
        /**
         * Counts stats at 31 or above. For example, ivs [31, 31, 20, 31, 0, 12] gives 3.
         */
        public int perfectIvs() { int n = 0; for (int v : ivs) if (v >= 31) n++; return n; }
        /**
         * Plain sum of the same list. The example above gives 31+31+20+31+0+12 = 125.
         */
        public int ivTotal() { int n = 0; for (int v : ivs) n += v; return n; }
    }

    /**
     * A party creature sent as a Listing plus its blocked string. PartyPagePayload writes the
     * blocked string directly after the listing's own fields.
     */
    public record PartyEntry(Listing entry, String blocked) {
    }

    /**
     * Has the same value as KIND_OTHER, so any comparison of a kind against 3 matches both names.
     */
    public static final int KIND_ITEM = 3;

    /**
     * One item listing. Unlike Listing, it holds its blocked string inside the record, and
     * writeItemListing sends it last.
     */
    public record ItemListing(String id, String seller, int price, long expiresAt,
                              String material, int quantity, String nbt, String buyer, String blocked) {
    }

    /**
     * Writes the fields in a fixed order that readListing mirrors one for one. Adding, removing or
     * reordering a field here without the same change there shifts every later field, and every
     * later listing in the same page. Each string write carries a bound that readListing repeats
     * at the same position.
     */
    private static void writeListing(class_9129 buf, Listing e) {
        buf.method_10788(e.id, 40); buf.method_10788(e.seller, 32); buf.method_10804(e.price);
        buf.method_52974(e.expiresAt);
        buf.method_10788(e.species, 64); buf.method_10788(e.form, 40);
        buf.method_52964(e.shiny); buf.method_52964(e.alpha); buf.method_52964(e.neutered);
        buf.method_10804(e.level);
        buf.method_10788(e.gender, 16); buf.method_10788(e.nature, 32); buf.method_10788(e.ability, 40);
        // Always writes exactly six values. With an ivs list of size 4, the last two values sent
        // are 0, and entries past index 5 are never sent.
        for (int i = 0; i < 6; i++) buf.method_10804(i < e.ivs.size() ? e.ivs.get(i) : 0);
        buf.method_10788(e.heldItem, 64); buf.method_10788(e.ball, 64);
        // The count goes first so the reader knows how many strings follow. Unlike ivs and evs,
        // moves are sent at their real length with no padding.
        buf.method_10804(e.moves.size());
        for (String m : e.moves) buf.method_10788(m, 40);
        for (int i = 0; i < 6; i++) buf.method_10804(i < e.evs.size() ? e.evs.get(i) : 0);
        // The float and the last two strings close the record. Any new field appended after buyer
        // needs a matching read after buyer in readListing.
        buf.method_52941(e.size);
        buf.method_10788(e.tera, 40);
        buf.method_10788(e.buyer, 32);
    }

    /**
     * Reads in the same order writeListing wrote and builds a new Listing from fresh ArrayLists.
     * It leaves the buffer positioned at the first byte after this listing, which the page readers
     * rely on to start the next one.
     */
    private static Listing readListing(class_9129 buf) {
        String id = buf.method_10800(40), seller = buf.method_10800(32);
        int price = buf.method_10816();
        long expiresAt = buf.readLong();
        String species = buf.method_10800(64), form = buf.method_10800(40);
        boolean shiny = buf.readBoolean(), alpha = buf.readBoolean(), neutered = buf.readBoolean();
        int level = buf.method_10816();
        String gender = buf.method_10800(16), nature = buf.method_10800(32), ability = buf.method_10800(40);
        List<Integer> ivs = new ArrayList<>(6);
        // Reads six values unconditionally, matching the padded write. The rebuilt ivs list
        // therefore always has size 6, even when the sender's list had fewer entries.
        for (int i = 0; i < 6; i++) ivs.add(buf.method_10816());
        String held = buf.method_10800(64), ball = buf.method_10800(64);
        // The decoded move count sizes the list. If that count is negative, the ArrayList
        // constructor throws before any move is read.
        int mc = buf.method_10816(); List<String> moves = new ArrayList<>(mc);
        for (int i = 0; i < mc; i++) moves.add(buf.method_10800(40));
        List<Integer> evs = new ArrayList<>(6);
        // Same fixed six-slot read as ivs. A sender's evs list of any length arrives with exactly
        // six entries.
        for (int i = 0; i < 6; i++) evs.add(buf.method_10816());
        float size = buf.readFloat();
        String tera = buf.method_10800(40);
        String buyer = buf.method_10800(32);
        return new Listing(id, seller, price, expiresAt, species, form, shiny, alpha, neutered, level,
                gender, nature, ability, ivs, held, ball, moves, evs, size, tera, buyer);
    }

    /**
     * Follows the same positional contract as writeListing, with readItemListing as its mirror.
     * The order is id, seller, price, expiresAt, material, quantity, nbt, buyer, blocked.
     */
    private static void writeItemListing(class_9129 buf, ItemListing e) {
        buf.method_10788(e.id, 40);
        buf.method_10788(e.seller, 32);
        buf.method_10804(e.price);
        buf.method_52974(e.expiresAt);
        buf.method_10788(e.material, 80);
        buf.method_10804(e.quantity);
        buf.method_10788(e.nbt, 6008);
        buf.method_10788(e.buyer, 32);
        buf.method_10788(e.blocked, 120);
    }

    /**
     * Java evaluates constructor arguments left to right. The argument order here is therefore the
     * read order, and it must line up with both the record component order and writeItemListing.
     */
    private static ItemListing readItemListing(class_9129 buf) {
        return new ItemListing(
                buf.method_10800(40), buf.method_10800(32), buf.method_10816(), buf.readLong(),
                buf.method_10800(80), buf.method_10816(), buf.method_10800(6008), buf.method_10800(32),
                buf.method_10800(120));
    }

    /** S2C: client should open the GTS screen in the given mode. */
    public record OpenGtsPayload(int mode, String seller) implements class_8710 {
        public static final class_8710.class_9154<OpenGtsPayload> ID = new class_8710.class_9154<>(payloadId("open_gts"));
        /**
         * Writes mode and then seller, and the reader builds the record from two reads in that
         * same order. seller uses a bound of 16, not the 32 used for seller inside listings.
         */
        public static final class_9139<class_9129, OpenGtsPayload> CODEC = class_9139.method_56438(
                (v, buf) -> { buf.method_10804(v.mode); buf.method_10788(v.seller, 16); },
                buf -> new OpenGtsPayload(buf.method_10816(), buf.method_10800(16)));
        /**
         * Returns the static ID, the same key paired with CODEC in registerPayloads. Every payload
         * below repeats this pattern.
         */
        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * A page of listings plus its paging counters. seq, ok and message form the header shared with
     * the other page payloads, and entries follow as a count and then that many encoded listings.
     */
    public record MarketPagePayload(int seq, boolean ok, String message, int page, int pages, int total,
                                    List<Listing> entries) implements class_8710 {
        public static final class_8710.class_9154<MarketPagePayload> ID = new class_8710.class_9154<>(payloadId("market_page"));
        public static final class_9139<class_9129, MarketPagePayload> CODEC = class_9139.method_56438(
                MarketPagePayload::write, MarketPagePayload::read);

        /**
         * Writes the header, then the three counters, then the entry count, then each listing
         * through writeListing. A page with no entries is just the header, the counters and a
         * count of 0.
         */
        private static void write(MarketPagePayload p, class_9129 buf) {
            buf.method_10804(p.seq); buf.method_52964(p.ok); buf.method_10788(p.message, 200);
            buf.method_10804(p.page); buf.method_10804(p.pages); buf.method_10804(p.total);
            buf.method_10804(p.entries.size());
            for (Listing e : p.entries) writeListing(buf, e);
        }

        private static MarketPagePayload read(class_9129 buf) {
            int seq = buf.method_10816(); boolean ok = buf.readBoolean(); String msg = buf.method_10800(200);
            int page = buf.method_10816(), pages = buf.method_10816(), total = buf.method_10816();
            int n = buf.method_10816(); List<Listing> entries = new ArrayList<>(n);
            // Each iteration consumes one full listing. If any earlier field were misread, every
            // listing after it would decode from the wrong offset.
            for (int i = 0; i < n; i++) entries.add(readListing(buf));
            return new MarketPagePayload(seq, ok, msg, page, pages, total, entries);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Shaped like the market page, but its header has saleTax, limit and used instead of paging
     * counters, and a blocked string follows each listing.
     */
    public record PartyPagePayload(int seq, boolean ok, String message, float saleTax, int limit, int used,
                                              List<PartyEntry> mons) implements class_8710 {
        public static final class_8710.class_9154<PartyPagePayload> ID = new class_8710.class_9154<>(payloadId("party_page"));
        public static final class_9139<class_9129, PartyPagePayload> CODEC = class_9139.method_56438(
                PartyPagePayload::write, PartyPagePayload::read);

        private static void write(PartyPagePayload p, class_9129 buf) {
            buf.method_10804(p.seq); buf.method_52964(p.ok); buf.method_10788(p.message, 200);
            // saleTax is sent as a float, so read must call readFloat at this same position before
            // the two int reads.
            buf.method_52941(p.saleTax);buf.method_10804(p.limit); buf.method_10804(p.used);
            buf.method_10804(p.mons.size());
            // Each entry is the listing's fields followed immediately by its blocked string, and
            // read rebuilds a PartyEntry from that pair.
            for (PartyEntry pe : p.mons) { writeListing(buf, pe.entry); buf.method_10788(pe.blocked, 120); }
        }

        private static PartyPagePayload read(class_9129 buf) {
            int seq = buf.method_10816(); boolean ok = buf.readBoolean(); String msg = buf.method_10800(200);
            float tax = buf.readFloat(); int limit = buf.method_10816(), used = buf.method_10816();
            int n = buf.method_10816(); List<PartyEntry> mons = new ArrayList<>(n);
            // readListing runs before the blocked string is read because both consume buf in
            // sequence. Swapping the two reads would treat listing bytes as the string.
            for (int i = 0; i < n; i++) { Listing e = readListing(buf); mons.add(new PartyEntry(e, buf.method_10800(120))); }
            return new PartyPagePayload(seq, ok, msg, tax, limit, used, mons);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Carries listings plus balance and limit, with no page counters. Its header order is seq, ok,
     * message, balance, limit.
     */
    public record MinePagePayload(int seq, boolean ok, String message, int balance, int limit,
                                             List<Listing> entries) implements class_8710 {
        public static final class_8710.class_9154<MinePagePayload> ID = new class_8710.class_9154<>(payloadId("mine_page"));
        public static final class_9139<class_9129, MinePagePayload> CODEC = class_9139.method_56438(
                MinePagePayload::write, MinePagePayload::read);

        private static void write(MinePagePayload p, class_9129 buf) {
            buf.method_10804(p.seq); buf.method_52964(p.ok); buf.method_10788(p.message, 200);
            // balance and limit are written before the entry count, matching the two int reads
            // that precede the count in read.
            buf.method_10804(p.balance); buf.method_10804(p.limit); buf.method_10804(p.entries.size());
            for (Listing e : p.entries) writeListing(buf, e);
        }

        private static MinePagePayload read(class_9129 buf) {
            int seq = buf.method_10816(); boolean ok = buf.readBoolean(); String msg = buf.method_10800(200);
            int balance = buf.method_10816(), limit = buf.method_10816();
            int n = buf.method_10816(); List<Listing> entries = new ArrayList<>(n);
            for (int i = 0; i < n; i++) entries.add(readListing(buf));
            return new MinePagePayload(seq, ok, msg, balance, limit, entries);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * The smallest page: only the shared seq, ok and message header, then the entries.
     */
    public record RecentPagePayload(int seq, boolean ok, String message,
                                               List<Listing> entries) implements class_8710 {
        public static final class_8710.class_9154<RecentPagePayload> ID = new class_8710.class_9154<>(payloadId("recent_page"));
        public static final class_9139<class_9129, RecentPagePayload> CODEC = class_9139.method_56438(
                RecentPagePayload::write, RecentPagePayload::read);

        private static void write(RecentPagePayload p, class_9129 buf) {
            buf.method_10804(p.seq); buf.method_52964(p.ok); buf.method_10788(p.message, 200);
            buf.method_10804(p.entries.size());
            for (Listing e : p.entries) writeListing(buf, e);
        }

        private static RecentPagePayload read(class_9129 buf) {
            int seq = buf.method_10816(); boolean ok = buf.readBoolean(); String msg = buf.method_10800(200);
            int n = buf.method_10816(); List<Listing> entries = new ArrayList<>(n);
            for (int i = 0; i < n; i++) entries.add(readListing(buf));
            return new RecentPagePayload(seq, ok, msg, entries);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Carries one JSON text under a key. Its json bound of 32000 is the largest string bound in
     * these payloads.
     */
    public record DetailJsonPayload(int seq, boolean ok, String key, String json)
            implements class_8710 {
        public static final class_8710.class_9154<DetailJsonPayload> ID = new class_8710.class_9154<>(payloadId("detail_json"));
        /**
         * Both lambdas handle four fields in the same order: seq, ok, key, json. The reader
         * depends on left-to-right argument evaluation.
         */
        public static final class_9139<class_9129, DetailJsonPayload> CODEC = class_9139.method_56438(
                (v, buf) -> { buf.method_10804(v.seq); buf.method_52964(v.ok); buf.method_10788(v.key, 60); buf.method_10788(v.json, 32000); },
                buf -> new DetailJsonPayload(buf.method_10816(), buf.readBoolean(), buf.method_10800(60), buf.method_10800(32000)));
        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Outcome of an action request: whether it succeeded and a message for the player.
     */
    public record ActionResultPayload(int seq, boolean ok, String message) implements class_8710 {
        public static final class_8710.class_9154<ActionResultPayload> ID = new class_8710.class_9154<>(payloadId("action_result"));
        /**
         * The same seq, ok and message header that begins every page payload, with nothing after
         * it.
         */
        public static final class_9139<class_9129, ActionResultPayload> CODEC = class_9139.method_56438(
                (v, buf) -> { buf.method_10804(v.seq); buf.method_52964(v.ok); buf.method_10788(v.message, 200); },
                buf -> new ActionResultPayload(buf.method_10816(), buf.readBoolean(), buf.method_10800(200)));
        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * The filter set for a market page request. Its codec writes twelve fields, and the reader
     * lambda reads them back directly as constructor arguments.
     */
    public record RequestMarketPayload(int seq, int page, String query, int sort, boolean shinyOnly,
                                       int minPerfect, int maxPrice, boolean alphaOnly, int minLevel,
                                       String nature, String ability, String seller) implements class_8710 {
        public static final class_8710.class_9154<RequestMarketPayload> ID = new class_8710.class_9154<>(payloadId("request_market"));
        public static final class_9139<class_9129, RequestMarketPayload> CODEC = class_9139.method_56438(
                (v, buf) -> {
                    // This order must match the reader's argument order: seq, page, query, sort,
                    // shinyOnly, minPerfect, maxPrice, alphaOnly, minLevel, nature, ability,
                    // seller.
                    buf.method_10804(v.seq); buf.method_10804(v.page);
                    buf.method_10788(v.query, 40); buf.method_10804(v.sort);
                    buf.method_52964(v.shinyOnly); buf.method_10804(v.minPerfect); buf.method_10804(v.maxPrice);
                    buf.method_52964(v.alphaOnly); buf.method_10804(v.minLevel);
                    buf.method_10788(v.nature, 32); buf.method_10788(v.ability, 40); buf.method_10788(v.seller, 16);
                },
                buf -> new RequestMarketPayload(buf.method_10816(), buf.method_10816(), buf.method_10800(40), buf.method_10816(),
                        buf.readBoolean(), buf.method_10816(), buf.method_10816(),
                        buf.readBoolean(), buf.method_10816(), buf.method_10800(32), buf.method_10800(40), buf.method_10800(16)));
        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Identifies the listing to buy only by its id string, using the same bound of 40 that
     * readListing uses for id.
     */
    public record BuyPayload(int seq, String listingId) implements class_8710 {
        public static final class_8710.class_9154<BuyPayload> ID = new class_8710.class_9154<>(payloadId("buy"));
        public static final class_9139<class_9129, BuyPayload> CODEC = class_9139.method_56438(
                (v, buf) -> { buf.method_10804(v.seq); buf.method_10788(v.listingId, 40); },
                buf -> new BuyPayload(buf.method_10816(), buf.method_10800(40)));
        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Carries only seq, so the payload type alone says what is requested. RequestMinePayload,
     * RequestRecentPayload and WithdrawPayload have this same single-field layout.
     */
    public record RequestPartyPayload(int seq) implements class_8710 {
        public static final class_8710.class_9154<RequestPartyPayload> ID = new class_8710.class_9154<>(payloadId("request_party"));
        public static final class_9139<class_9129, RequestPartyPayload> CODEC = class_9139.method_56438(
                (v, buf) -> buf.method_10804(v.seq),
                buf -> new RequestPartyPayload(buf.method_10816()));
        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * slot and price are plain ints. Nothing in this codec checks their ranges.
     */
    public record SellPayload(int seq, int slot, int price) implements class_8710 {
        public static final class_8710.class_9154<SellPayload> ID = new class_8710.class_9154<>(payloadId("sell"));
        public static final class_9139<class_9129, SellPayload> CODEC = class_9139.method_56438(
                (v, buf) -> { buf.method_10804(v.seq); buf.method_10804(v.slot); buf.method_10804(v.price); },
                buf -> new SellPayload(buf.method_10816(), buf.method_10816(), buf.method_10816()));
        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record RequestMinePayload(int seq) implements class_8710 {
        public static final class_8710.class_9154<RequestMinePayload> ID = new class_8710.class_9154<>(payloadId("request_mine"));
        public static final class_9139<class_9129, RequestMinePayload> CODEC = class_9139.method_56438(
                (v, buf) -> buf.method_10804(v.seq),
                buf -> new RequestMinePayload(buf.method_10816()));
        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Same two-field layout as BuyPayload, seq then a listing id bounded at 40, but registered
     * under its own id.
     */
    public record RetrievePayload(int seq, String listingId) implements class_8710 {
        public static final class_8710.class_9154<RetrievePayload> ID = new class_8710.class_9154<>(payloadId("retrieve"));
        public static final class_9139<class_9129, RetrievePayload> CODEC = class_9139.method_56438(
                (v, buf) -> { buf.method_10804(v.seq); buf.method_10788(v.listingId, 40); },
                buf -> new RetrievePayload(buf.method_10816(), buf.method_10800(40)));
        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record RequestRecentPayload(int seq) implements class_8710 {
        public static final class_8710.class_9154<RequestRecentPayload> ID = new class_8710.class_9154<>(payloadId("request_recent"));
        public static final class_9139<class_9129, RequestRecentPayload> CODEC = class_9139.method_56438(
                (v, buf) -> buf.method_10804(v.seq),
                buf -> new RequestRecentPayload(buf.method_10816()));
        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Sends seq, kind, then target. target uses the same bound of 40 as listing ids.
     */
    public record RequestDetailPayload(int seq, int kind, String target) implements class_8710 {
        public static final class_8710.class_9154<RequestDetailPayload> ID = new class_8710.class_9154<>(payloadId("request_detail"));
        public static final class_9139<class_9129, RequestDetailPayload> CODEC = class_9139.method_56438(
                (v, buf) -> { buf.method_10804(v.seq); buf.method_10804(v.kind); buf.method_10788(v.target, 40); },
                buf -> new RequestDetailPayload(buf.method_10816(), buf.method_10816(), buf.method_10800(40)));
        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record WithdrawPayload(int seq) implements class_8710 {
        public static final class_8710.class_9154<WithdrawPayload> ID = new class_8710.class_9154<>(payloadId("withdraw"));
        public static final class_9139<class_9129, WithdrawPayload> CODEC = class_9139.method_56438(
                (v, buf) -> buf.method_10804(v.seq),
                buf -> new WithdrawPayload(buf.method_10816()));
        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    // ---- items GTS ----

    /**
     * Page of item listings for the requested tab, together with the player's
     * balance and listing limit and usage.
     */
    public record ItemPagePayload(int seq, int kind, boolean ok, String message,
                                  int page, int pages, int total,
                                  int balance, int limit, int used,
                                  List<ItemListing> entries) implements class_8710 {
        /**
         * Uses the "item_page" path, so it has a separate id from the creature market page.
         */
        public static final class_8710.class_9154<ItemPagePayload> ID = new class_8710.class_9154<>(payloadId("item_page"));
        public static final class_9139<class_9129, ItemPagePayload> CODEC = class_9139.method_56438(
                ItemPagePayload::write, ItemPagePayload::read);

        /**
         * kind is written between seq and ok, unlike the creature pages, where ok follows seq
         * directly. read follows this same order.
         */
        private static void write(ItemPagePayload p, class_9129 buf) {
            buf.method_10804(p.seq); buf.method_10804(p.kind); buf.method_52964(p.ok); buf.method_10788(p.message, 200);
            buf.method_10804(p.page); buf.method_10804(p.pages); buf.method_10804(p.total);
            buf.method_10804(p.balance); buf.method_10804(p.limit); buf.method_10804(p.used);
            buf.method_10804(p.entries.size());
            for (ItemListing e : p.entries) writeItemListing(buf, e);
        }

        private static ItemPagePayload read(class_9129 buf) {
            int seq = buf.method_10816(), kind = buf.method_10816(); boolean ok = buf.readBoolean();
            String msg = buf.method_10800(200);
            int page = buf.method_10816(), pages = buf.method_10816(), total = buf.method_10816();
            int balance = buf.method_10816(), limit = buf.method_10816(), used = buf.method_10816();
            // Each entry is read by readItemListing, which consumes exactly the nine fields
            // writeItemListing wrote.
            int n = buf.method_10816(); List<ItemListing> entries = new ArrayList<>(n);
            for (int i = 0; i < n; i++) entries.add(readItemListing(buf));
            return new ItemPagePayload(seq, kind, ok, msg, page, pages, total, balance, limit, used, entries);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Item listing query with seven fields. Both lambdas below handle them in the order seq, kind,
     * page, query, sort, maxPrice, seller.
     */
    public record RequestItemsPayload(int seq, int kind, int page, String query, int sort,
                                      int maxPrice, String seller) implements class_8710 {
        public static final class_8710.class_9154<RequestItemsPayload> ID = new class_8710.class_9154<>(payloadId("request_items"));
        public static final class_9139<class_9129, RequestItemsPayload> CODEC = class_9139.method_56438(
                (v, buf) -> {
                    buf.method_10804(v.seq); buf.method_10804(v.kind); buf.method_10804(v.page);
                    buf.method_10788(v.query, 40); buf.method_10804(v.sort);
                    buf.method_10804(v.maxPrice); buf.method_10788(v.seller, 16);
                },
                buf -> new RequestItemsPayload(buf.method_10816(), buf.method_10816(), buf.method_10816(),
                        buf.method_10800(40), buf.method_10816(), buf.method_10816(), buf.method_10800(16)));
        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Mirrors BuyPayload's layout for item listings, under the "buy_item" path.
     */
    public record BuyItemPayload(int seq, String listingId) implements class_8710 {
        public static final class_8710.class_9154<BuyItemPayload> ID = new class_8710.class_9154<>(payloadId("buy_item"));
        public static final class_9139<class_9129, BuyItemPayload> CODEC = class_9139.method_56438(
                (v, buf) -> { buf.method_10804(v.seq); buf.method_10788(v.listingId, 40); },
                buf -> new BuyItemPayload(buf.method_10816(), buf.method_10800(40)));
        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Adds quantity between slot and price compared with SellPayload. Both lambdas keep the order
     * seq, slot, quantity, price.
     */
    public record SellItemPayload(int seq, int slot, int quantity, int price) implements class_8710 {
        public static final class_8710.class_9154<SellItemPayload> ID = new class_8710.class_9154<>(payloadId("sell_item"));
        public static final class_9139<class_9129, SellItemPayload> CODEC = class_9139.method_56438(
                (v, buf) -> {
                    buf.method_10804(v.seq); buf.method_10804(v.slot);
                    buf.method_10804(v.quantity); buf.method_10804(v.price);
                },
                buf -> new SellItemPayload(buf.method_10816(), buf.method_10816(), buf.method_10816(), buf.method_10816()));
        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Same layout as RetrievePayload, but for item listings.
     */
    public record RetrieveItemPayload(int seq, String listingId) implements class_8710 {
        public static final class_8710.class_9154<RetrieveItemPayload> ID = new class_8710.class_9154<>(payloadId("retrieve_item"));
        public static final class_9139<class_9129, RetrieveItemPayload> CODEC = class_9139.method_56438(
                (v, buf) -> { buf.method_10804(v.seq); buf.method_10788(v.listingId, 40); },
                buf -> new RetrieveItemPayload(buf.method_10816(), buf.method_10800(40)));
        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Registers eight server-to-client and thirteen client-to-server payload types, each ID with
     * its CODEC. Fabric only lets a payload type go in the direction it is registered for, so this
     * must run before any of them is sent, and a new payload needs a line in the matching block.
     */
    public static void registerPayloads() {
        PayloadTypeRegistry.playS2C().register(OpenGtsPayload.ID, OpenGtsPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(MarketPagePayload.ID, MarketPagePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(PartyPagePayload.ID, PartyPagePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(MinePagePayload.ID, MinePagePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(RecentPagePayload.ID, RecentPagePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(DetailJsonPayload.ID, DetailJsonPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ActionResultPayload.ID, ActionResultPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ItemPagePayload.ID, ItemPagePayload.CODEC);

        // Client-to-server block: the request and action payloads the server decodes.
        PayloadTypeRegistry.playC2S().register(RequestMarketPayload.ID, RequestMarketPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(BuyPayload.ID, BuyPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RequestPartyPayload.ID, RequestPartyPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SellPayload.ID, SellPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RequestMinePayload.ID, RequestMinePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RetrievePayload.ID, RetrievePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RequestRecentPayload.ID, RequestRecentPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RequestDetailPayload.ID, RequestDetailPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(WithdrawPayload.ID, WithdrawPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RequestItemsPayload.ID, RequestItemsPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(BuyItemPayload.ID, BuyItemPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SellItemPayload.ID, SellItemPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RetrieveItemPayload.ID, RetrieveItemPayload.CODEC);
    }
}
