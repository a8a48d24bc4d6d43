/*
 * Tests the selling rules that come from JSON files in the rules folder: the blacklist, the price
 * floors and sale tax, the permission-based listing limit, and the Discord webhook post. Each test
 * rewrites the rule files through rules(), which lays its files over defaults and reloads them.
 * The @BeforeEach method restores the defaults, so no test inherits another's rules. The tests
 * drive the server with game requests and act(), then check the party page, the refusal messages
 * and the state kept in GtsStore.
 */
package com.brivino.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivino.market.MarketPackets.BuyPayload;
import com.brivino.market.MarketPackets.MinePagePayload;
import com.brivino.market.MarketPackets.PartyEntry;
import com.brivino.market.MarketPackets.PartyPagePayload;
import com.brivino.market.MarketPackets.RequestMinePayload;
import com.brivino.market.MarketPackets.RequestPartyPayload;
import com.brivino.market.MarketPackets.SellPayload;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.luckperms.api.LuckPermsStandIn;
import net.minecraft.class_3222;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Rules 17 to 19: the rule files, the LuckPerms listing limit and the Discord webhook. */
class SellingRulesTest extends MarketTestBase {
    /** Writes the rule files, the given ones over neutral defaults, and reloads the rules. */
    private static void rules(Map<String, String> files) throws Exception {
        // A default is written for each of the four files, so a file left by an earlier test never
        // survives. The HashMap copy is needed because Map.of is immutable, and putAll replaces a
        // default that has the same file name.
        Map<String, String> all = new HashMap<>(Map.of("blacklist.json", "{}", "config.json", "{\"minimumPrice\": 100}",
                "pokemon_listing_config.json", "{\"saleTax\": -1}", "discord.json", "{}"));
        all.putAll(files);
        // Creates the folder on first use and does nothing when it already exists.
        Files.createDirectories(SellingRules.getRulesFolder());
        for (Map.Entry<String, String> file : all.entrySet()) {
            Files.writeString(SellingRules.getRulesFolder().resolve(file.getKey()), file.getValue());
        }
        // Reload runs only after every file is written, so it reads one consistent set.
        SellingRules.reload();
    }

    @BeforeEach
    void neutralRules() throws Exception {
        // An empty map writes only the defaults.
        rules(Map.of());
    }

    private static PartyPagePayload partyPage() throws InterruptedException {
        // The party page carries, for each slot, the blocked reason and floor price, plus the sale
        // tax, the limit and the used count read in the tests below.
        return game.request(new RequestPartyPayload(1), PartyPagePayload.class);
    }

    @Test
    void blacklistBlocksSpeciesAbilitiesFormsAndSetPersistentDataFlags() throws Exception {
        rules(Map.of("blacklist.json", """
                {"species": ["PIKACHU"], "forms": ["alola"], "abilities": ["Swift_Swim"], "booleanPersistentData": ["neutered"]}"""));
        class_3222 rui = game.join("Rui");
        Pokemon flagged = pokemon("ditto", 5);
        flagged.getPersistentData().method_10556("neutered", true);
        Pokemon unflagged = pokemon("charmander", 5);
        // Same key, but false. The last expected entry is empty, so a false flag does not block,
        // while the flagged ditto added just before it gets the persistent-data reason.
        unflagged.getPersistentData().method_10556("neutered", false);
        onServer(() -> {
            party(rui).add(flagged);
            party(rui).add(unflagged);
        });

        // Slot 2, the neutered Alolan Vulpix, gets the form reason: forms are checked before data.
        assertEquals(List.of("Esse Pokémon está bloqueado!", "", "A forma desse Pokémon está bloqueada!",
                        "A habilidade desse Pokémon está bloqueada!", "Esse Pokémon possui dados persistentes bloqueados!", ""),
                partyPage().mons().stream().map(PartyEntry::blocked).toList());
        // Slot 0 is the species-blocked one, so the sale is refused with that reason.
        refused(new SellPayload(2, 0, 5000), "Esse Pokémon está bloqueado!");
        // The refusal changes nothing: slot 0 keeps its Pokémon and no listing is stored.
        assertNotNull(party(rui).get(0));
        assertEquals(0, GtsStore.getStorage().countListingsByPlayer(id("Rui").toString()));
    }

    @Test
    void minimumPriceSaleTaxAndMinPricesSetTheFloorsAndTheSellersShare() throws Exception {
        rules(Map.of("config.json", "{\"minimumPrice\": 200}", "pokemon_listing_config.json", """
                {"saleTax": 0.1, "minPrices": {"max5Iv": 8000, "max6Iv": 20000, "legendary": 50000, "ultraBeast": 70000}}"""));
        class_3222 sol = game.join("Sol");
        Pokemon mewtwo = pokemon("mewtwo", 70);
        Pokemon nihilego = pokemon("nihilego", 55);
        // All six IVs at 31 make both 6-IV Pokémon. Their expected floors of 50 000 and 70 000,
        // not max6Iv's 20 000, show that the legendary and ultra beast floors win.
        for (Stats stat : Stats.values()) {
            mewtwo.getIvs().set(stat, 31);
            nihilego.getIvs().set(stat, 31);
        }
        onServer(() -> {
            party(sol).add(mewtwo);
            party(sol).add(nihilego);
        });

        // Pikachu has 5 perfect IVs; the 6-IV legendary and ultra beast take their category's floor.
        PartyPagePayload page = partyPage();
        assertEquals(0.1f, page.saleTax());
        // Slots without a category floor show the global minimum of 200.
        assertEquals(List.of(8000, 200, 200, 200, 50_000, 70_000), page.mons().stream().map(e -> e.entry().price()).toList());
        // Slot 0's own floor is 8000, yet 199 gets the global-minimum message, so the global
        // minimum is checked first.
        refused(new SellPayload(2, 0, 199), "O preço mínimo é ₽200.");
        // 7999 passes the global minimum and fails the slot's floor; the amount is printed with a
        // dot as the thousands separator.
        refused(new SellPayload(3, 0, 7999), "O valor está abaixo do mínimo para este Pokémon: ₽8.000.");
        // Exactly the floor is accepted, so the floor is inclusive.
        assertTrue(act(new SellPayload(4, 0, 8000)).ok());

        String listing = GtsStore.getStorage().findListingsByPlayer(id("Sol").toString()).getFirst().id();
        game.join("Tom");
        // A second player must join to buy the listing.
        assertTrue(act(new BuyPayload(5, listing)).ok());
        // The seller gets 8000 minus 10% tax (800), which is 7200.
        assertEquals(7200, GtsStore.getStorage().getBalance(id("Sol").toString()));
    }

    @Test
    void aLuckPermsGrantRaisesTheListingLimit() throws Exception {
        // Three listings are stored for the player before joining, so the count starts at 3.
        for (int i = 0; i < 3; i++) seed("Uma", 100, System.currentTimeMillis(), pokemon("ditto", 1));
        class_3222 uma = game.join("Uma");
        // The number ending the permission node sets the limit, here 5.
        LuckPermsStandIn.grant(uma.method_5667(), "pebbles.cobbledgts.pokemonlisting.5");

        PartyPagePayload page = partyPage();
        assertEquals(List.of(5, 3), List.of(page.limit(), page.used()));
        assertTrue(act(new SellPayload(2, 3, 500)).ok());
        MinePagePayload mine = game.request(new RequestMinePayload(3), MinePagePayload.class);
        // The own-listings page reports the same limit and now holds the fourth listing.
        assertEquals(List.of(5, 4), List.of(mine.limit(), mine.entries().size()));
    }

    @Test
    void theDiscordWebhookGetsTheListingMessageOnlyWhileEnabled() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/hook", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends 204 with no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/hook";
            rules(Map.of("discord.json", "{\"enable\": \"false\", \"webhookUrl\": \"" + url + "\"}"));
            game.join("Vic");
            assertTrue(act(new SellPayload(1, 3, 300)).ok());
            // Waits a full second; null means nothing was posted while disabled.
            assertNull(posts.poll(1, TimeUnit.SECONDS));

            // discord.json is read on every listing, without a reload.
            Path discord = SellingRules.getRulesFolder().resolve("discord.json");
            Files.writeString(discord, "{\"enable\": \"true\", \"webhookUrl\": \"" + url + "\"}");
            assertTrue(act(new SellPayload(2, 1, 400)).ok());
            // Waits up to five seconds, so a post sent off the calling thread is still caught.
            String body = posts.poll(5, TimeUnit.SECONDS);
            assertNotNull(body, "no webhook post arrived");
            assertEquals("[GTS] Vic colocou um Eevee Nv. 18 à venda por ₽400!",
                    JsonParser.parseString(body).getAsJsonObject().get("content").getAsString());
        } finally {
            // Stops in finally, so the port is freed even when an assertion fails.
            http.stop(0);
        }
    }
}
