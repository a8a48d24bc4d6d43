/*
 * Serves the GTS market screens: registerHandlers routes each client payload to a handler. A
 * handler reads the player's Cobblemon party on the thread that delivers the payload when it needs
 * a snapshot. It then does its MongoStorage work on GtsStore.executor and queues the reply with
 * server.execute. Read-only pages (party, my listings, details, recent sales) share the per-player
 * cooldown in lastRequestTimes. State-changing requests (sell, retrieve, withdraw) instead take a
 * slot in GtsStore.inFlight, so one player runs one of them at a time. Sell and retrieve move a
 * Pokémon between party and storage under a transaction document, undoing the move when a later
 * step fails.
 */
package com.brivino.core;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brivino.Gts;
import com.brivino.ServerKeyGuard;
import com.brivino.market.MarketPackets.ActionResultPayload;
import com.brivino.market.MarketPackets.DetailJsonPayload;
import com.brivino.market.MarketPackets.Listing;
import com.brivino.market.MarketPackets.MinePagePayload;
import com.brivino.market.MarketPackets.PartyEntry;
import com.brivino.market.MarketPackets.PartyPagePayload;
import com.brivino.market.MarketPackets.RecentPagePayload;
import com.brivino.market.MarketPackets.RequestDetailPayload;
import com.brivino.market.MarketPackets.RequestMinePayload;
import com.brivino.market.MarketPackets.RequestPartyPayload;
import com.brivino.market.MarketPackets.RequestRecentPayload;
import com.brivino.market.MarketPackets.RetrievePayload;
import com.brivino.market.MarketPackets.SellPayload;
import com.brivino.market.MarketPackets.WithdrawPayload;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.bson.Document;

/**
 * Receives GTS requests from the client and answers them.
 *
 * Database work runs on the GTS executor; party access and the replies run on the server thread.
 */
final class GtsNetworkHandler
{
    /**
     * Minimum gap between two rate-limited requests from the same player; at 300 ms, at most about
     * three page requests per second are answered.
     */
    private static final long COOLDOWN_MILLIS = 300;

    /**
     * Time of each player's last request, used for rate limiting.
     */
    private static final Map<UUID, Long> lastRequestTimes = new ConcurrentHashMap<>();

    private GtsNetworkHandler() {}

    /**
     * Must run once at startup so the seven payload types reach their handlers; each lambda passes
     * the sending player taken from the receive context.
     */
    static void registerHandlers()
    {
        ServerKeyGuard.registerReceiver(RequestPartyPayload.ID,
                (payload, context) -> handlePartyQuery(context.player(), payload));
        ServerKeyGuard.registerReceiver(SellPayload.ID,
                (payload, context) -> handleSell(context.player(), payload));
        ServerKeyGuard.registerReceiver(RequestMinePayload.ID,
                (payload, context) -> handleMyListings(context.player(), payload));
        ServerKeyGuard.registerReceiver(RetrievePayload.ID,
                (payload, context) -> handleRetrieve(context.player(), payload));
        ServerKeyGuard.registerReceiver(RequestDetailPayload.ID,
                (payload, context) -> handleDetails(context.player(), payload));
        ServerKeyGuard.registerReceiver(RequestRecentPayload.ID,
                (payload, context) -> handleRecentSales(context.player(), payload));
        ServerKeyGuard.registerReceiver(WithdrawPayload.ID,
                (payload, context) -> handleWithdraw(context.player(), payload));
    }

    // Ignores a request that comes within COOLDOWN_MILLIS of the player's previous one.

    static boolean isRateLimited(class_3222 player)
    {
        long now = System.currentTimeMillis();
        // put stores the new time even when the request is then ignored, so the gap counts from
        // the latest attempt. Requests at 1000, 1200 and 1400 ms: the first is accepted, the other
        // two are ignored, and one at 1750 ms passes again. A player's first request finds no
        // entry (null) and is always accepted.
        Long last = lastRequestTimes.put(player.method_5667(), now);
        return last != null && now - last < COOLDOWN_MILLIS;
    }

    static String formatPrice(long price)
    {
        // The pt-BR integer format groups thousands with dots, so 1500000 becomes ₽1.500.000.
        return "₽" + NumberFormat.getIntegerInstance(Locale.of("pt", "BR")).format(price);
    }

    /**
     * Callable from executor threads: the payload is built here but sent from the server thread
     * through server.execute, and only if method_14239 returns false at that moment.
     */
    static void sendResult(class_3222 player, int seq, boolean ok, String message)
    {
        MinecraftServer server = player.method_5682();
        ActionResultPayload result = new ActionResultPayload(seq, ok, message);
        server.execute(() -> {
            if (!player.method_14239())
                ServerPlayNetworking.send(player, result);
        });
    }

    // Sends the party, with each Pokémon's minimum price and block reason, for the Sell screen.

    private static void handlePartyQuery(class_3222 player, RequestPartyPayload request)
    {
        // A rate-limited request gets no reply at all, not a failure page.
        if (isRateLimited(player)) return;

        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);

        List<PartyEntry> entries = new ArrayList<>();
        // Scans the six party slots; empty slots and Pokémon that buildListing cannot read are
        // skipped, so entries may hold fewer than six items, each keeping its own slot number as
        // id.
        for (int slot = 0; slot < 6; slot++)
        {
            Pokemon pokemon = party.get(slot);
            if (pokemon == null) continue;

            JsonObject json = pokemon.saveToJSON(player.method_56673(), new JsonObject());
            // The slot number as id is the same value handleDetails kind 1 parses back with
            // Integer.parseInt.
            Listing sheet = GtsStore.buildListing(String.valueOf(slot), "", 0, 0, json);
            if (sheet == null) continue;

            // The minimum depends on the perfect IV count that buildListing derived from the JSON,
            // the same computation handleSell repeats when the player lists.
            int minimum = SellingRules.getMinimumPrice(pokemon, sheet.perfectIvs());
            String reason = SellingRules.getBlockReason(pokemon);
            // Copies every field of sheet but puts the minimum price in the price field and blanks
            // the seller and the last field, so each entry carries the Pokémon's floor price as
            // its listing price.
            Listing shown = new Listing(sheet.id(), "", minimum, 0, sheet.species(),
                    sheet.form(), sheet.shiny(), sheet.alpha(), sheet.neutered(), sheet.level(),
                    sheet.gender(), sheet.nature(), sheet.ability(), sheet.ivs(), sheet.heldItem(),
                    sheet.ball(), sheet.moves(), sheet.evs(), sheet.size(), sheet.tera(), "");
            entries.add(new PartyEntry(shown, reason));
        }

        // The limit is read before the hand-off; only the count of open listings needs the
        // database.
        int limit = SellingRules.getPokemonListingLimit(player);

        MinecraftServer server = player.method_5682();
        GtsStore.executor.execute(() -> {
            int current = 0;
            try
            {
                current = GtsStore.getStorage().countListingsByPlayer(player.method_5667().toString());
            }
            catch (Throwable error)
            {
                // If counting fails, current stays 0 and the page still goes out with ok true,
                // showing a count of zero instead of an error.
                Gts.LOGGER.warn("party count failed: {}", error.toString());
            }
            // getTax is narrowed to float for the payload.
            PartyPagePayload page = new PartyPagePayload(request.seq(), true, "",
                    (float) SellingRules.getTax(), limit, current, entries);
            server.execute(() -> {
                if (!player.method_14239())
                    ServerPlayNetworking.send(player, page);
            });
        });
    }

    // Listing the Pokémon

    private static void handleSell(class_3222 player, SellPayload sell)
    {
        // inFlight.add returns false when the id is already present, so a second sell, retrieve or
        // withdraw from the same player is dropped without a reply until the first one removes the
        // id.
        UUID playerId = player.method_5667();
        if (!GtsStore.inFlight.add(playerId)) return; // a request of this player is still running

        MinecraftServer server = player.method_5682();
        // handedOff decides who removes the in-flight entry: every early return leaves it false,
        // so the outer finally removes the id; once it is true, the executor task's own finally
        // does it.
        boolean handedOff = false;
        try
        {
            PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
            // A slot outside 0..5 is treated like an empty slot and gets the same message.
            Pokemon pokemon = sell.slot() >= 0 && sell.slot() < 6
                    ? party.get(sell.slot()) : null;
            if (pokemon == null)
            {
                sendResult(player, sell.seq(), false, "Esse slot está vazio.");
                return;
            }
            if (BattleRegistry.getBattleByParticipatingPlayer(player) != null)
            {
                sendResult(player, sell.seq(), false, "Você não pode anunciar durante uma batalha.");
                return;
            }

            // An empty block reason means the Pokémon may be sold; any other text is sent back to
            // the player as the refusal.
            String block = SellingRules.getBlockReason(pokemon);
            if (!block.isEmpty())
            {
                sendResult(player, sell.seq(), false, block);
                return;
            }

            JsonObject json = pokemon.saveToJSON(player.method_56673(), new JsonObject());
            Listing sheet = GtsStore.buildListing("", "", 0, 0, json);
            if (sheet == null)
            {
                sendResult(player, sell.seq(), false, "Não foi possível ler esse Pokémon.");
                return;
            }

            int minimum = SellingRules.getMinimumPrice(pokemon, sheet.perfectIvs());
            // The checks run in the order global minimum, per-Pokémon minimum, then ceiling. With
            // a global minimum of 100 and a Pokémon minimum of 5000, a price of 50 gets the global
            // message and 3000 gets the per-Pokémon one.
            if (sell.price() < SellingRules.getGlobalMinimumPrice())
            {
                sendResult(player, sell.seq(), false,
                        "O preço mínimo é " + formatPrice(SellingRules.getGlobalMinimumPrice()) + ".");
                return;
            }
            if (sell.price() < minimum)
            {
                sendResult(player, sell.seq(), false,
                        "O valor está abaixo do mínimo para este Pokémon: " + formatPrice(minimum) + ".");
                return;
            }
            // 2,000,000,000 stays below Integer.MAX_VALUE (2,147,483,647), and the price is
            // carried as an int here and in the documents.
            if (sell.price() > 2_000_000_000)
            {
                sendResult(player, sell.seq(), false, "Preço alto demais.");
                return;
            }

            // Everything the task needs is copied into locals here, including the JSON text, so
            // the executor reads no Pokémon object; the party is touched again only through
            // callOnServerThread in createListing.
            int listingLimit = SellingRules.getPokemonListingLimit(player);
            UUID pokemonId = pokemon.getUuid();
            String pokemonJson = json.toString();
            // Shown in the broadcast message
            String speciesName = pokemon.getSpecies().getName();
            int level = pokemon.getLevel();
            String sellerName = player.method_7334().getName();
            int slot = sell.slot();
            int price = sell.price();

            handedOff = true;
            GtsStore.executor.execute(() -> {
                boolean ok = false;
                String message;
                try
                {
                    message = createListing(server, player, slot, pokemonId, pokemonJson, price,
                            listingLimit, sellerName, speciesName, level);
                    // createListing returns an empty string on success, which is replaced here by
                    // the announcement; a thrown error becomes a generic message with ok false.
                    ok = message.isEmpty();
                    if (ok) message = "Você anunciou " + speciesName + " por " + formatPrice(price) + "!";
                }
                catch (Throwable error)
                {
                    Gts.LOGGER.warn("sell failed: {}", error.toString());
                    message = "Algo deu errado. Confira sua equipe e tente de novo.";
                }
                finally
                {
                    // release and the in-flight removal run on every outcome before the reply is
                    // queued, so the player can send a new request as soon as the result arrives.
                    GtsStore.release();
                    GtsStore.inFlight.remove(playerId);
                }
                sendResult(player, sell.seq(), ok, message);
            });
        }
        finally
        {
            if (!handedOff) GtsStore.inFlight.remove(playerId);
        }
    }

    /**
     * Moves the Pokémon from the party into a new listing.
     * Returns an empty string on success, otherwise a message for the player.
     * If the listing cannot be saved, the Pokémon is given back.
     */
    private static String createListing(MinecraftServer server, class_3222 player,
                                        int slot, UUID pokemonId, String pokemonJson, int price,
                                        int listingLimit, String sellerName, String speciesName,
                                        int level)
    {
        MongoStorage storage = GtsStore.getStorage();
        String playerId = player.method_5667().toString();

        // The limit is checked before anything moves, so a refusal here needs no undo.
        if (storage.countListingsByPlayer(playerId) >= listingLimit)
            return "Você pode listar no máximo " + listingLimit + " Pokémon por vez.";

        // 1. Escrow is opened before anything moves.
        Document transaction = new Document("state", "escrow")
                .append("kind", "sell")
                .append("playerUUID", playerId)
                .append("playerName", sellerName)
                .append("price", price)
                .append("pokemon", pokemonJson)
                .append("at", new Date());
        // The escrow record holds the full Pokémon JSON before the party changes. Its _id is read
        // back from the document after the insert and used for every later state change.
        storage.insertTransaction(transaction);
        Object txId = transaction.get("_id");

        // 2. Remove the Pokémon from the party. The party entry is only accepted if it is still the same Pokémon that the player clicked.
        boolean moved = GtsStore.callOnServerThread(server, () -> {
            // Runs on the server thread. It returns false if method_14239 is true, if the slot is
            // now empty or holds a different Pokémon by UUID, or if party.remove reports failure.
            if (player.method_14239()) return false;
            PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
            Pokemon pokemon = party.get(slot);
            return pokemon != null && pokemon.getUuid().equals(pokemonId) && party.remove(pokemon);
        });
        if (!moved)
        {
            storage.updateTransactionState(txId, "aborted"); // The Pokémon never left, so there is nothing to give back.
            return "O Pokémon mudou de lugar. Tente de novo.";
        }

        // 3. Write the listing and its audit record. The Pokémon has already left the party, so a failed listing insert has to give it back.
        String listingId = UUID.randomUUID().toString();
        try
        {
            // The listing stores the same JSON text that went into escrow; its timestamp is what
            // handleMyListings adds the expiry to.
            storage.insertListing(new Document()
                    .append("listingUUID", listingId)
                    .append("playerUUID", playerId)
                    .append("playerName", sellerName)
                    .append("timestamp", System.currentTimeMillis())
                    .append("price", price)
                    .append("pokemon", pokemonJson));
        }
        catch (Throwable error)
        {
            Gts.LOGGER.warn("listing insert failed, giving the Pokémon back: {}", error.toString());
            // The Pokémon is rebuilt from the escrowed JSON, not from a live object, since it has
            // already left the party.
            if (!returnPokemon(server, player, pokemonJson))
                return "Não foi possível anunciar nem devolver o Pokémon agora. Ele ficou guardado no GTS.";
            storage.updateTransactionState(txId, "rolled_back");
            return "Não foi possível anunciar agora. O Pokémon voltou para você.";
        }
        try
        {
            storage.insertPokemonAudit(new Document()
                    .append("listingUUID", listingId)
                    .append("playerUUID", playerId)
                    .append("playerName", sellerName)
                    .append("price", price)
                    .append("pokemon", pokemonJson)
                    .append("action", "list")
                    .append("sellerUUID", playerId)
                    .append("sellerName", sellerName)
                    .append("date", new Date()));
        }
        catch (Throwable error)
        { // The listing itself is already saved, so nothing is undone.
            Gts.LOGGER.warn("listing audit failed (the listing itself is saved): {}", error.toString());
        }
        // Completed is written only after the listing insert succeeded; the audit outcome does not
        // change it.
        storage.updateTransactionState(txId, "completed");

        // In-game broadcast and Discord notification, only after the listing has been saved.
        String message = "[GTS] " + sellerName + " colocou um " + speciesName + " Nv. " + level + " à venda por " + formatPrice(price) + "!";
        // The broadcast is queued on the server thread, while the Discord post below is made from
        // the executor thread running createListing.
        server.execute(() -> server.method_3760()
                .method_43514(class_2561.method_43470(message).method_27692(class_124.field_1054), false));
        sendDiscordNotification(message);
        // The empty string is the success signal that handleSell tests with isEmpty.
        return "";
    }

    /**
     * Gives an escrowed Pokémon back to the player.
     * If that fails, the "escrow" transaction document remains in GtsTransactions and false is returned.
     */
    private static boolean returnPokemon(MinecraftServer server, class_3222 player,
                                         String pokemonJson)
    {
        try
        {
            // giveBackPokemon gets a fresh one-element array it may write into; its content is not
            // read here. A false result and a thrown error both end in an error log entry.
            if (!GtsStore.callOnServerThread(server,
                    () -> GtsStore.giveBackPokemon(player, pokemonJson, new String[1])))
            {
                Gts.LOGGER.error("could not give an escrowed Pokémon back to {}: it stays in GtsTransactions",
                        player.method_7334().getName());
                return false;
            }
            return true;
        }
        catch (Throwable error)
        {
            Gts.LOGGER.error("could not give an escrowed Pokémon back to {}: {}",
                    player.method_7334().getName(), error.toString());
            return false;
        }
    }

    // My Listings

    private static void handleMyListings(class_3222 player, RequestMinePayload request)
    {
        if (isRateLimited(player)) return;

        MinecraftServer server = player.method_5682();
        // The limit is read before the hand-off and also goes into the failure page, so the client
        // gets it on both paths.
        int listingLimit = SellingRules.getPokemonListingLimit(player);
        GtsStore.executor.execute(() -> {
            MinePagePayload page;
            try
            {
                MongoStorage storage = GtsStore.getStorage();
                String playerId = player.method_5667().toString();
                long expiryMillis = GtsConfig.getListingExpiryMillis();

                List<Listing> listings = new ArrayList<>();
                for (MongoStorage.Listing record : storage.findListingsByPlayer(playerId))
                {
                    // expiresAt is the stored timestamp plus the configured expiry: listed at
                    // 1,000,000 ms with an expiry of 86,400,000 ms gives 87,400,000. Missing id or
                    // seller become empty strings, and records buildListing cannot read are left
                    // out.
                    Listing built = GtsStore.buildListing(
                            record.id() == null ? "" : record.id(),
                            record.sellerName() == null ? "" : record.sellerName(),
                            record.price(), record.timestamp() + expiryMillis, record.pokemon());
                    if (built != null) listings.add(built);
                }
                // The balance is read in the same task, so the page shows listings and vault
                // balance together.
                page = new MinePagePayload(request.seq(), true, "",
                        storage.getBalance(playerId), listingLimit, listings);
            }
            catch (Throwable error)
            {
                Gts.LOGGER.warn("my listings failed: {}", error.toString());
                // Any failure, including a failed balance read, replaces the whole page with ok
                // false and an empty list.
                page = new MinePagePayload(request.seq(), false, "Indisponível no momento.",
                        0, listingLimit, List.of());
            }
            // page is assigned in both try and catch, so it is not effectively final; this copy
            // lets the lambda capture it.
            MinePagePayload toSend = page;
            server.execute(() -> {
                if (!player.method_14239())
                    ServerPlayNetworking.send(player, toSend);
            });
        });
    }

    // Full JSON of a party Pokémon (kind 1), a buy record (kind 2) or a listing (any other kind).

    private static void handleDetails(class_3222 player, RequestDetailPayload request)
    {
        if (isRateLimited(player)) return;

        MinecraftServer server = player.method_5682();
        // The reply key joins kind and target, so kind 2 with target abc gives "2:abc" and each
        // reply names the request it answers.
        String key = request.kind() + ":" + request.target();
        // Kind 1 is answered at once without the executor because it only reads the party. The
        // target must be a slot number; a non-number, an empty slot or any thrown error gives ok
        // false with empty JSON.
        if (request.kind() == 1)
        {
            try
            {
                PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
                Pokemon pokemon = party.get(Integer.parseInt(request.target()));
                String pokemonJson = pokemon == null ? ""
                        : pokemon.saveToJSON(player.method_56673(), new JsonObject()).toString();
                ServerPlayNetworking.send(player, new DetailJsonPayload(request.seq(),
                        !pokemonJson.isEmpty(), key, pokemonJson));
            }
            catch (Throwable error)
            {
                ServerPlayNetworking.send(player, new DetailJsonPayload(request.seq(), false, key, ""));
            }
            return;
        }

        GtsStore.executor.execute(() -> {
            String pokemonJson = "";
            try
            {
                MongoStorage storage = GtsStore.getStorage();
                // Kind 2 looks up a buy record and every other kind looks up a listing; a missing
                // record or a failed lookup both leave pokemonJson empty.
                Document record = request.kind() == 2
                        ? storage.findPokemonBuy(request.target())
                        : storage.findListing(request.target());
                if (record != null) pokemonJson = String.valueOf(record.get("pokemon"));
            }
            catch (Throwable error)
            {
                Gts.LOGGER.warn("detail lookup failed: {}", error.toString());
            }
            // JSON of 32000 characters or more is not sent
            // The same 32000 limit sets both ok and the body: a JSON of exactly 32000 characters
            // goes out with ok false and an empty body, while one of 31999 is sent in full.
            DetailJsonPayload detail = new DetailJsonPayload(request.seq(), !pokemonJson.isEmpty()
                    && pokemonJson.length() < 32000,
                    key, pokemonJson.length() < 32000 ? pokemonJson : "");
            server.execute(() -> {
                if (!player.method_14239()) ServerPlayNetworking.send(player, detail);
            });
        });
    }

    // Recent sales

    private static void handleRecentSales(class_3222 player, RequestRecentPayload request)
    {
        if (isRateLimited(player)) return;
        MinecraftServer server = player.method_5682();
        GtsStore.executor.execute(() -> {
            RecentPagePayload page;
            try
            {
                List<Listing> sales = new ArrayList<>();
                // Up to 40 buy records are read. Each is parsed on its own, and a record whose
                // JSON fails to parse or that buildListing rejects is skipped, so one bad entry
                // does not lose the page.
                for (Document deal : GtsStore.getStorage().findRecentPokemonBuys(40))
                {
                    try
                    {
                        JsonObject pokemonJson = JsonParser.parseString(String.valueOf(deal.get("pokemon")))
                                .getAsJsonObject();
                        // A missing price becomes 0, and the sale date in milliseconds goes into
                        // the expiresAt field; listingUUID and sellerName fill id and seller.
                        Number soldPrice = deal.get("price", Number.class);
                        Date soldAt = deal.getDate("date");
                        Listing sheet = GtsStore.buildListing(String.valueOf(deal.get("listingUUID")),
                                String.valueOf(deal.get("sellerName")), soldPrice == null ? 0 : soldPrice.intValue(),
                                soldAt == null ? 0 : soldAt.getTime(), pokemonJson);
                        if (sheet == null) continue;
                        // The last field carries the buyer's name
                        sales.add(new Listing(sheet.id(), sheet.seller(), sheet.price(), sheet.expiresAt(),
                                sheet.species(), sheet.form(), sheet.shiny(), sheet.alpha(), sheet.neutered(),
                                sheet.level(), sheet.gender(), sheet.nature(), sheet.ability(), sheet.ivs(),
                                sheet.heldItem(), sheet.ball(), sheet.moves(), sheet.evs(), sheet.size(),
                                sheet.tera(), String.valueOf(deal.get("buyerName"))));
                    }
                    catch (Exception skipped) {}
                }
                // Only a failure of the query itself gives ok false; skipped records still produce
                // ok true with fewer sales.
                page = new RecentPagePayload(request.seq(), true, "", sales);
            }
            catch (Throwable error)
            {
                Gts.LOGGER.warn("recent sales failed: {}", error.toString());
                page = new RecentPagePayload(request.seq(), false, "Indisponível no momento.", List.of());
            }
            RecentPagePayload toSend = page;
            server.execute(() -> {
                if (!player.method_14239()) ServerPlayNetworking.send(player, toSend);
            });
        });
    }

    // Cancelling a listing: removing it, giving the Pokémon back, and logging.

    /**
     * If the Pokémon cannot be given back, the listing is restored and the transaction is marked "rolled_back".
     *
     * The in-flight set lets a player run only one such request at a time.
     */
    private static void handleRetrieve(class_3222 player, RetrievePayload retrieve)
    {
        UUID playerId = player.method_5667();
        if (!GtsStore.inFlight.add(playerId)) return; // a request of this player is still running
        MinecraftServer server = player.method_5682();

        // No party state is read before the hand-off; all checks happen in retrieveListing on the
        // executor, which reaches the party only through callOnServerThread.
        GtsStore.executor.execute(() -> {
            boolean ok = false;
            String message;
            try
            {
                message = retrieveListing(server, player, retrieve.listingId());
                ok = message.isEmpty();
                if (ok) message = "O Pokémon voltou para você.";
            }
            catch (Throwable error)
            {
                Gts.LOGGER.warn("retrieve failed: {}", error.toString());
                message = "Algo deu errado. Tente de novo.";
            }
            finally
            {
                GtsStore.release();
                GtsStore.inFlight.remove(playerId);
            }
            sendResult(player, retrieve.seq(), ok, message);
        });
    }

    private static String retrieveListing(MinecraftServer server, class_3222 player, String listingId)
    {
        MongoStorage storage = GtsStore.getStorage();
        String playerId = player.method_5667().toString();

        // Ownership is checked against the stored playerUUID text; a missing field becomes the
        // text null, which never equals a UUID string.
        Document listing = storage.findListing(listingId);
        if (listing == null) return "Esse anúncio não existe mais.";
        if (!playerId.equals(String.valueOf(listing.get("playerUUID"))))
            return "Esse anúncio não é seu.";

        // Party space is checked before the listing is removed.
        boolean hasSpace = GtsStore.callOnServerThread(server, () -> GtsStore.hasRoom(player));
        // Checking room first means a full party and PC is refused before the listing is touched,
        // so that case needs no rollback.
        if (!hasSpace) return "Sem espaço na equipe nem no PC para receber o Pokémon.";

        // Removes the listing for this listing id and player; null if it is already gone
        Document removed = storage.removeListing(listingId, playerId);
        // The listing may have been bought or removed between findListing and this call, which is
        // why a null result gets its own message.
        if (removed == null) return "Esse anúncio já foi vendido ou removido.";

        // The claimed record carries the Pokémon JSON from the removed document, so the Pokémon
        // stays recorded while it is being given back.
        Document transaction = new Document()
                .append("state", "claimed")
                .append("kind", "retrieve")
                .append("listingUUID", listingId)
                .append("playerUUID", playerId)
                .append("pokemon", String.valueOf(removed.get("pokemon")))
                .append("at", new Date());
        storage.insertTransaction(transaction);
        Object txId = transaction.get("_id");

        // The Pokémon is given back on the server thread.
        boolean returned;
        try
        {
            String pokemon = String.valueOf(removed.get("pokemon"));
            returned = GtsStore.callOnServerThread(server,
                    () -> GtsStore.giveBackPokemon(player, pokemon, new String[1]));
        }
        catch (Throwable error)
        {
            Gts.LOGGER.warn("giving the Pokémon back failed: {}", error.toString());
            returned = false;
        }
        if (!returned)
        {
            // The removed document is passed back unchanged, with its original listingUUID, price
            // and timestamp fields.
            storage.insertListing(removed); // The listing goes back, because the Pokémon was not returned
            storage.updateTransactionState(txId, "rolled_back");
            return "Não foi possível devolver o Pokémon agora. O anúncio continua no lugar.";
        }
        try
        {
            // Audit fields come from the removed listing; price is copied as stored, without
            // conversion.
            storage.insertPokemonAudit(new Document()
                    .append("listingUUID", listingId)
                    .append("playerUUID", playerId)
                    .append("playerName", String.valueOf(removed.get("playerName")))
                    .append("price", removed.get("price"))
                    .append("pokemon", String.valueOf(removed.get("pokemon")))
                    .append("action", "delete")
                    .append("sellerUUID", playerId)
                    .append("sellerName", String.valueOf(removed.get("playerName")))
                    .append("date", new Date()));
        }
        catch (Throwable error)
        { // The Pokémon has already been returned, so there is nothing to compensate.
            Gts.LOGGER.warn("retrieve audit failed (the Pokémon was returned): {}", error.toString());
        }
        storage.updateTransactionState(txId, "completed");
        return "";
    }

    // Taking the money out of the vault

    /**
     * Takes the whole stored balance, then deposits it into the player's account.
     * If the deposit fails, the balance is put back.
     */
    private static void handleWithdraw(class_3222 player, WithdrawPayload withdraw)
    {
        UUID playerId = player.method_5667();
        if (!GtsStore.inFlight.add(playerId)) return;

        GtsStore.executor.execute(() -> {
            boolean ok = false;
            String message;
            try
            {
                MongoStorage storage = GtsStore.getStorage();
                String id = playerId.toString();

                // The balance is taken out of storage before the deposit is tried, and a zero or
                // negative amount ends the request without calling the economy.
                int amount = storage.takeBalance(id);
                if (amount <= 0)
                    message = "Você não tem saldo para sacar.";
                else if (ImpactorEconomy.deposit(playerId, amount))
                {
                    ok = true;
                    message = formatPrice(amount) + " foram adicionados à sua conta!";
                }
                else
                {
                    storage.addBalance(id, amount); // The money must remain within reach of the player.
                    message = "Não foi possível depositar agora. Seu saldo continua guardado.";
                }
            }
            catch (Throwable error)
            {
                Gts.LOGGER.warn("withdraw failed: {}", error.toString());
                message = "Algo deu errado. Tente de novo.";
            }
            finally
            {
                GtsStore.inFlight.remove(playerId);
            }
            sendResult(player, withdraw.seq(), ok, message);
        });
    }

    /**
     * Posts a message to the Discord webhook configured in discord.json in the rules folder, if it is enabled.
     * It should never disrupt the server, so any error is only logged.
     */
    static void sendDiscordNotification(String message)
    {
        try
        {
            // discord.json is read again on every notification, so edits take effect without a
            // restart, and a missing file means nothing is posted.
            Path configPath = SellingRules.getRulesFolder().resolve("discord.json");
            if (!Files.exists(configPath)) return;
            JsonObject discord = JsonParser.parseString(Files.readString(configPath, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Only an "enable" value of "true" turns the webhook on
            if (!discord.has("enable") || !"true".equalsIgnoreCase(discord.get("enable").getAsString()))
                return;
            // Without a webhookUrl entry nothing is sent.
            if (!discord.has("webhookUrl")) return;

            String url = discord.get("webhookUrl").getAsString();
            // Gson escapes the message into a JSON body with a single content field.
            String payload = new Gson().toJson(Map.of("content", message));
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(payload))
                    .build();
            // sendAsync returns without waiting; the response is discarded, and errors that happen
            // after sending do not reach this catch.
            HttpClient.newHttpClient().sendAsync(request, HttpResponse.BodyHandlers.discarding());
        }
        catch (Throwable error)
        {
            // Only the exception's class name is logged, not its message.
            Gts.LOGGER.warn("discord notification failed: {}", error.getClass().getSimpleName());
        }
    }
}
