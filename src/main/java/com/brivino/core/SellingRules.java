/*
 * Enforces the market's selling rules: which Pokémon and items may be listed, minimum prices, the
 * sale tax and how many listings a player may hold. reload() reads four JSON files from
 * config/pebbles-cobbledgts into static fields. The checks are synchronized on the same class, so
 * a check never sees a half-finished reload. A missing or unreadable file counts as an empty
 * object, which empties the block lists but keeps minimumPrice and saleTax at their prior values.
 * Listing limits come from LuckPerms permissions, looked up by reflection so this class loads
 * without that mod.
 */
package com.brivino.core;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brivino.Gts;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;

final class SellingRules {
	// Loaded from blacklist.json by reload().
	private static List<String> BLOCKED_SPECIES = List.of();
	private static List<String> BLOCKED_FORMS = List.of();
	private static List<String> BLOCKED_ABILITIES = List.of();
	private static List<String> BLOCKED_DATA_KEYS = List.of();
	private static int MINIMUM_PRICE = 100;
	/**
	 * -1 marks the tax as unset, and getTax() then uses GtsConfig's default.
	 */
	private static double SALE_TAX = -1.0D;
	/**
	 * Indexed by perfect IV count 1..6. Slot 0 is never written or read.
	 */
	private static final int[] MAX_IV_PRICES = new int[7];
	private static int LEGENDARY_PRICE;
	private static int ULTRA_BEAST_PRICE;
	// Item blacklist. Entries match Minecraft item ids; a leading or trailing "*" is a wildcard.
	private static List<String> BLOCKED_ITEMS = List.of();
	private static int MINIMUM_ITEM_PRICE = 100;

	private SellingRules() { }

	static Path getRulesFolder() {
		return FabricLoader.getInstance().getConfigDir().resolve("pebbles-cobbledgts");
	}

	static synchronized void reload() {
		JsonObject blacklist = readJsonFile("blacklist.json");
		BLOCKED_SPECIES = readStringList(blacklist, "species");
		BLOCKED_FORMS = readStringList(blacklist, "forms");
		BLOCKED_ABILITIES = readStringList(blacklist, "abilities");
		BLOCKED_DATA_KEYS = readStringList(blacklist, "booleanPersistentData");

		JsonObject config = readJsonFile("config.json");
		// Without the key the previous minimum stays, so a reload that drops it keeps the old
		// value rather than going back to 100. A non-numeric value throws out of reload(), and any
		// fields already assigned stay updated.
		if (config.has("minimumPrice")) {
			MINIMUM_PRICE = Math.max(1, config.get("minimumPrice").getAsInt());
		}
		// minimumPriceItem takes precedence; otherwise items share the Pokémon minimum.
		MINIMUM_ITEM_PRICE = config.has("minimumPriceItem")
			? Math.max(1, config.get("minimumPriceItem").getAsInt())
			: MINIMUM_PRICE;

		JsonObject itemBlacklist = readJsonFile("item_blacklist.json");
		BLOCKED_ITEMS = readStringList(itemBlacklist, "items");

		JsonObject listingConfig = readJsonFile("pokemon_listing_config.json");
		if (listingConfig.has("saleTax")) {
			// Like minimumPrice, an absent saleTax keeps the previous value. A negative value
			// defers to GtsConfig through getTax().
			SALE_TAX = listingConfig.get("saleTax").getAsDouble();
		}
		JsonObject prices = listingConfig.has("minPrices") && listingConfig.get("minPrices").isJsonObject()
			? listingConfig.getAsJsonObject("minPrices") : new JsonObject();
		// Reads keys max1Iv to max6Iv. Any absent key resets its floor to 0, which getMinimumPrice
		// then lifts to the global minimum.
		for (int iv = 1; iv <= 6; iv++) {
			MAX_IV_PRICES[iv] = prices.has("max" + iv + "Iv") ? prices.get("max" + iv + "Iv").getAsInt() : 0;
		}
		LEGENDARY_PRICE = prices.has("legendary") ? prices.get("legendary").getAsInt() : 0;
		ULTRA_BEAST_PRICE = prices.has("ultraBeast") ? prices.get("ultraBeast").getAsInt() : 0;

		Gts.LOGGER.info("Selling rules loaded from {}: {} blocked species, minimum {}, tax {}",
			getRulesFolder().getFileName(), BLOCKED_SPECIES.size(), MINIMUM_PRICE, getTax());
	}

	private static JsonObject readJsonFile(String name) {
		try {
			Path path = getRulesFolder().resolve(name);
			// A missing file, a non-object JSON root and any read error all yield an empty object,
			// so callers never handle null.
			if (!Files.exists(path)) return new JsonObject();
			JsonElement parsed = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
			return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
		} catch (Exception e) {
			Gts.LOGGER.warn("could not read {}: {}", name, e.toString());
			return new JsonObject();
		}
	}

	private static List<String> readStringList(JsonObject root, String key) {
		List<String> values = new ArrayList<>();
		if (root.has(key) && root.get(key).isJsonArray()) {
			for (JsonElement element : root.getAsJsonArray(key)) {
				// Nested arrays and objects are skipped. Numbers and booleans are kept in their
				// string form.
				if (element.isJsonPrimitive()) values.add(element.getAsString());
			}
		}
		return values;
	}

	static synchronized double getTax() {
		// A saleTax of 0.05 gives 0.05 and 1.2 gives 0.9. The initial -1 defers to
		// GtsConfig.getDefaultTax().
		return SALE_TAX >= 0.0D ? Math.min(0.9D, SALE_TAX) : GtsConfig.getDefaultTax();
	}

	private static boolean containsIgnoreCase(List<String> values, String value) {
		if (value == null) return false;
		for (String entry : values) {
			if (entry.equalsIgnoreCase(value)) return true;
		}
		return false;
	}

	/**
	 * Checks run in the order species, ability, form, then persistent-data flags, and the first
	 * hit returns its message. An empty string means the Pokémon may be listed. Species matches
	 * either the species name or the resource path, both case-insensitively.
	 */
	static synchronized String getBlockReason(Pokemon pokemon) {
		String name = pokemon.getSpecies().getName();
		String resource = pokemon.getSpecies().getResourceIdentifier().method_12832();
		if (containsIgnoreCase(BLOCKED_SPECIES, name) || containsIgnoreCase(BLOCKED_SPECIES, resource)) {
			return "Esse Pokémon está bloqueado!";
		}
		if (containsIgnoreCase(BLOCKED_ABILITIES, pokemon.getAbility().getName())) {
			return "A habilidade desse Pokémon está bloqueada!";
		}
		if (containsIgnoreCase(BLOCKED_FORMS, pokemon.getForm().getName())) {
			return "A forma desse Pokémon está bloqueada!";
		}
		for (String key : BLOCKED_DATA_KEYS) {
			// A key blocks only when both persistent-data calls return true for it.
			if (pokemon.getPersistentData().method_10545(key)
				&& pokemon.getPersistentData().method_10577(key)) {
				return "Esse Pokémon possui dados persistentes bloqueados!";
			}
		}
		return "";
	}

	/**
	 * The floor comes from one category only: ultra beast first, then legendary, then perfect-IV
	 * count. The result is never below the global minimum. With a minimum of 100 and max6Iv of
	 * 5000, a non-legendary with 6 perfect IVs needs 5000, while a count of 0 or above 6 needs
	 * 100.
	 */
	static synchronized int getMinimumPrice(Pokemon pokemon, int perfectIvs) {
		int floor = 0;
		if (pokemon.isUltraBeast()) {
			floor = ULTRA_BEAST_PRICE;
		} else if (pokemon.isLegendary()) {
			floor = LEGENDARY_PRICE;
		} else if (perfectIvs >= 1 && perfectIvs <= 6) {
			floor = MAX_IV_PRICES[perfectIvs];
		}
		return Math.max(MINIMUM_PRICE, floor);
	}

	static synchronized int getGlobalMinimumPrice() {
		return MINIMUM_PRICE;
	}

	static synchronized int getMinimumItemPrice() {
		return MINIMUM_ITEM_PRICE;
	}

	/**
	 * Exact ids match case-insensitively. "minecraft:*" blocks every id starting with
	 * "minecraft:", "*_spawn_egg" blocks every id ending in that text, and a lone "*" blocks
	 * everything. A "*" in the middle of an entry acts as no wildcard and only matches literally.
	 */
	static synchronized boolean isItemBlocked(String itemId) {
		for (String blocked : BLOCKED_ITEMS) {
			if (blocked.equalsIgnoreCase(itemId)) return true;
			if (blocked.endsWith("*")
				&& itemId.toLowerCase(Locale.ROOT)
					.startsWith(blocked.substring(0, blocked.length() - 1).toLowerCase(Locale.ROOT))) {
				return true;
			}
			if (blocked.startsWith("*")
				&& itemId.toLowerCase(Locale.ROOT)
					.endsWith(blocked.substring(1).toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	static int getPokemonListingLimit(class_3222 player) {
		// Defaults to 3 listings and checks grants from 50 down.
		return resolveListingLimit(player, "pebbles.cobbledgts.pokemonlisting.", 3, 50);
	}

	static int getItemListingLimit(class_3222 player) {
		// Defaults to 5 listings and checks grants from 100 down.
		return resolveListingLimit(player, "pebbles.cobbledgts.itemlisting.", 5, 100);
	}

	/**
	 * Walks the LuckPerms API by reflection, asking for prefix plus a number. A player holding
	 * pokemonlisting.10 and pokemonlisting.20 gets 20. One call may make up to maxLimit permission
	 * checks. An unknown user, no grant or any failure returns defaultLimit, and only failures
	 * other than a missing LuckPerms are logged.
	 */
	private static int resolveListingLimit(class_3222 player, String prefix, int defaultLimit, int maxLimit) {
		try {
			Class<?> providerClass = Class.forName("net.luckperms.api.LuckPermsProvider");
			Object luckPerms = providerClass.getMethod("get").invoke(null);
			Object userManager = Class.forName("net.luckperms.api.LuckPerms")
				.getMethod("getUserManager").invoke(luckPerms);
			Object user = Class.forName("net.luckperms.api.model.user.UserManager")
				.getMethod("getUser", UUID.class).invoke(userManager, player.method_5667());
			if (user == null) return defaultLimit;
			Object cachedData = Class.forName("net.luckperms.api.model.user.User")
				.getMethod("getCachedData").invoke(user);
			Object permissionData = Class.forName("net.luckperms.api.cacheddata.CachedDataManager")
				.getMethod("getPermissionData").invoke(cachedData);
			Method check = Class.forName("net.luckperms.api.cacheddata.CachedPermissionData")
				.getMethod("checkPermission", String.class);
			// The largest granted slot permission wins.
			for (int amount = maxLimit; amount >= 1; amount--) {
				Object tristate = check.invoke(permissionData, prefix + amount);
				if ((Boolean) Class.forName("net.luckperms.api.util.Tristate")
					.getMethod("asBoolean").invoke(tristate)) {
					return amount;
				}
			}
		} catch (ClassNotFoundException ignored) {
			// LuckPerms is an optional provider; the defaults preserve operation without it.
		} catch (Throwable throwable) {
			Gts.LOGGER.warn("listing limit lookup failed: {}", throwable.toString());
		}
		return defaultLimit;
	}

	static String toLowerCaseRoot(String value) {
		return value.toLowerCase(Locale.ROOT);
	}
}
