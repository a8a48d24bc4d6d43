/*
 * Starts the server side of GTS and holds what its handlers share: the Mongo storage, the executor
 * the database work runs on, the players with a state-changing request in flight, and the lock
 * that keeps the party, PC and inventory moves of GTS tasks from interleaving. It also rebuilds
 * escrowed Pokémon for their owners and turns Cobblemon's Pokémon JSON into the Listing records
 * the screens draw.
 */
package com.brivino.core;

import com.brivino.Gts;
import com.brivino.ServerKeyGuard;
import com.brivino.market.MarketPackets.Listing;
import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.PokemonStoreManager;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class GtsStore {
	/** Cobblemon's stat keys, in the order Listing carries IVs and EVs. */
	private static final String[] STATS = {"hp", "attack", "defence", "special_attack", "special_defence", "speed"};

	/** Daemon threads, so queued database work never keeps the server from stopping. */
	static final ExecutorService executor = Executors.newFixedThreadPool(2, task -> {
		Thread thread = new Thread(task, "gts-worker");
		thread.setDaemon(true);
		return thread;
	});
	/** Players with a sell, buy, retrieve or withdraw still running. */
	static final Set<UUID> inFlight = ConcurrentHashMap.newKeySet();
	/** Held by a GTS task from its first move on the server thread until it calls release(). */
	private static final ReentrantLock moves = new ReentrantLock();
	private static volatile MongoStorage storage;

	private GtsStore() { }

	public static void init() {
		GtsConfig.load();
		SellingRules.reload();
		try {
			storage = MongoStorage.create();
			if (storage == null) Gts.LOGGER.warn("no MongoDB connection is configured: the GTS is unavailable");
			else Gts.LOGGER.info("GTS storage: {}", storage.getDescription());
		} catch (Exception e) {
			Gts.LOGGER.error("could not connect to MongoDB, the GTS is unavailable: {}", e.toString());
		}
		ServerKeyGuard.start(sha -> getStorage().hasActiveLicense(sha, Gts.MOD_ID));
		GtsNetworkHandler.registerHandlers();
		PokemonMarketHandler.registerHandlers();
		ItemMarketHandler.registerHandlers();
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			if (storage != null) storage.close();
		});
	}

	/** Throws when there is no storage, which the handlers answer with "Indisponível no momento.". */
	static MongoStorage getStorage() {
		MongoStorage current = storage;
		if (current == null) throw new IllegalStateException("the GTS storage is not connected");
		return current;
	}

	/**
	 * Runs the task on the server thread and waits for its result; on the server thread itself it
	 * runs at once. The calling task keeps the moves lock until it calls release().
	 */
	static <T> T callOnServerThread(MinecraftServer server, Supplier<T> task) {
		if (server.method_18854()) return task.get();
		if (!moves.isHeldByCurrentThread()) moves.lock();
		return CompletableFuture.supplyAsync(task, server).join();
	}

	static void release() {
		if (moves.isHeldByCurrentThread()) moves.unlock();
	}

	/** A free party slot, else a free PC slot. */
	static boolean hasRoom(class_3222 player) {
		PokemonStoreManager stores = Cobblemon.INSTANCE.getStorage();
		return stores.getParty(player).getFirstAvailablePosition() != null
			|| stores.getPC(player).getFirstAvailablePosition() != null;
	}

	/** Rebuilds the Pokémon into the party, else the PC; false with the reason in err[0]. */
	static boolean giveBackPokemon(class_3222 player, String json, String[] err) {
		Pokemon pokemon;
		try {
			pokemon = Pokemon.Companion.loadFromJSON(player.method_56673(), JsonParser.parseString(json).getAsJsonObject());
		} catch (Exception e) {
			Gts.LOGGER.warn("unreadable escrowed Pokémon: {}", e.toString());
			err[0] = "Não foi possível ler esse Pokémon.";
			return false;
		}
		PokemonStoreManager stores = Cobblemon.INSTANCE.getStorage();
		if (stores.getParty(player).add(pokemon) || stores.getPC(player).add(pokemon)) return true;
		err[0] = "Sem espaço na equipe nem no PC para receber o Pokémon.";
		return false;
	}

	/** The listing of a Pokémon saved by Cobblemon, or null when the JSON names no species. */
	static Listing buildListing(String id, String seller, int price, long expiresAt, JsonObject json) {
		String species = text(json, "Species");
		if (species.isEmpty()) return null;
		JsonObject ivs = object(json, "IVs");
		if (ivs.has("Base") && ivs.get("Base").isJsonObject()) ivs = ivs.getAsJsonObject("Base");
		JsonObject evs = object(json, "EVs");
		List<Integer> ivList = new ArrayList<>(6);
		List<Integer> evList = new ArrayList<>(6);
		for (String stat : STATS) {
			ivList.add(number(ivs, stat));
			evList.add(number(evs, stat));
		}
		List<String> moves = new ArrayList<>();
		if (json.has("MoveSet") && json.get("MoveSet").isJsonArray()) {
			for (JsonElement move : json.getAsJsonArray("MoveSet")) {
				if (move.isJsonObject()) moves.add(text(move.getAsJsonObject(), "MoveName"));
			}
		}
		String nature = text(json, "MintedNature").isEmpty() ? text(json, "Nature") : text(json, "MintedNature");
		String heldItem = json.get("HeldItem") instanceof JsonObject held ? text(held, "id") : text(json, "HeldItem");
		boolean alpha = json.has("ForcedAspects") && json.get("ForcedAspects").isJsonArray()
			&& json.getAsJsonArray("ForcedAspects").contains(new JsonPrimitive("alpha"));
		JsonObject data = object(json, "PersistentData");
		boolean neutered = data.get("neutered") instanceof JsonPrimitive flag && flag.isBoolean() && flag.getAsBoolean();
		return new Listing(id, seller, price, expiresAt, species, text(json, "FormId"),
			json.get("Shiny") instanceof JsonPrimitive shiny && shiny.isBoolean() && shiny.getAsBoolean(),
			alpha, neutered, number(json, "Level"), text(json, "Gender"), path(nature),
			text(object(json, "Ability"), "AbilityName"), ivList,
			heldItem.equals("minecraft:air") ? "" : heldItem, text(json, "CaughtBall"), moves, evList,
			json.get("ScaleModifier") instanceof JsonPrimitive scale && scale.isNumber() ? scale.getAsFloat() : 1f,
			path(text(json, "TeraType")), "");
	}

	private static String text(JsonObject json, String key) {
		return json.get(key) instanceof JsonPrimitive value ? value.getAsString() : "";
	}

	private static int number(JsonObject json, String key) {
		return json.get(key) instanceof JsonPrimitive value && value.isNumber() ? value.getAsInt() : 0;
	}

	private static JsonObject object(JsonObject json, String key) {
		return json.get(key) instanceof JsonObject value ? value : new JsonObject();
	}

	/** "cobblemon:adamant" becomes "adamant". */
	private static String path(String id) {
		return id.substring(id.indexOf(':') + 1);
	}
}
