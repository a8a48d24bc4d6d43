/*
 * Checks the four pages the item market sends in answer to RequestItemsPayload, starting each test
 * from a store emptied by game.reset(). seed writes listings straight into GtsStore's storage,
 * backdated by an age in milliseconds. page() sends a request and checks that the reply answers it
 * before returning it. The tests cover the text, price and seller filters, sort codes 1 to 4,
 * paging by eight with clamping, and the inventory stacks offered for sale under the rules
 * folder's blacklist and minimum prices. They also cover a player's own listings with balance and
 * limit, and the purchase history. ItemTradeTest reuses seed and uuidOf.
 */
package com.brivino.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivino.TestGame;
import com.brivino.market.MarketPackets.ActionResultPayload;
import com.brivino.market.MarketPackets.BuyItemPayload;
import com.brivino.market.MarketPackets.ItemListing;
import com.brivino.market.MarketPackets.ItemPagePayload;
import com.brivino.market.MarketPackets.RequestItemsPayload;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.fabricmc.loader.api.FabricLoader;
import net.luckperms.api.LuckPermsStandIn;
import net.minecraft.class_3222;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Issue 4, the item market's pages: browse (kind 0), sell candidates (1), own listings (2), recent purchases (3). */
class ItemPagesTest {
    /**
     * The listing lifetime the tests assume is 48 hours, or 172,800,000 ms. An older listing is
     * left out of browse, and a listing's expiresAt is its timestamp plus this.
     */
    private static final long EXPIRY = 48 * 3_600_000L;
    private static TestGame game;

    @BeforeAll
    static void open() throws Exception {
        game = TestGame.open(false, Map.of());
    }

    @BeforeEach
    void empty() throws Exception {
        game.reset();
    }

    @Test
    void browseShowsLiveListingsFilteredSortedAndPagedByEight() throws Exception {
        game.join("Ana");
        // Ten diamond listings: listing i is i minutes old and costs i × 100, so prices run from
        // 100 to 1000.
        for (int i = 1; i <= 10; i++) seed("Bia", i * 60_000L, i * 100, "minecraft:diamond", i);
        Document log = seed("Caio", 30_000L, 50, "minecraft:oak_log", 32);
        // This listing is one minute past expiry, so it must not count even though it matches the
        // diamond query.
        seed("Bia", EXPIRY + 60_000L, 1, "minecraft:diamond", 64);

        // Kind 0, page 1, query diamond: the ten live diamonds fill page 0 with eight entries and
        // page 1 with the last two, 900 and 1000. The expired diamond and the oak log do not
        // count.
        ItemPagePayload page = page(0, 1, "diamond", 0, 0, "");
        assertTrue(page.ok());
        assertEquals(List.of(1, 2, 10), List.of(page.page(), page.pages(), page.total()));
        assertEquals(List.of(900, 1000), map(page, ItemListing::price));

        // Sort 1 with a price cap of 300 orders prices from high to low: 300, 200, 100 and the
        // log's 50. Every listing above 300 is left out.
        assertEquals(List.of(300, 200, 100, 50), map(page(0, 0, "", 1, 300, ""), ItemListing::price));

        // The seller filter ignores case, so CAIO finds Caio's log. The entry's expiresAt is its
        // timestamp plus EXPIRY, and its last two fields are empty.
        ItemListing only = page(0, 0, "", 0, 0, "CAIO").entries().get(0);
        assertEquals(new ItemListing(log.getString("listingUUID"), "Caio", 50, log.getLong("timestamp") + EXPIRY,
                "minecraft:oak_log", 32, "{}", "", ""), only);
    }

    @Test
    void browseSortsByAgeQuantityAndIdAndKeepsThePageInRange() throws Exception {
        game.join("Bruno");
        seed("Bia", 120_000L, 300, "minecraft:oak_log", 4);
        seed("Bia", 60_000L, 200, "minecraft:golden_apple", 2);
        seed("Bia", 180_000L, 100, "minecraft:diamond", 9);

        // Sort 2 orders newest first: listings aged 60 s, 120 s and 180 s give prices 200, 300 and
        // 100.
        assertEquals(List.of(200, 300, 100), map(page(0, 0, "", 2, 0, ""), ItemListing::price));
        // Sort 3 orders by quantity, largest first.
        assertEquals(List.of(9, 4, 2), map(page(0, 0, "", 3, 0, ""), ItemListing::quantity));
        // Sort 4 orders alphabetically by material id.
        assertEquals(List.of("minecraft:diamond", "minecraft:golden_apple", "minecraft:oak_log"),
                map(page(0, 0, "", 4, 0, ""), ItemListing::material));
        // Page 7 is clamped to page 0 because there is only one page. The query MINECRAFT: and the
        // seller bia match regardless of case, and the 200 cap keeps two of the three listings.
        ItemPagePayload beyond = page(0, 7, "MINECRAFT:", 0, 200, "bia");
        assertEquals(List.of(0, 1, 2), List.of(beyond.page(), beyond.pages(), beyond.total()));
    }

    @Test
    void sellCandidatesAreTheInventoryStacksWithSlotMinimumAndComponents() throws Exception {
        game.join("Carla");
        // Kind 1 lists the joined player's inventory stacks, using each slot number as the id.
        List<ItemListing> stacks = page(1, 0, "", 0, 0, "").entries();
        assertEquals(List.of("0", "1", "2", "3"), stacks.stream().map(ItemListing::id).toList());
        // A sale candidate carries the current minimum price, 100, as its price, with no seller
        // and 0 as expiry.
        assertEquals(new ItemListing("0", "", 100, 0, "minecraft:diamond", 16, "{}", "", ""), stacks.get(0));
        // Components are sent as JSON keyed by component id, here the sword's custom name and
        // lore.
        assertEquals(new ItemListing("2", "", 100, 0, "minecraft:diamond_sword", 1,
                "{\"minecraft:custom_name\":\"Espada do Rei\",\"minecraft:lore\":[\"Forjada para o GTS\"]}", "", ""), stacks.get(2));
    }

    @Test
    void theItemBlacklistAndMinimumPriceFromTheRulesFolderReachTheCandidates() throws Exception {
        game.join("Davi");
        Path rules = FabricLoader.getInstance().getConfigDir().resolve("pebbles-cobbledgts");
        Files.createDirectories(rules);
        try {
            Files.writeString(rules.resolve("item_blacklist.json"),
                    "{\"items\": [\"*_sword\", \"MINECRAFT:OAK_LOG\", \"minecraft:golden*\", \"minecraft:dia*ond\"]}");
            Files.writeString(rules.resolve("config.json"), "{\"minimumPrice\": 300}");
            SellingRules.reload();
            List<ItemListing> stacks = page(1, 0, "", 0, 0, "").entries();
            String blocked = "Esse item está bloqueado!";
            // Slot 0's diamond stays allowed even though "minecraft:dia*ond" is listed, so a star
            // inside an id does not match here. Each of the other three stacks is blocked.
            assertEquals(List.of("", blocked, blocked, blocked), stacks.stream().map(ItemListing::blocked).toList());
            // With only minimumPrice set, every candidate is priced at that minimum, 300.
            assertEquals(List.of(300, 300, 300, 300), stacks.stream().map(ItemListing::price).toList());

            // When minimumPriceItem is present, it replaces minimumPrice for items: 250 instead of
            // 300.
            Files.writeString(rules.resolve("config.json"), "{\"minimumPrice\": 300, \"minimumPriceItem\": 250}");
            SellingRules.reload();
            assertEquals(250, page(1, 0, "", 0, 0, "").entries().get(0).price());
        } finally {
            Files.deleteIfExists(rules.resolve("item_blacklist.json"));
            Files.writeString(rules.resolve("config.json"), "{\"minimumPrice\": 100}");
            SellingRules.reload();
        }
    }

    @Test
    void myListingsShowOnlyTheOwnWithBalanceAndPermittedLimit() throws Exception {
        class_3222 eva = game.join("Eva");
        // The permission's numeric suffix sets the listing limit that the page reports, here 7.
        LuckPermsStandIn.grant(eva.method_5667(), "pebbles.cobbledgts.itemlisting.7");
        seed("Eva", 300_000L, 400, "minecraft:diamond", 3);
        Document newest = seed("Eva", 60_000L, 500, "minecraft:oak_log", 8);
        // Bia's listing must not appear on Eva's page.
        seed("Bia", 10_000L, 600, "minecraft:diamond", 1);
        // This balance lives in GtsStore's storage, apart from the economy account.
        GtsStore.getStorage().addBalance(eva.method_5667().toString(), 1234);

        ItemPagePayload mine = page(2, 0, "", 0, 0, "");
        // The page shows two own listings, balance 1234, limit 7 from the permission, and two
        // slots used.
        assertEquals(List.of(2, 1234, 7, 2), List.of(mine.entries().size(), mine.balance(), mine.limit(), mine.used()));
        // Own listings come newest first: the 60-second-old log precedes the 300-second-old
        // diamonds.
        assertEquals(new ItemListing(newest.getString("listingUUID"), "Eva", 500, newest.getLong("timestamp") + EXPIRY,
                "minecraft:oak_log", 8, "{}", "", ""), mine.entries().get(0));
    }

    @Test
    void recentPurchasesShowBuyerSellerAndDate() throws Exception {
        game.join("Fabi");
        Document sold = seed("Bia", 60_000L, 700, "minecraft:golden_apple", 3);
        long before = System.currentTimeMillis();
        // A real purchase through BuyItemPayload writes the history entry that kind 3 reads.
        ActionResultPayload bought = game.request(new BuyItemPayload(4, sold.getString("listingUUID")), ActionResultPayload.class);
        long after = System.currentTimeMillis();
        assertTrue(bought.ok(), bought.message());

        ItemListing purchase = page(3, 0, "", 0, 0, "").entries().get(0);
        assertEquals(List.of("Bia", "Fabi", "minecraft:golden_apple", 3, 700),
                List.of(purchase.seller(), purchase.buyer(), purchase.material(), purchase.quantity(), purchase.price()));
        // For purchases, expiresAt holds the purchase time, so it must fall inside the request
        // window, allowing one second of slack before it.
        assertTrue(purchase.expiresAt() >= before - 1000 && purchase.expiresAt() <= after, String.valueOf(purchase.expiresAt()));
    }

    private static ItemPagePayload page(int kind, int page, String query, int sort, int maxPrice, String seller) throws Exception {
        // seq is kind × 10 + sort, so kind 2 with sort 0 gives 20. Each reply can then be matched
        // to the request it answers.
        ItemPagePayload reply = game.request(new RequestItemsPayload(kind * 10 + sort, kind, page, query, sort, maxPrice, seller),
                ItemPagePayload.class);
        assertEquals(List.of(kind * 10 + sort, kind), List.of(reply.seq(), reply.kind()));
        return reply;
    }

    private static <T> List<T> map(ItemPagePayload page, Function<ItemListing, T> field) {
        return page.entries().stream().map(field).toList();
    }

    static Document seed(String seller, long age, int price, String material, int quantity) {
        // Builds the fields the storage reads for an item listing. timestamp is now minus age, so
        // a larger age backdates the listing.
        Document listing = new Document("listingUUID", UUID.randomUUID().toString())
                .append("playerUUID", uuidOf(seller))
                .append("playerName", seller).append("timestamp", System.currentTimeMillis() - age)
                .append("price", price).append("material", material).append("quantity", quantity).append("nbt", "{}");
        GtsStore.getStorage().insertItemListing(listing);
        return listing;
    }

    /** The offline-mode UUID the host gives a player of that name. */
    static String uuidOf(String name) {
        // This is a version 3 (MD5) name UUID of "OfflinePlayer:" plus the name in UTF-8, so
        // seeded rows match the player who joins under that name.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
