/*
 * Wraps the MongoDB collections behind the market: Pokémon and item listings, their audit trails,
 * seller balances, transaction records and mod licenses. create() decides whether Mongo is used at
 * all, merging GtsConfig with Cobblemon's own Mongo settings. It then builds one instance that
 * owns a single MongoClient until close(). Reads return Listing records or raw Documents, newest
 * first. Removals and balance claims use single find-and-modify calls, so concurrent callers
 * cannot both take the same listing or money.
 */
package com.brivino.core;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brivino.Gts;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.bson.Document;

final class MongoStorage {
	private static final Gson gson = new Gson();

	/**
	 * Shared by every collection field below, so closing it ends them all.
	 */
	private final MongoClient client;
	private final MongoCollection<Document> listingsCollection;
	private final MongoCollection<Document> licensesCollection;
	private final MongoCollection<Document> balancesCollection;
	private final MongoCollection<Document> pokemonAuditCollection;
	private final MongoCollection<Document> transactionsCollection;
	private final MongoCollection<Document> itemListingsCollection;
	private final MongoCollection<Document> itemAuditCollection;
	private final String description;

	/**
	 * databaseName hosts every GTS collection, and licenseDatabaseName holds only ModLicenses. Any
	 * driver exception, including one for a bad connection string, propagates out of create().
	 */
	private MongoStorage(String connectionString, String databaseName, String licenseDatabaseName) {
		this.client = MongoClients.create(connectionString);
		MongoDatabase gtsDatabase = this.client.getDatabase(databaseName);
		this.listingsCollection = gtsDatabase.getCollection("listings");
		this.licensesCollection = this.client.getDatabase(licenseDatabaseName)
			.getCollection("ModLicenses");
		this.balancesCollection = gtsDatabase.getCollection("balances");
		this.pokemonAuditCollection = gtsDatabase.getCollection("pokemon_audit");
		// Keep GTS-owned documents in the configured CobbledGTS Mongo database; the license
		// database is reserved for shared ModLicenses documents.
		this.itemListingsCollection = gtsDatabase.getCollection("item_listings");
		this.itemAuditCollection = gtsDatabase.getCollection("item_audit");
		this.transactionsCollection = gtsDatabase.getCollection("GtsTransactions");
		this.description = "MongoDB database '" + databaseName + "' (CobbledGTS collections)";

		// Fails early if the server cannot be reached; the client is closed before the error goes on.
		try {
			this.listingsCollection.estimatedDocumentCount();
		} catch (RuntimeException e) {
			this.client.close();
			throw e;
		}
	}

	/**
	 * Returns null when the driver classes are absent or no connection string is found. The driver
	 * check runs before any Mongo type is used, so a missing driver never causes a linkage failure
	 * later in this method. Connection errors are not caught here.
	 */
	static MongoStorage create() {
		try {
			Class.forName("com.mongodb.client.MongoClients");
		} catch (ClassNotFoundException | LinkageError ignored) {
			// The Mongo driver is not installed.
			return null;
		}

		String connection = GtsConfig.getMongoConnectionString();
		String licenseDatabaseName = GtsConfig.getLicenseDatabaseName();
		JsonObject mainConfig = readMainConfig();

		// Fall back to Cobblemon's Mongo settings when the GTS config leaves them empty.
		if (connection.isBlank() && mainConfig != null) {
			connection = getStringOrEmpty(mainConfig, "mongoDBConnectionString");
		}
		if (licenseDatabaseName.isBlank() && mainConfig != null) {
			licenseDatabaseName = getStringOrEmpty(mainConfig, "mongoDBDatabaseName");
		}

		if (connection.isBlank()) {
			// No connection string means Mongo should stay off.
			return null;
		}

		// The GTS collections go in GtsConfig's GTS database. The resolved license database,
		// "cobblemon" when still blank, holds ModLicenses.
		return new MongoStorage(
			connection,
			GtsConfig.getGtsDatabaseName(),
			licenseDatabaseName.isBlank() ? "cobblemon" : licenseDatabaseName);
	}

	/**
	 * Treats a missing key or JSON null as empty. A non-string primitive comes back as its text,
	 * and an object or array value throws.
	 */
	private static String getStringOrEmpty(JsonObject object, String key) {
		return object != null && object.has(key) && !object.get(key).isJsonNull()
			? object.get(key).getAsString() : "";
	}

	/**
	 * Returns the Cobblemon config only when its storageFormat is "mongodb" in any letter case. A
	 * Cobblemon setup using another format therefore never supplies connection settings.
	 */
	private static JsonObject readMainConfig() {
		try {
			Path path = FabricLoader.getInstance().getConfigDir()
				.resolve("cobblemon").resolve("main.json");
			if (!Files.exists(path)) {
				return null;
			}

			JsonObject object = gson.fromJson(Files.readString(path, StandardCharsets.UTF_8),
				JsonObject.class);
			return object != null && "mongodb".equalsIgnoreCase(getStringOrEmpty(object, "storageFormat"))
				? object : null;
		} catch (Exception ignored) {
			// A broken Cobblemon config is not fatal.
			return null;
		}
	}

	/**
	 * A missing price or timestamp becomes 0, and missing string fields stay null. Any failure,
	 * such as a pokemon value that is not a JSON object, returns null.
	 */
	private static Listing parseListing(Document document) {
		try {
			Object rawPokemon = document.get("pokemon");
			// The pokemon field may be a sub-document or a JSON string.
			JsonObject pokemon = rawPokemon instanceof Document saved
				? JsonParser.parseString(saved.toJson()).getAsJsonObject()
				: JsonParser.parseString(String.valueOf(rawPokemon)).getAsJsonObject();
			Number price = document.get("price", Number.class);
			Number timestamp = document.get("timestamp", Number.class);
			return new Listing(
				document.getString("listingUUID"),
				document.getString("playerUUID"),
				document.getString("playerName"),
				timestamp == null ? 0L : timestamp.longValue(),
				price == null ? 0 : price.intValue(),
				pokemon);
		} catch (Exception e) {
			// Skip one broken listing instead of hiding the whole market.
			Gts.LOGGER.warn("skipping an unreadable Pokémon listing: {}", e.toString());
			return null;
		}
	}

	/**
	 * The cutoff is inclusive, so a listing stamped exactly at the cutoff is still returned.
	 * Results come newest first.
	 */
	List<Listing> findListingsSince(long cutoff) {
		List<Listing> listings = new ArrayList<>();
		for (Document document : this.listingsCollection.find(Filters.gte("timestamp", cutoff))
			.sort(Sorts.descending("timestamp"))) {
			// Unreadable listings come back as null and are dropped here, so one bad document does
			// not fail the whole query.
			Listing listing = parseListing(document);
			if (listing != null) {
				listings.add(listing);
			}
		}
		return listings;
	}

	List<Listing> findListingsByPlayer(String playerId) {
		List<Listing> listings = new ArrayList<>();
		for (Document document : this.listingsCollection.find(Filters.eq("playerUUID", playerId))
			.sort(Sorts.descending("timestamp"))) {
			Listing listing = parseListing(document);
			if (listing != null) {
				listings.add(listing);
			}
		}
		return listings;
	}

	/**
	 * Orders by _id descending, which follows insertion time for driver-generated ObjectIds. limit
	 * caps how many documents come back.
	 */
	List<Document> findRecentPokemonBuys(int limit) {
		List<Document> purchases = new ArrayList<>();
		for (Document purchase : this.pokemonAuditCollection.find(Filters.eq("action", "buy"))
			.sort(Sorts.descending("_id")).limit(limit)) {
			purchases.add(purchase);
		}
		return purchases;
	}

	/**
	 * Returns the first buy audit recorded for that listing, or null if it was never bought.
	 */
	Document findPokemonBuy(String listingId) {
		return this.pokemonAuditCollection.find(Filters.and(
			Filters.eq("listingUUID", listingId), Filters.eq("action", "buy"))).first();
	}

	/**
	 * The long count is narrowed to int.
	 */
	int countListingsByPlayer(String playerId) {
		return (int) this.listingsCollection.countDocuments(Filters.eq("playerUUID", playerId));
	}

	Document findListing(String listingId) {
		return this.listingsCollection.find(Filters.eq("listingUUID", listingId)).first();
	}

	/**
	 * Deletes and returns the listing only if its timestamp is at or after the given value. An
	 * older listing stays put and null comes back. Because find-and-delete is atomic, only one of
	 * two concurrent buyers receives the document.
	 */
	Document removeListingSince(String listingId, long timestamp) {
		return this.listingsCollection.findOneAndDelete(Filters.and(
			Filters.eq("listingUUID", listingId), Filters.gte("timestamp", timestamp)));
	}

	void insertListing(Document document) {
		this.listingsCollection.insertOne(document);
	}

	/**
	 * The seller's UUID must match as well, so a player can only remove their own listing. Null
	 * means that player has no such listing.
	 */
	Document removeListing(String listingId, String playerId) {
		return this.listingsCollection.findOneAndDelete(Filters.and(
			Filters.eq("listingUUID", listingId),
			Filters.eq("playerUUID", playerId)));
	}

	/**
	 * A player with no balance document reads as 0.
	 */
	int getBalance(String player) {
		Document data = this.balancesCollection.find(Filters.eq("playerUUID", player)).first();
		Number balance = data == null ? null : data.get("balance", Number.class);
		return balance == null ? 0 : balance.intValue();
	}

	/**
	 * Atomically zeroes a positive balance and returns what it held. A balance of 500 returns 500
	 * and leaves 0, and a repeat call returns 0. Zero or negative balances match nothing and stay
	 * unchanged.
	 */
	int takeBalance(String player) {
		Document data = this.balancesCollection.findOneAndUpdate(Filters.and(
			Filters.eq("playerUUID", player), Filters.gt("balance", 0)),
			Updates.set("balance", 0), new FindOneAndUpdateOptions()
				.returnDocument(ReturnDocument.BEFORE));
		Number balance = data == null ? null : data.get("balance", Number.class);
		return balance == null ? 0 : balance.intValue();
	}

	/**
	 * With upsert, a player without a document gets one holding playerUUID and a balance equal to
	 * amount, for example 300. inc simply adds, so a negative amount lowers the balance.
	 */
	void addBalance(String player, int amount) {
		this.balancesCollection.updateOne(Filters.eq("playerUUID", player),
			Updates.inc("balance", amount), new UpdateOptions().upsert(true));
	}

	void insertPokemonAudit(Document audit) {
		this.pokemonAuditCollection.insertOne(audit);
	}

	/**
	 * Uses the same inclusive cutoff and ordering as findListingsSince but returns raw Documents
	 * unparsed, so malformed item listings are not filtered out here.
	 */
	List<Document> findItemListingsSince(long cutoff) {
		List<Document> listings = new ArrayList<>();
		this.itemListingsCollection.find(Filters.gte("timestamp", cutoff))
			.sort(Sorts.descending("timestamp")).forEach(listings::add);
		return listings;
	}

	List<Document> findItemListingsByPlayer(String playerId) {
		List<Document> listings = new ArrayList<>();
		this.itemListingsCollection.find(Filters.eq("playerUUID", playerId))
			.sort(Sorts.descending("timestamp")).forEach(listings::add);
		return listings;
	}

	int countItemListingsByPlayer(String playerId) {
		return (int) this.itemListingsCollection.countDocuments(Filters.eq("playerUUID", playerId));
	}

	Document findItemListing(String listingId) {
		return this.itemListingsCollection.find(Filters.eq("listingUUID", listingId)).first();
	}

	/**
	 * Follows the same atomic timestamp rule as removeListingSince, applied to the item
	 * collection.
	 */
	Document removeItemListingSince(String listingId, long timestamp) {
		return this.itemListingsCollection.findOneAndDelete(Filters.and(
			Filters.eq("listingUUID", listingId), Filters.gte("timestamp", timestamp)));
	}

	/**
	 * Like removeListing, succeeds only for the listing's own seller and returns null otherwise.
	 */
	Document removeItemListing(String listingId, String playerId) {
		return this.itemListingsCollection.findOneAndDelete(Filters.and(
			Filters.eq("listingUUID", listingId),
			Filters.eq("playerUUID", playerId)));
	}

	void insertItemListing(Document document) {
		this.itemListingsCollection.insertOne(document);
	}

	void insertItemAudit(Document document) {
		this.itemAuditCollection.insertOne(document);
	}

	/**
	 * Item purchases are logged with action "purchase", unlike the "buy" action queried for
	 * Pokémon.
	 */
	List<Document> findRecentItemPurchases(int limit) {
		List<Document> purchases = new ArrayList<>();
		this.itemAuditCollection.find(Filters.eq("action", "purchase"))
			.sort(Sorts.descending("_id")).limit(limit).forEach(purchases::add);
		return purchases;
	}

	void insertTransaction(Document document) {
		this.transactionsCollection.insertOne(document);
	}

	/**
	 * Matches by _id, so id must be the value stored when the transaction was inserted. updatedAt
	 * is set to the current server time.
	 */
	void updateTransactionState(Object id, String state) {
		this.transactionsCollection.updateOne(Filters.eq("_id", id), Updates.combine(
			Updates.set("state", state),
			Updates.set("updatedAt", new Date())));
	}

	/**
	 * The license is looked up by exact _id. A missing active field counts as active, and a
	 * non-boolean active value makes getBoolean throw.
	 */
	boolean hasActiveLicense(String id, String modId) {
		Document license = this.licensesCollection.find(Filters.eq("_id", id)).first();
		if (license == null || !license.getBoolean("active", true)) {
			return false;
		}
		// Empty means the license covers every protected mod.
		if (license.get("mods") instanceof List<?> mods && !mods.isEmpty()
			&& !mods.contains(modId)) {
			return false;
		}
		// No expiry date means this license does not run out.
		// Expired licenses need a Date. Other values are ignored.
		return !(license.get("expiresAt") instanceof Date expiresAt)
			|| expiresAt.after(new Date());
	}

	String getDescription() {
		return this.description;
	}

	/**
	 * Every collection field uses this client, so after closing, any further call on this instance
	 * fails.
	 */
	void close() {
		this.client.close();
	}

	/**
	 * One parsed Pokémon listing. pokemon always holds the stored Pokémon as a JSON object,
	 * whichever form it was saved in, and price and timestamp are 0 when the document lacked them.
	 */
	record Listing(
		String id,
		String sellerUuid,
		String sellerName,
		long timestamp,
		int price,
		JsonObject pokemon
	) { }

}
