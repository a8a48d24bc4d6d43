/*
 * Runs the item market's sell, buy and retrieve actions end to end. Each test joins a player,
 * sends a payload through game.request and checks the ActionResultPayload. It then checks the
 * inventory, the economy account, the GTS storage and the item_audit collection. Listings come
 * either from a real SellItemPayload or from ItemPagesTest.seed. The tests rely on joined players
 * starting with stacks of 16, 32, 1 and 5 in slots 0 to 3, with the named diamond sword in slot 2.
 */
package com.brivino.core;

import static com.brivino.core.ItemPagesTest.seed;
import static com.brivino.core.ItemPagesTest.uuidOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.brivino.TestGame;
import com.brivino.market.MarketPackets.ActionResultPayload;
import com.brivino.market.MarketPackets.BuyItemPayload;
import com.brivino.market.MarketPackets.RetrieveItemPayload;
import com.brivino.market.MarketPackets.SellItemPayload;
import com.google.gson.JsonParser;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.model.Filters;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.impactdev.impactor.api.economy.EconomyService;
import net.luckperms.api.LuckPermsStandIn;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_8710;
import net.minecraft.class_9326;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Issue 4, the item market's actions: sell, buy and retrieve. */
class ItemTradeTest {
    private static TestGame game;
    private static MongoStorage storage;

    @BeforeAll
    static void open() throws Exception {
        game = TestGame.open(false, Map.of());
        // The storage handle is taken once the game has started, because GtsStore is read only
        // after open().
        storage = GtsStore.getStorage();
    }

    @BeforeEach
    void empty() throws Exception {
        game.reset();
    }

    @Test
    void sellingPartOfAStackMovesItIntoAListingAndAudits() throws Exception {
        class_3222 ana = game.join("Ana");
        // SellItemPayload here is seq, slot, quantity and price: 10 of the 16 diamonds in slot 0
        // for 500. The message includes the item name and the price.
        assertEquals(new ActionResultPayload(1, true, "Você anunciou 10x Diamond por ₽500!"), act(new SellItemPayload(1, 0, 10, 500)));
        // 16 − 10 leaves 6 in the slot.
        assertEquals(6, ana.method_31548().method_5438(0).method_7947());

        Document listing = storage.findItemListingsByPlayer(ana.method_5667().toString()).get(0);
        assertEquals(List.of("Ana", "minecraft:diamond", 10, "{}", 500), List.of(listing.get("playerName"),
                listing.get("material"), listing.get("quantity"), listing.get("nbt"), listing.get("price")));
        // The sale is audited under action "list" with the listing's id, naming the player as both
        // playerName and sellerName.
        Document audit = audits("list").get(0);
        assertEquals(List.of(listing.get("listingUUID"), "Ana", "Ana", 10), List.of(audit.get("listingUUID"),
                audit.get("playerName"), audit.get("sellerName"), audit.get("quantity")));
    }

    @Test
    void sellRefusalsLeaveTheInventoryAndListingsAlone() throws Exception {
        class_3222 bruno = game.join("Bruno");
        // Slot 36 lies outside slots 0 to 35 and gets the same answer as an empty slot.
        refused(new SellItemPayload(2, 9, 1, 500), "Esse slot está vazio.");
        refused(new SellItemPayload(3, 36, 1, 500), "Esse slot está vazio.");
        // Quantity must run from 1 to the stack size, so 0 and 17 fail against 16 diamonds.
        refused(new SellItemPayload(4, 0, 0, 500), "Quantidade inválida.");
        refused(new SellItemPayload(5, 0, 17, 500), "Quantidade inválida.");
        // The price must be at least the minimum of 100 and stay below a ceiling that
        // 2,000,000,001 exceeds.
        refused(new SellItemPayload(6, 0, 1, 99), "O preço mínimo é ₽100.");
        refused(new SellItemPayload(7, 0, 1, 2_000_000_001), "Preço alto demais.");
        Path blacklist = FabricLoader.getInstance().getConfigDir().resolve("pebbles-cobbledgts/item_blacklist.json");
        Files.createDirectories(blacklist.getParent());
        Files.writeString(blacklist, "{\"items\": [\"*_sword\"]}");
        SellingRules.reload();
        try {
            refused(new SellItemPayload(8, 2, 1, 500), "Esse item está bloqueado!");
        } finally {
            Files.delete(blacklist);
            SellingRules.reload();
        }
        // Five listings reach the default limit, so a sixth sale is refused.
        for (int i = 0; i < 5; i++) seed("Bruno", 1000, 100, "minecraft:emerald", 1);
        refused(new SellItemPayload(9, 0, 1, 500), "Você pode listar no máximo 5 itens por vez.");

        // After every refusal the four stacks are unchanged and only the five seeded listings
        // exist.
        assertEquals(List.of(16, 32, 1, 5), counts(bruno));
        assertEquals(5, storage.countItemListingsByPlayer(bruno.method_5667().toString()));
        // Raising the limit to 6 lets the next sale through.
        LuckPermsStandIn.grant(bruno.method_5667(), "pebbles.cobbledgts.itemlisting.6");
        // The whole stack at exactly the minimum price is within the rules.
        assertEquals(new ActionResultPayload(10, true, "Você anunciou 16x Diamond por ₽100!"), act(new SellItemPayload(10, 0, 16, 100)));
        assertEquals(true, bruno.method_31548().method_5438(0).method_7960());
    }

    @Test
    void buyingMovesTheItemsWithTheirComponentsAndTheMoney() throws Exception {
        class_3222 bia = game.join("Bia");
        // The sword's component changes are kept to compare with the buyer's copy.
        class_9326 sword = bia.method_31548().method_5438(2).method_57380();
        assertEquals(true, act(new SellItemPayload(1, 2, 1, 1000)).ok());
        String id = storage.findItemListingsByPlayer(bia.method_5667().toString()).get(0).getString("listingUUID");

        class_3222 ana = game.join("Ana");
        // The item lands in Ana's first empty slot, 4, after the four starting stacks.
        assertEquals(new ActionResultPayload(2, true, "Compra concluída! Os itens estão no seu inventário."), act(new BuyItemPayload(2, id)));
        class_1799 got = ana.method_31548().method_5438(4);
        assertEquals(List.of("minecraft:diamond_sword", 1, "Espada do Rei"), List.of(itemId(got), got.method_7947(), got.method_7964().getString()));
        assertEquals(sword, got.method_57380());
        // The buyer's account drops by the full 1000 while the seller's account stays at 50,000.
        // Bia's GTS balance receives the whole 1000 with nothing deducted.
        assertEquals(List.of(49_000, 50_000, 1000), List.of(money(ana), money(bia), storage.getBalance(bia.method_5667().toString())));
        assertNull(storage.findItemListing(id));
        // The purchase audit records the buyer and seller names and the seller's UUID.
        Document audit = storage.findRecentItemPurchases(40).get(0);
        assertEquals(List.of(id, "Ana", "Ana", "Bia", bia.method_5667().toString(), 1000), List.of(audit.get("listingUUID"),
                audit.get("playerName"), audit.get("buyerName"), audit.get("sellerName"), audit.get("sellerUUID"), audit.get("price")));
    }

    @Test
    void buyRefusalsKeepTheListingAndTheMoney() throws Exception {
        class_3222 caio = game.join("Caio");
        String own = seed("Caio", 1000, 1000, "minecraft:diamond", 10).getString("listingUUID");
        refused(new BuyItemPayload(1, own), "Você não pode comprar o seu próprio anúncio.");
        // This listing is 48 hours plus a minute old, so it is past expiry.
        String expired = seed("Bia", 48 * 3_600_000L + 60_000, 1000, "minecraft:diamond", 10).getString("listingUUID");
        refused(new BuyItemPayload(2, expired), "Esse anúncio expirou.");
        String unknown = seed("Bia", 1000, 100, "minecraft:stone", 10).getString("listingUUID");
        refused(new BuyItemPayload(5, unknown), "Esse item não existe neste servidor.");

        String id = seed("Bia", 1000, 1000, "minecraft:diamond", 10).getString("listingUUID");
        // 999 is one short of the 1000 price. The message writes the price with a dot as thousands
        // separator.
        account(caio).set(BigDecimal.valueOf(999));
        refused(new BuyItemPayload(3, id), "Você não tem dinheiro para pagar ₽1.000.");
        assertEquals(999, money(caio));

        account(caio).set(BigDecimal.valueOf(50_000));
        // Filling slots 0 to 35 with full stacks leaves no room for ten diamonds.
        for (int slot = 0; slot < 36; slot++) {
            caio.method_31548().method_5447(slot, new class_1799(class_7923.field_41178.method_10223(class_2960.method_12829("minecraft:iron_ingot")), 64));
        }
        // The reply says the money was returned, and the next check confirms the balance is back
        // at 50,000.
        refused(new BuyItemPayload(4, id), "Sem espaço no inventário para receber os itens. Seu dinheiro foi devolvido.");
        assertEquals(50_000, money(caio));
        assertNotNull(storage.findItemListing(id));
        assertNotNull(storage.findItemListing(own));
        assertNotNull(storage.findItemListing(expired));
        assertNotNull(storage.findItemListing(unknown));
        // No refused buy credited the seller or recorded a purchase.
        assertEquals(0, storage.getBalance(uuidOf("Bia")));
        assertEquals(List.of(), storage.findRecentItemPurchases(40));
    }

    @Test
    void retrievingGivesTheItemsBackAndRemovesTheListing() throws Exception {
        class_3222 dani = game.join("Dani");
        assertEquals(true, act(new SellItemPayload(1, 0, 10, 500)).ok());
        String id = storage.findItemListingsByPlayer(dani.method_5667().toString()).get(0).getString("listingUUID");
        assertEquals(new ActionResultPayload(2, true, "Os itens voltaram para você."), act(new RetrieveItemPayload(2, id)));
        // The ten diamonds return to slot 0, restoring 16.
        assertEquals(List.of(16, 32, 1, 5), counts(dani));
        assertNull(storage.findItemListing(id));
        // Retrieval is audited under action "delete".
        assertEquals(id, audits("delete").get(0).get("listingUUID"));
    }

    @Test
    void anotherPlayersOrAGoneListingIsNotRetrieved() throws Exception {
        class_3222 eva = game.join("Eva");
        String theirs = seed("Bia", 1000, 100, "minecraft:diamond", 10).getString("listingUUID");
        refused(new RetrieveItemPayload(1, theirs), "Esse anúncio não é seu.");
        // An id with no listing gets a different message from a listing owned by someone else.
        refused(new RetrieveItemPayload(2, "nao-existe"), "Esse anúncio não existe mais.");
        assertNotNull(storage.findItemListing(theirs));
        assertEquals(List.of(16, 32, 1, 5), counts(eva));
        // Slot 4 stays empty, so no items were handed out.
        assertEquals(true, eva.method_31548().method_5438(4).method_7960());
    }

    private static ActionResultPayload act(class_8710 payload) throws Exception {
        return game.request(payload, ActionResultPayload.class);
    }

    private static void refused(class_8710 payload, String message) throws Exception {
        ActionResultPayload result = act(payload);
        assertEquals(List.of(false, message), List.of(result.ok(), result.message()));
    }

    private static List<Integer> counts(class_3222 player) {
        List<Integer> counts = new ArrayList<>();
        // Only the first four slots are counted, where the starting stacks sit.
        for (int slot = 0; slot < 4; slot++) counts.add(player.method_31548().method_5438(slot).method_7947());
        return counts;
    }

    private static String itemId(class_1799 stack) {
        return String.valueOf(class_7923.field_41178.method_10221(stack.method_7909()));
    }

    private static net.impactdev.impactor.api.economy.accounts.Account account(class_3222 player) {
        return EconomyService.instance().account(player.method_5667()).join();
    }

    private static int money(class_3222 player) {
        // intValueExact throws on a fractional or out-of-range balance, so these checks assume
        // whole amounts.
        return account(player).balance().intValueExact();
    }

    private static List<Document> audits(String action) throws Exception {
        String settings = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("gts/config.json"));
        // Opens a separate client on the value stored under "a" in gts/config.json and closes it
        // once the matching item_audit documents are read.
        try (MongoClient client = MongoClients.create(JsonParser.parseString(settings).getAsJsonObject().get("a").getAsString())) {
            return client.getDatabase("pebbles-cobbledgts").getCollection("item_audit")
                    .find(Filters.eq("action", action)).into(new ArrayList<>());
        }
    }
}
