/*
 * Covers the Pokémon market's jobs through the payloads a client sends: browse, details, sell,
 * buy, own listings with retrieve, withdraw and recent sales. Each test seeds listings through
 * MarketTestBase.seed, joins the acting player and sends requests. It then checks the reply, the
 * party or PC, the Impactor account, the GTS balance and the audit and transaction collections.
 * Expiry comes from GtsConfig, so a seeded timestamp older than now − EXPIRY counts as expired.
 * The assertions rely on joined players starting with 50,000, a Magikarp in party slot 3, a shiny
 * in slot 1, and slot 4 as the first free one.
 */
package com.brivino.core;

import static com.brivino.market.MarketPackets.SORT_LEVEL;
import static com.brivino.market.MarketPackets.SORT_PRICE_ASC;
import static com.brivino.market.MarketPackets.SORT_PRICE_DESC;
import static com.brivino.market.MarketPackets.SORT_RECENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivino.market.MarketPackets.ActionResultPayload;
import com.brivino.market.MarketPackets.BuyPayload;
import com.brivino.market.MarketPackets.DetailJsonPayload;
import com.brivino.market.MarketPackets.Listing;
import com.brivino.market.MarketPackets.MarketPagePayload;
import com.brivino.market.MarketPackets.MinePagePayload;
import com.brivino.market.MarketPackets.RecentPagePayload;
import com.brivino.market.MarketPackets.RequestDetailPayload;
import com.brivino.market.MarketPackets.RequestMarketPayload;
import com.brivino.market.MarketPackets.RequestMinePayload;
import com.brivino.market.MarketPackets.RequestRecentPayload;
import com.brivino.market.MarketPackets.RetrievePayload;
import com.brivino.market.MarketPackets.SellPayload;
import com.brivino.market.MarketPackets.WithdrawPayload;
import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.pokemon.Natures;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;

import java.math.BigDecimal;
import java.util.List;

import net.impactdev.impactor.api.economy.EconomyService;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/** Jobs 1 to 7: browse, details, sell, buy, my listings and retrieve, withdraw, recent sales. */
class PokemonMarketTest extends MarketTestBase {
    /**
     * Expiry is read from the mod's config, so the expiry arithmetic below follows whatever is
     * configured.
     */
    private static final long EXPIRY = GtsConfig.getListingExpiryMillis();

    private static MarketPagePayload browse(int page, String query, int sort, boolean shinyOnly, int minPerfect,
                                            int maxPrice, String nature, String ability, String seller) throws InterruptedException {
        // Every browse uses sequence 1, and the fixed false and 0 arguments stay the same in all
        // calls.
        return game.request(new RequestMarketPayload(1, page, query, sort, shinyOnly, minPerfect, maxPrice, false, 0,
                nature, ability, seller), MarketPagePayload.class);
    }

    private static List<Integer> prices(List<Listing> listings) {
        return listings.stream().map(Listing::price).toList();
    }

    private static BigDecimal money(class_3222 player) {
        // Balances are compared with compareTo below, because BigDecimal.equals would also compare
        // scale.
        return EconomyService.instance().account(player.method_5667()).join().balance();
    }

    private static JsonObject json(DetailJsonPayload detail) {
        return JsonParser.parseString(detail.json()).getAsJsonObject();
    }

    @Test
    void browseFiltersSortsAndPagesByEightLeavingOutExpiredListings() throws Exception {
        long now = System.currentTimeMillis();
        // Nine Magikarp cost 100 to 900, and listing i is i ms older, so cheaper listings are
        // newer.
        for (int i = 1; i <= 9; i++) seed("Bia", i * 100, now - i, pokemon("magikarp", 5));
        Pokemon strong = pokemon("pikachu", 25);
        // Every stat except speed is set to 31, and the listing reports five perfect IVs.
        for (Stats stat : Stats.values()) strong.getIvs().set(stat, stat == Stats.SPEED ? 0 : 31);
        strong.setNature(Natures.INSTANCE.getNature(class_2960.method_60655("cobblemon", "adamant")));
        Pokemon weak = pokemon("pikachu", 40);
        weak.updateAbility(Abilities.INSTANCE.get("lightning_rod").create());
        Pokemon shiny = pokemon("eevee", 18);
        shiny.setShiny(true);
        seed("Caio", 3000, now, strong);
        seed("Caio", 4000, now, weak);
        seed("Caio", 5000, now, shiny);
        seed("Caio", 10, now - EXPIRY - 1000, strong); // expired
        game.join("Davi");

        // 12 live listings make two pages; page 9 is clamped to the last one.
        MarketPagePayload last = browse(9, "", SORT_PRICE_DESC, false, 0, 0, "", "", "");
        assertEquals(List.of(1, 2, 12), List.of(last.page(), last.pages(), last.total()));
        // Sorted by price from high to low, the order is 5000, 4000, 3000, then 900 down to 100.
        // Page 1 therefore holds the last four: 400, 300, 200, 100.
        assertEquals(List.of(400, 300, 200, 100), prices(last.entries()));
        // The species query ignores case, so MAGI finds the nine Magikarp, and page 0 in ascending
        // price shows eight of them.
        MarketPagePayload magikarps = browse(0, "MAGI", SORT_PRICE_ASC, false, 0, 0, "", "", "");
        assertEquals(List.of(100, 200, 300, 400, 500, 600, 700, 800), prices(magikarps.entries()));
        assertEquals(9, magikarps.total());

        // Only the strong Pikachu passes at least five perfect IVs, nature ADAMANT matched without
        // case, and ability static.
        Listing found = browse(0, "pika", SORT_RECENT, false, 5, 0, "ADAMANT", "static", "").entries().getFirst();
        // expiresAt is timestamp plus EXPIRY, here now + EXPIRY.
        assertEquals(List.of(3000, "cobblemon:pikachu", "Caio", now + EXPIRY, 5),
                List.of(found.price(), found.species(), found.seller(), found.expiresAt(), found.perfectIvs()));
        // Sorting by level puts level 40 before level 25. The 4000 cap drops the 5000 Eevee, and
        // seller caio, matched without case, leaves out Bia's Magikarp.
        assertEquals(List.of(4000, 3000), prices(browse(0, "", SORT_LEVEL, false, 0, 4000, "", "", "caio").entries()));
        // shinyOnly keeps just the Eevee.
        assertEquals(List.of(5000), prices(browse(0, "", SORT_RECENT, true, 0, 0, "", "", "").entries()));
    }

    @Test
    void detailsAnswerAListingAPartySlotOrASaleUnderTheirKey() throws Exception {
        Pokemon listed = pokemon("ditto", 10);
        String listing = seed("Bia", 500, System.currentTimeMillis(), listed);
        // Kind 2 looks up a buy audit by listingUUID, here sale-1.
        GtsStore.getStorage().insertPokemonAudit(new Document("listingUUID", "sale-1").append("action", "buy")
                .append("pokemon", pokemon("mewtwo", 70).saveToJSON(game.host.server().method_30611(), new JsonObject()).toString()));
        game.join("Eva");

        // RequestDetailPayload is seq, kind and target: kind 0 takes a listing id, 1 a party slot
        // and 2 a sale's listingUUID. The reply key is kind:target.
        DetailJsonPayload ofListing = game.request(new RequestDetailPayload(1, 0, listing), DetailJsonPayload.class);
        assertEquals(List.of(1, true, "0:" + listing), List.of(ofListing.seq(), ofListing.ok(), ofListing.key()));
        assertEquals(listed.getUuid().toString(), json(ofListing).get("UUID").getAsString());
        DetailJsonPayload ofSlot = game.request(new RequestDetailPayload(2, 1, "1"), DetailJsonPayload.class);
        assertEquals("1:1", ofSlot.key());
        // Eva's party slot 1 holds a shiny.
        assertTrue(json(ofSlot).get("Shiny").getAsBoolean());
        DetailJsonPayload ofSale = game.request(new RequestDetailPayload(3, 2, "sale-1"), DetailJsonPayload.class);
        assertEquals("cobblemon:mewtwo", json(ofSale).get("Species").getAsString());

        // Unknown listing, empty slot, a slot that is no number, and a listing asked for as a sale.
        for (RequestDetailPayload miss : List.of(new RequestDetailPayload(4, 0, "gone"), new RequestDetailPayload(5, 1, "5"),
                new RequestDetailPayload(6, 1, "x"), new RequestDetailPayload(7, 2, listing))) {
            DetailJsonPayload reply = game.request(miss, DetailJsonPayload.class);
            // A miss still echoes its key, with ok false and empty JSON.
            assertEquals(List.of(false, miss.kind() + ":" + miss.target(), ""), List.of(reply.ok(), reply.key(), reply.json()));
        }
    }

    @Test
    void sellWritesTheListingEmptiesTheSlotAuditsAndBroadcasts() throws Exception {
        class_3222 watcher = game.join("Fabi");
        class_3222 seller = game.join("Eli");
        // Slot 3 holds a Magikarp, kept here to compare UUIDs after the sale.
        Pokemon magikarp = party(seller).get(3);

        ActionResultPayload result = act(new SellPayload(1, 3, 1500));
        // The price 1500 is written as ₽1.500.
        assertEquals(List.of(true, "Você anunciou Magikarp por ₽1.500!"), List.of(result.ok(), result.message()));
        assertNull(party(seller).get(3));
        List<MongoStorage.Listing> listings = GtsStore.getStorage().findListingsByPlayer(id("Eli").toString());
        assertEquals(1, listings.size());
        MongoStorage.Listing listing = listings.getFirst();
        assertEquals(List.of("Eli", 1500, magikarp.getUuid().toString()),
                List.of(listing.sellerName(), listing.price(), listing.pokemon().get("UUID").getAsString()));
        // Direct reads check the list audit and the sell transaction, which ends in state
        // completed.
        Document audit = collection("pokemon_audit").find(Filters.eq("action", "list")).first();
        assertEquals(List.of(listing.id(), "Eli", 1500), List.of(audit.get("listingUUID"), audit.get("sellerName"), audit.get("price")));
        assertEquals("completed", collection("GtsTransactions").find(Filters.eq("kind", "sell")).first().get("state"));
        // The broadcast names the seller, species and level, and it reaches the watcher as well as
        // the seller.
        String broadcast = "[GTS] Eli colocou um Magikarp Nv. 5 à venda por ₽1.500!";
        assertTrue(watcher.chat().contains(broadcast));
        assertTrue(seller.chat().contains(broadcast));
    }

    @Test
    void sellIsRefusedForAnEmptySlotABadPriceInBattleAndOverTheListingLimit() throws Exception {
        class_3222 gil = game.join("Gil");
        // Party slot 5 is empty.
        refused(new SellPayload(1, 5, 500), "Esse slot está vazio.");
        refused(new SellPayload(2, 3, 99), "O preço mínimo é ₽100.");
        refused(new SellPayload(3, 3, 2_000_000_001), "Preço alto demais.");
        // A sale is refused while a battle runs. Ending the battle in finally keeps it from
        // outliving the test.
        PokemonBattle battle = BattleRegistry.startBattle(gil);
        try {
            refused(new SellPayload(4, 3, 500), "Você não pode anunciar durante uma batalha.");
        } finally {
            battle.end();
        }
        // Three listings reach the default Pokémon limit.
        for (int i = 0; i < 3; i++) seed("Gil", 100, System.currentTimeMillis(), pokemon("ditto", 1));
        refused(new SellPayload(5, 3, 500), "Você pode listar no máximo 3 Pokémon por vez.");

        // The Pokémon never left slot 3.
        assertNotNull(party(gil).get(3));
        assertEquals(3, GtsStore.getStorage().countListingsByPlayer(id("Gil").toString()));
    }

    @Test
    void aSellWhoseListingCannotBeSavedGivesThePokemonBackElseKeepsItInEscrow() throws Exception {
        class_3222 nina = game.join("Nina");
        seed("Nina", 100, System.currentTimeMillis(), pokemon("ditto", 1));
        // Nina already has one listing, so this unique index on playerUUID makes inserting her
        // next one fail.
        collection("listings").createIndex(new Document("playerUUID", 1), new IndexOptions().unique(true));
        Pokemon magikarp = party(nina).get(3);

        // The failed insert is rolled back: the same Pokémon returns to slot 3 and the transaction
        // ends in state rolled_back.
        refused(new SellPayload(1, 3, 500), "Não foi possível anunciar agora. O Pokémon voltou para você.");
        assertEquals(magikarp.getUuid(), party(nina).get(3).getUuid());
        assertEquals("rolled_back", collection("GtsTransactions").find().first().get("state"));

        // The slot is taken again while the listing is being saved, and the PC has no room.
        onServer(() -> Cobblemon.INSTANCE.getStorage().getPC(nina).resize(0, true));
        // Keeps filling any free party position on the server thread, so the emptied slot 3 is
        // taken again before the Pokémon can go back.
        Thread filler = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) onServer(() -> {
                if (party(nina).getFirstAvailablePosition() != null) party(nina).add(pokemon("bulbasaur", 1));
            });
        });
        filler.start();
        try {
            refused(new SellPayload(2, 3, 500), "Não foi possível anunciar nem devolver o Pokémon agora. Ele ficou guardado no GTS.");
        } finally {
            // Interrupting and joining the filler stops it before the checks and before the next
            // test.
            filler.interrupt();
            filler.join();
        }
        // Neither the insert nor the return worked, so the transaction stays in state escrow
        // holding the Pokémon's JSON.
        Document escrow = collection("GtsTransactions").find(Filters.eq("state", "escrow")).first();
        assertEquals(magikarp.getUuid().toString(), JsonParser.parseString(escrow.getString("pokemon")).getAsJsonObject().get("UUID").getAsString());
    }

    @Test
    void buyMovesThePokemonAndTheMoneyAndAuditsTheSale() throws Exception {
        Pokemon ditto = pokemon("ditto", 33);
        String listing = seed("Hugo", 12_345, System.currentTimeMillis(), ditto);
        class_3222 iris = game.join("Iris");

        ActionResultPayload result = act(new BuyPayload(1, listing));
        assertEquals(List.of(true, "Compra concluída! O Pokémon é seu."), List.of(result.ok(), result.message()));
        // The buyer starts at 50,000 and pays 12,345.
        assertEquals(0, BigDecimal.valueOf(50_000 - 12_345).compareTo(money(iris)));
        // The bought Pokémon lands in party slot 4.
        assertEquals(ditto.getUuid(), party(iris).get(4).getUuid());
        assertNull(GtsStore.getStorage().findListing(listing));
        // 12345 - (int) (12345 * 0.03f) = 12345 - 370
        assertEquals(11_975, GtsStore.getStorage().getBalance(id("Hugo").toString()));
        Document sale = GtsStore.getStorage().findPokemonBuy(listing);
        assertEquals(List.of(id("Iris").toString(), "Iris", "Hugo", id("Hugo").toString(), 12_345),
                List.of(sale.get("playerUUID"), sale.get("buyerName"), sale.get("sellerName"), sale.get("sellerUUID"), sale.get("price")));
    }

    @Test
    void buyIsRefusedForOnesOwnListingWithoutMoneyAndForExpiredOrSoldListings() throws Exception {
        long now = System.currentTimeMillis();
        // Four listings: Joao's own, one at 60,000 that he cannot afford with 50,000, one past
        // expiry, and one he buys twice.
        String own = seed("Joao", 100, now, pokemon("ditto", 1));
        String dear = seed("Hugo", 60_000, now, pokemon("ditto", 1));
        String old = seed("Hugo", 100, now - EXPIRY - 1000, pokemon("ditto", 1));
        String sold = seed("Hugo", 100, now, pokemon("ditto", 1));
        class_3222 joao = game.join("Joao");

        refused(new BuyPayload(1, own), "Você não pode comprar o seu próprio anúncio.");
        refused(new BuyPayload(2, dear), "Você não tem dinheiro para pagar ₽60.000.");
        refused(new BuyPayload(3, old), "Esse anúncio expirou.");
        assertTrue(act(new BuyPayload(4, sold)).ok());
        // A second buy of a sold listing finds it gone.
        refused(new BuyPayload(5, sold), "Esse anúncio não existe mais.");

        // Only the one successful buy was charged: 50,000 − 100.
        assertEquals(0, BigDecimal.valueOf(49_900).compareTo(money(joao)));
        assertNotNull(GtsStore.getStorage().findListing(dear));
        assertNotNull(GtsStore.getStorage().findListing(old));
        // The seller gets 100 − (int) (100 × 0.03) = 100 − 3 = 97.
        assertEquals(97, GtsStore.getStorage().getBalance(id("Hugo").toString()));
    }

    @Test
    void myListingsShowOwnListingsAndBalanceAndRetrieveReturnsThePokemonWhileThereIsRoom() throws Exception {
        long now = System.currentTimeMillis();
        Pokemon first = pokemon("ditto", 7);
        Pokemon second = pokemon("charmander", 9);
        String a = seed("Lia", 300, now - 2000, first);
        String b = seed("Lia", 400, now - 1000, second);
        String c = seed("Lia", 500, now, pokemon("squirtle", 3));
        String other = seed("Hugo", 500, now, pokemon("squirtle", 3));
        GtsStore.getStorage().addBalance(id("Lia").toString(), 700);
        class_3222 lia = game.join("Lia");

        MinePagePayload mine = game.request(new RequestMinePayload(1), MinePagePayload.class);
        // Own listings come newest first: c at now, b at now − 1000, a at now − 2000. Hugo's
        // listing is left out.
        assertEquals(List.of(c, b, a), mine.entries().stream().map(Listing::id).toList());
        // The balance is the GTS balance, the limit is the default 3, and expiresAt is timestamp
        // plus EXPIRY.
        assertEquals(List.of(700, 3, now + EXPIRY), List.of(mine.balance(), mine.limit(), mine.entries().getFirst().expiresAt()));

        refused(new RetrievePayload(2, other), "Esse anúncio não é seu.");
        assertEquals("O Pokémon voltou para você.", act(new RetrievePayload(3, a)).message());
        // The retrieved Pokémon goes to the first free party slot, 4.
        assertEquals(first.getUuid(), party(lia).get(4).getUuid());
        assertNull(GtsStore.getStorage().findListing(a));
        // Retrieval leaves a delete audit for that listing.
        assertNotNull(collection("pokemon_audit").find(Filters.and(Filters.eq("listingUUID", a), Filters.eq("action", "delete"))).first());

        // A full party sends the Pokémon to the PC; with no PC room either, the listing stays.
        onServer(() -> party(lia).add(pokemon("bulbasaur", 1)));
        // With the party now full, the retrieved Pokémon goes to the PC.
        assertTrue(act(new RetrievePayload(4, b)).ok());
        assertEquals(second.getUuid(), Cobblemon.INSTANCE.getStorage().getPC(lia).iterator().next().getUuid());
        onServer(() -> Cobblemon.INSTANCE.getStorage().getPC(lia).resize(0, true));
        // With the PC resized to 0, retrieval is refused and the listing remains.
        refused(new RetrievePayload(5, c), "Sem espaço na equipe nem no PC para receber o Pokémon.");
        assertNotNull(GtsStore.getStorage().findListing(c));
    }

    @Test
    void withdrawPaysTheBalanceIntoImpactorAndKeepsItWhenTheDepositFails() throws Exception {
        // The balance is keyed by the UUID string and credited before Kai joins.
        String kai = id("Kai").toString();
        GtsStore.getStorage().addBalance(kai, 1234);
        class_3222 player = game.join("Kai");

        // Withdraw moves the whole 1234 into the account, 50,000 + 1234 = 51,234, and zeroes the
        // GTS balance.
        assertEquals("₽1.234 foram adicionados à sua conta!", act(new WithdrawPayload(1)).message());
        assertEquals(0, BigDecimal.valueOf(51_234).compareTo(money(player)));
        assertEquals(0, GtsStore.getStorage().getBalance(kai));
        refused(new WithdrawPayload(2), "Você não tem saldo para sacar.");

        GtsStore.getStorage().addBalance(kai, 500);
        EconomyService running = EconomyService.instance();
        // With no economy service registered, the deposit fails. The previous service is restored
        // in finally so later tests still have an economy.
        EconomyService.register(null);
        try {
            refused(new WithdrawPayload(3), "Não foi possível depositar agora. Seu saldo continua guardado.");
        } finally {
            EconomyService.register(running);
        }
        // The failed deposit leaves the 500 in the GTS balance and the account unchanged.
        assertEquals(500, GtsStore.getStorage().getBalance(kai));
        assertEquals(0, BigDecimal.valueOf(51_234).compareTo(money(player)));
    }

    @Test
    void recentSalesListBuysNewestFirstWithBuyerSellerAndDateSkippingUnreadableOnes() throws Exception {
        long now = System.currentTimeMillis();
        String first = seed("Hugo", 200, now, pokemon("ditto", 4));
        String second = seed("Nina", 300, now, pokemon("squirtle", 6));
        // A buy audit whose pokemon text "{" cannot be parsed must be skipped rather than fail the
        // page.
        GtsStore.getStorage().insertPokemonAudit(new Document("action", "buy").append("listingUUID", "broken").append("pokemon", "{"));
        game.join("Otto");
        assertTrue(act(new BuyPayload(1, first)).ok());
        assertTrue(act(new BuyPayload(2, second)).ok());

        RecentPagePayload recent = game.request(new RequestRecentPayload(3), RecentPagePayload.class);
        assertTrue(recent.ok());
        // Newest sale first, with the broken entry absent.
        assertEquals(List.of(second, first), recent.entries().stream().map(Listing::id).toList());
        Listing top = recent.entries().getFirst();
        assertEquals(List.of("Nina", "Otto", 300, "cobblemon:squirtle"), List.of(top.seller(), top.buyer(), top.price(), top.species()));
        // expiresAt carries the sale time, which falls between the start of the test and now.
        assertTrue(top.expiresAt() >= now && top.expiresAt() <= System.currentTimeMillis(), "sale date " + top.expiresAt());
    }
}
