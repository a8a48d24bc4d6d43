/*
 * Shared setup for the Pokémon market tests: for each subclass, one game and a separate
 * MongoClient on the mod's configured connection string, plus a reset before every test. The
 * helpers build Pokémon, write listings straight into GtsStore's storage, run changes on the
 * server thread, reach raw collections and send action payloads. Subclass tests seed data first,
 * then join players and act, then read the results back through the storage or collection().
 */
package com.brivino.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brivino.TestGame;
import com.brivino.market.MarketPackets.ActionResultPayload;
import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.JsonObject;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_3222;
import net.minecraft.class_8710;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/** The mod started once per test class behind the open gate, an empty database per test, and shared helpers. */
abstract class MarketTestBase {
    static TestGame game;
    private static MongoClient mongo;

    @BeforeAll
    static void startGame() throws Exception {
        game = TestGame.open(false, Map.of());
        // This client of its own is what collection() uses for direct reads and index changes.
        mongo = MongoClients.create(GtsConfig.getMongoConnectionString());
    }

    @AfterAll
    static void closeMongo() {
        // Only the client is closed here; the game is left open.
        mongo.close();
    }

    @BeforeEach
    void emptyDatabase() throws Exception {
        game.reset();
    }

    /** The UUID the host gives a player of that name. */
    static UUID id(String name) {
        // Gives seeded listings the same playerUUID the player has after joining under that name.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static Pokemon pokemon(String species, int level) {
        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(PokemonSpecies.INSTANCE.getByName(species));
        pokemon.setLevel(level);
        return pokemon;
    }

    /** Writes a listing straight into the storage, as a sell would; returns its id. */
    static String seed(String seller, int price, long timestamp, Pokemon pokemon) {
        String listingId = UUID.randomUUID().toString();
        GtsStore.getStorage().insertListing(new Document("listingUUID", listingId)
                .append("playerUUID", id(seller).toString()).append("playerName", seller)
                .append("timestamp", timestamp).append("price", price)
                .append("pokemon", pokemon.saveToJSON(game.host.server().method_30611(), new JsonObject()).toString()));
        return listingId;
    }

    static PlayerPartyStore party(class_3222 player) {
        return Cobblemon.INSTANCE.getStorage().getParty(player);
    }

    /** Runs a change to Cobblemon's stores on the server thread, where the mod reads them. */
    static void onServer(Runnable change) {
        // runAsync with the server as executor queues the change for the server thread, and join
        // blocks until it has run, so the next step of the test sees it.
        CompletableFuture.runAsync(change, game.host.server()).join();
    }

    static MongoCollection<Document> collection(String name) {
        return mongo.getDatabase("pebbles-cobbledgts").getCollection(name);
    }

    static ActionResultPayload act(class_8710 payload) throws InterruptedException {
        return game.request(payload, ActionResultPayload.class);
    }

    static void refused(class_8710 payload, String message) throws InterruptedException {
        ActionResultPayload result = act(payload);
        // Checking the message before ok makes a wrong refusal fail with the actual text shown.
        assertEquals(message, result.message());
        assertEquals(false, result.ok(), message);
    }
}
