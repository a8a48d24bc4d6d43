/*
 * Serves the browse and buy requests of the Pokémon market screen. Browsing reads the unexpired
 * listings on GtsStore.executor, filters, sorts and pages them there, and shares the per-player
 * cooldown of the other read-only pages. Buying takes the player's in-flight slot: it charges the
 * buyer through Impactor, takes the listing atomically, gives the Pokémon and credits the
 * seller's GTS balance less the sale tax, under a transaction document; when a later step fails
 * the money is refunded and the listing put back.
 */
package com.brivino.core;

import com.brivino.Gts;
import com.brivino.ServerKeyGuard;
import com.brivino.market.MarketPackets;
import com.brivino.market.MarketPackets.BuyPayload;
import com.brivino.market.MarketPackets.Listing;
import com.brivino.market.MarketPackets.MarketPagePayload;
import com.brivino.market.MarketPackets.RequestMarketPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.bson.Document;

final class PokemonMarketHandler
{
    /** Listings on one page of the market grid, four columns by two rows. */
    private static final int PER_PAGE = 8;

    private PokemonMarketHandler() {}

    static void registerHandlers()
    {
        ServerKeyGuard.registerReceiver(RequestMarketPayload.ID,
                (payload, context) -> handleBrowse(context.player(), payload));
        ServerKeyGuard.registerReceiver(BuyPayload.ID,
                (payload, context) -> handleBuy(context.player(), payload));
    }

    // Browsing

    private static void handleBrowse(class_3222 player, RequestMarketPayload request)
    {
        if (GtsNetworkHandler.isRateLimited(player)) return;

        MinecraftServer server = player.method_5682();
        GtsStore.executor.execute(() -> {
            MarketPagePayload page;
            try
            {
                long expiryMillis = GtsConfig.getListingExpiryMillis();
                List<Listing> found = new ArrayList<>();
                for (MongoStorage.Listing record : GtsStore.getStorage()
                        .findListingsSince(System.currentTimeMillis() - expiryMillis))
                {
                    Listing listing = GtsStore.buildListing(
                            record.id() == null ? "" : record.id(),
                            record.sellerName() == null ? "" : record.sellerName(),
                            record.price(), record.timestamp() + expiryMillis, record.pokemon());
                    if (listing != null && matches(listing, request)) found.add(listing);
                }
                found.sort(order(request.sort()));
                // The requested page is clamped into range, so a page past the end shows the last.
                int pages = Math.max(1, (found.size() + PER_PAGE - 1) / PER_PAGE);
                int current = Math.max(0, Math.min(request.page(), pages - 1));
                List<Listing> shown = new ArrayList<>(found.subList(current * PER_PAGE,
                        Math.min(found.size(), current * PER_PAGE + PER_PAGE)));
                page = new MarketPagePayload(request.seq(), true, "", current, pages, found.size(), shown);
            }
            catch (Throwable error)
            {
                Gts.LOGGER.warn("market page failed: {}", error.toString());
                page = new MarketPagePayload(request.seq(), false, "Indisponível no momento.", 0, 1, 0, List.of());
            }
            MarketPagePayload toSend = page;
            server.execute(() -> {
                if (!player.method_14239()) ServerPlayNetworking.send(player, toSend);
            });
        });
    }

    /** Zero, false and empty filters let every listing through. */
    private static boolean matches(Listing listing, RequestMarketPayload request)
    {
        return speciesPath(listing).contains(request.query().toLowerCase(Locale.ROOT))
                && (!request.shinyOnly() || listing.shiny())
                && (!request.alphaOnly() || listing.alpha())
                && listing.perfectIvs() >= request.minPerfect()
                && listing.level() >= request.minLevel()
                && (request.maxPrice() <= 0 || listing.price() <= request.maxPrice())
                && (request.nature().isEmpty() || listing.nature().equalsIgnoreCase(request.nature()))
                && (request.ability().isEmpty() || listing.ability().equalsIgnoreCase(request.ability()))
                && (request.seller().isEmpty() || listing.seller().equalsIgnoreCase(request.seller()));
    }

    /** Level and IV total put the highest first; an unknown code sorts like SORT_RECENT. */
    private static Comparator<Listing> order(int sort)
    {
        return switch (sort)
        {
            case MarketPackets.SORT_PRICE_ASC -> Comparator.comparingInt(Listing::price);
            case MarketPackets.SORT_PRICE_DESC -> Comparator.comparingInt(Listing::price).reversed();
            case MarketPackets.SORT_LEVEL -> Comparator.comparingInt(Listing::level).reversed();
            case MarketPackets.SORT_IV -> Comparator.comparingInt(Listing::ivTotal).reversed();
            case MarketPackets.SORT_NAME -> Comparator.comparing(PokemonMarketHandler::speciesPath);
            default -> Comparator.comparingLong(Listing::expiresAt).reversed();
        };
    }

    /** "cobblemon:pikachu" becomes "pikachu". */
    private static String speciesPath(Listing listing)
    {
        return listing.species().substring(listing.species().indexOf(':') + 1).toLowerCase(Locale.ROOT);
    }

    // Buying

    private static void handleBuy(class_3222 player, BuyPayload buy)
    {
        runAction(player, buy.seq(), () -> buyListing(player.method_5682(), player, buy.listingId()),
                "Compra concluída! O Pokémon é seu.");
    }

    /**
     * Runs a buy or a retrieve on the executor under the player's in-flight slot. The action
     * returns an empty string on success, otherwise the message for the player.
     */
    static void runAction(class_3222 player, int seq, Supplier<String> action, String success)
    {
        UUID playerId = player.method_5667();
        if (!GtsStore.inFlight.add(playerId)) return; // a request of this player is still running

        GtsStore.executor.execute(() -> {
            boolean ok = false;
            String message;
            try
            {
                message = action.get();
                ok = message.isEmpty();
                if (ok) message = success;
            }
            catch (Throwable error)
            {
                Gts.LOGGER.warn("market action failed: {}", error.toString());
                message = "Algo deu errado. Tente de novo.";
            }
            finally
            {
                GtsStore.release();
                GtsStore.inFlight.remove(playerId);
            }
            GtsNetworkHandler.sendResult(player, seq, ok, message);
        });
    }

    /**
     * Returns an empty string on success, otherwise a message for the player. The buyer's money is
     * taken before the listing, so a failed charge leaves the listing for others.
     */
    private static String buyListing(MinecraftServer server, class_3222 player, String listingId)
    {
        MongoStorage storage = GtsStore.getStorage();
        String buyerId = player.method_5667().toString();
        String buyerName = player.method_7334().getName();
        long cutoff = System.currentTimeMillis() - GtsConfig.getListingExpiryMillis();

        Document listing = storage.findListing(listingId);
        if (listing == null) return "Esse anúncio não existe mais.";
        if (buyerId.equals(String.valueOf(listing.get("playerUUID"))))
            return "Você não pode comprar o seu próprio anúncio.";
        Number timestamp = listing.get("timestamp", Number.class);
        if (timestamp == null || timestamp.longValue() < cutoff) return "Esse anúncio expirou.";
        if (!GtsStore.callOnServerThread(server, () -> GtsStore.hasRoom(player)))
            return "Sem espaço na equipe nem no PC para receber o Pokémon.";

        Number listedPrice = listing.get("price", Number.class);
        int price = listedPrice == null ? 0 : listedPrice.intValue();
        if (!ImpactorEconomy.withdraw(player.method_5667(), price))
            return "Você não tem dinheiro para pagar " + GtsNetworkHandler.formatPrice(price) + ".";

        Document transaction = new Document("state", "paid")
                .append("kind", "buy")
                .append("listingUUID", listingId)
                .append("playerUUID", buyerId)
                .append("playerName", buyerName)
                .append("price", price)
                .append("at", new Date());
        storage.insertTransaction(transaction);
        Object txId = transaction.get("_id");

        // Only one buyer gets the document; a faster one leaves null here.
        Document removed = storage.removeListingSince(listingId, cutoff);
        if (removed == null)
        {
            refund(player, price);
            storage.updateTransactionState(txId, "refunded");
            return "Esse anúncio já foi vendido ou removido. Seu dinheiro foi devolvido.";
        }

        String pokemon = String.valueOf(removed.get("pokemon"));
        String[] err = new String[1];
        boolean given;
        try
        {
            given = GtsStore.callOnServerThread(server, () -> GtsStore.giveBackPokemon(player, pokemon, err));
        }
        catch (Throwable error)
        {
            Gts.LOGGER.warn("giving the bought Pokémon failed: {}", error.toString());
            given = false;
        }
        if (!given)
        {
            storage.insertListing(removed); // the listing goes back, because the Pokémon was not delivered
            refund(player, price);
            storage.updateTransactionState(txId, "rolled_back");
            return (err[0] == null ? "Não foi possível entregar o Pokémon." : err[0]) + " Seu dinheiro foi devolvido.";
        }

        // The tax part is truncated with the float rate the sell screen shows, so the seller gets
        // exactly what it promised.
        String sellerId = String.valueOf(removed.get("playerUUID"));
        String sellerName = String.valueOf(removed.get("playerName"));
        storage.addBalance(sellerId, price - (int) (price * (float) SellingRules.getTax()));
        try
        {
            storage.insertPokemonAudit(new Document()
                    .append("listingUUID", listingId)
                    .append("playerUUID", buyerId)
                    .append("playerName", buyerName)
                    .append("price", price)
                    .append("pokemon", pokemon)
                    .append("action", "buy")
                    .append("sellerUUID", sellerId)
                    .append("sellerName", sellerName)
                    .append("buyerName", buyerName)
                    .append("date", new Date()));
        }
        catch (Throwable error)
        { // The Pokémon and the money have already moved, so nothing is undone.
            Gts.LOGGER.warn("buy audit failed (the sale itself is done): {}", error.toString());
        }
        storage.updateTransactionState(txId, "completed");
        return "";
    }

    /** Gives the price back; when Impactor refuses, it waits in the buyer's GTS balance. */
    static void refund(class_3222 player, int price)
    {
        if (!ImpactorEconomy.deposit(player.method_5667(), price))
            GtsStore.getStorage().addBalance(player.method_5667().toString(), price);
    }
}
