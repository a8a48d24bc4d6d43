/*
 * Holds the GTS settings read from config/gts/config.json and exposes them through synchronized
 * getters. The getters replace null, blank or out-of-range values with fallbacks. load() swaps in
 * the parsed ConfigData and writes it back to disk. Until load() has run, the getters see the
 * field defaults.
 */
package com.brivino.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.brivino.Gts;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class GtsConfig {
	private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Replaced as a whole by load(). It starts with the field defaults, so the getters work before
	 * any load.
	 */
	private static ConfigData data = new ConfigData();

	private GtsConfig() { }

	public static Path getConfigFolder() {
		return FabricLoader.getInstance().getConfigDir().resolve("gts");
	}

	public static void load() {
		Path path = getConfigFolder().resolve("config.json");
		try {
			if (Files.exists(path)) {
				ConfigData loaded = gson.fromJson(Files.readString(path), ConfigData.class);
				// An empty file parses to null and leaves the current data in place.
				if (loaded != null) data = loaded;
			}
		} catch (Exception e) {
			// On a read or parse error the method returns before the write step. The unreadable
			// file stays on disk untouched while the defaults stay in use.
			Gts.LOGGER.warn("config.json unreadable, using defaults: {}", e.toString());
			return;
		}
		// ConfigData has defaults, so a missing file or edit is simply normalized back to disk.
		try {
			Files.createDirectories(getConfigFolder());
			Files.writeString(path, gson.toJson(data));
		} catch (IOException e) {
			Gts.LOGGER.warn("could not write config.json: {}", e.toString());
		}
	}

	public static synchronized String getMongoConnectionString() {
		return data.mongoConnectionString == null ? "" : data.mongoConnectionString;
	}

	public static synchronized String getGtsDatabaseName() {
		// A null or blank name falls back to the same default the field carries.
		return data.gtsDatabaseName == null || data.gtsDatabaseName.isBlank()
			? "pebbles-cobbledgts" : data.gtsDatabaseName;
	}

	public static synchronized String getLicenseDatabaseName() {
		return data.licenseDatabaseName == null ? "" : data.licenseDatabaseName;
	}

	public static synchronized double getDefaultTax() {
		// Clamped to 0..0.9: 1.5 gives 0.9 and -0.2 gives 0.0.
		return Math.max(0.0D, Math.min(0.9D, data.defaultTax));
	}

	public static synchronized long getListingExpiryMillis() {
		// Converts minutes to milliseconds with a floor of one minute. The default 2880 gives
		// 172,800,000 ms, and 0 or a negative value gives 60,000.
		return Math.max(1, data.listingExpiryMinutes) * 60_000L;
	}

	// The serialized names are the keys written to config.json.
	private static final class ConfigData {
		@SerializedName("a")
		String mongoConnectionString = "";
		@SerializedName("b")
		String gtsDatabaseName = "pebbles-cobbledgts";
		@SerializedName("c")
		String licenseDatabaseName = "";
		@SerializedName("d")
		int listingExpiryMinutes = 48 * 60;
		@SerializedName("e")
		double defaultTax = 0.03D;
	}
}
