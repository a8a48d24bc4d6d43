/*
 * Serves the item market screen, beside the Pokémon handlers and built the same way. Pages
 * (browse, sell candidates, own listings, recent purchases) are read-only and share the per-player
 * cooldown; sell, buy and retrieve take the player's in-flight slot, do their database work on
 * GtsStore.executor and move items in the inventory only through callOnServerThread, giving the
 * items or the money back when a later step fails.
 */
package com.brivino.core;

import com.brivino.Gts;
import com.brivino.ServerKeyGuard;
import com.brivino.market.MarketPackets.BuyItemPayload;
import com.brivino.market.MarketPackets.ItemListing;
import com.brivino.market.MarketPackets.ItemPagePayload;
import com.brivino.market.MarketPackets.RequestItemsPayload;
import com.brivino.market.MarketPackets.RetrieveItemPayload;
import com.brivino.market.MarketPackets.SellItemPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2509;
import net.minecraft.class_2522;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_6903;
import net.minecraft.class_7923;
import net.minecraft.class_9326;
import net.minecraft.server.MinecraftServer;

import org.bson.Document;

/**
 * Serves the item market screen's four requests: the pages read storage on GtsStore.executor and
 * post their reply back through the server, while sell, buy and retrieve each hold the player's
 * in-flight slot and touch the inventory only through GtsStore.callOnServerThread, undoing the
 * listing, the money or the items when a later step fails.
 */
final class ItemMarketHandler
{
    /** Item listings on one browse page, as on the screen's grid. */
    private static final int PER_PAGE = 8;
    /** The main inventory: hotbar 0 to 8 and the rows 9 to 35. */
    private static final int MAIN_SLOTS = 36;

    private ItemMarketHandler() {}

    /**
     * Each receiver is registered through ServerKeyGuard, so every payload reaches its handler
     * only through that guard.
     */
    static void registerHandlers()
    {
        ServerKeyGuard.registerReceiver(RequestItemsPayload.ID,
                (payload, context) -> handlePage(context.player(), payload));
        ServerKeyGuard.registerReceiver(SellItemPayload.ID,
                (payload, context) -> handleSell(context.player(), payload));
        ServerKeyGuard.registerReceiver(BuyItemPayload.ID,
                (payload, context) -> handleBuy(context.player(), payload));
        ServerKeyGuard.registerReceiver(RetrieveItemPayload.ID,
                (payload, context) -> handleRetrieve(context.player(), payload));
    }

    // Pages: kind 0 browse, 1 sell candidates, 2 own listings, 3 recent purchases

    private static void handlePage(class_3222 player, RequestItemsPayload request)
    {
        // A rate-limited request gets no reply at all, not even a failure page.
        if (GtsNetworkHandler.isRateLimited(player)) return;

        MinecraftServer server = player.method_5682();
        // Computed before the task starts so that the failure page can still report the player's
        // listing limit.
        int limit = SellingRules.getItemListingLimit(player);
        // The inventory is read here, on the server thread that delivers the payload.
        List<ItemListing> candidates = request.kind() == 1 ? sellCandidates(player) : List.of();
        // Everything that reads storage runs off the server thread; getStorage throwing when
        // nothing is connected lands in the catch below and becomes the "unavailable" page.
        GtsStore.executor.execute(() -> {
            ItemPagePayload page;
            try
            {
                MongoStorage storage = GtsStore.getStorage();
                String playerId = player.method_5667().toString();
                long expiryMillis = GtsConfig.getListingExpiryMillis();
                List<ItemListing> entries = new ArrayList<>();
                switch (request.kind())
                {
                    case 0 -> {
                        // Only listings newer than now minus the expiry are read, so with a
                        // one-day expiry a listing made 25 hours ago never reaches the browse
                        // page.
                        for (Document listing : storage.findItemListingsSince(System.currentTimeMillis() - expiryMillis))
                        {
                            // The expiry shown is the listing time plus the configured expiry, so
                            // a listing made at time T with expiry E shows T + E.
                            ItemListing entry = toItem(listing, "playerName", timestamp(listing) + expiryMillis, "");
                            if (matches(entry, request)) entries.add(entry);
                        }
                        // Sorting happens after filtering and before paging, so each page is a
                        // slice of the whole sorted result.
                        entries.sort(order(request.sort()));
                    }
                    // The candidates were read from the inventory before the task started; the
                    // task only copies them into the page.
                    case 1 -> entries.addAll(candidates);
                    case 2 -> {
                        for (Document listing : storage.findItemListingsByPlayer(playerId))
                            entries.add(toItem(listing, "playerName", timestamp(listing) + expiryMillis, ""));
                    }
                    case 3 -> {
                        // Asks storage for 40 recent purchases; the expiresAt slot of each entry
                        // carries the sale time instead, 0 when the record has no date.
                        for (Document purchase : storage.findRecentItemPurchases(40))
                        {
                            Date soldAt = purchase.getDate("date");
                            entries.add(toItem(purchase, "sellerName", soldAt == null ? 0 : soldAt.getTime(),
                                    String.valueOf(purchase.get("buyerName"))));
                        }
                    }
                    default -> { }
                }
                // Only browse is paged here; the screen pages the other kinds itself.
                int pages = request.kind() == 0 ? Math.max(1, (entries.size() + PER_PAGE - 1) / PER_PAGE) : 1;
                // A page past the end is clamped to the last one: with 17 entries there are (17 +
                // 7) / 8 = 3 pages, a request for page 5 becomes page 2 and shows entries 16 to
                // 16; with no entries there is 1 page and an empty slice.
                int current = Math.max(0, Math.min(request.page(), pages - 1));
                List<ItemListing> shown = request.kind() == 0
                        ? new ArrayList<>(entries.subList(current * PER_PAGE, Math.min(entries.size(), current * PER_PAGE + PER_PAGE)))
                        : entries;
                // The balance and the player's listing count are read in the same try, so a
                // storage failure on either turns the whole reply into the failure page.
                page = new ItemPagePayload(request.seq(), request.kind(), true, "", current, pages, entries.size(),
                        storage.getBalance(playerId), limit, storage.countItemListingsByPlayer(playerId), shown);
            }
            catch (Throwable error)
            {
                Gts.LOGGER.warn("item page failed: {}", error.toString());
                page = new ItemPagePayload(request.seq(), request.kind(), false, "Indisponível no momento.",
                        0, 1, 0, 0, limit, 0, List.of());
            }
            ItemPagePayload toSend = page;
            // The reply is posted back to the server and sent from there, after the storage work
            // has finished.
            server.execute(() -> {
                if (!player.method_14239()) ServerPlayNetworking.send(player, toSend);
            });
        });
    }

    /** Each stack of the main inventory, its slot as id and the minimum item price as price. */
    private static List<ItemListing> sellCandidates(class_3222 player)
    {
        // Must run on the server thread, since it reads the live inventory; handlePage calls it
        // before handing off.
        List<ItemListing> entries = new ArrayList<>();
        class_1661 inventory = player.method_31548();
        for (int slot = 0; slot < MAIN_SLOTS; slot++)
        {
            class_1799 stack = inventory.method_5438(slot);
            if (stack.method_7960()) continue;
            String id = itemId(stack);
            // The slot number stands in the id field so the screen can send it back as the sell
            // slot; a blocked item still appears, carrying its block message in the last field.
            entries.add(new ItemListing(String.valueOf(slot), "", SellingRules.getMinimumItemPrice(), 0, id,
                    stack.method_7947(), components(player, stack), "",
                    SellingRules.isItemBlocked(id) ? "Esse item está bloqueado!" : ""));
        }
        return entries;
    }

    private static boolean matches(ItemListing entry, RequestItemsPayload request)
    {
        // An empty query or seller and a maxPrice of zero or less let every entry through; the
        // query is matched case-insensitively against the full stored material string, namespace
        // included.
        return entry.material().toLowerCase(Locale.ROOT).contains(request.query().toLowerCase(Locale.ROOT))
                && (request.maxPrice() <= 0 || entry.price() <= request.maxPrice())
                && (request.seller().isEmpty() || entry.seller().equalsIgnoreCase(request.seller()));
    }

    /** 0 price up, 1 price down, 2 newest, 3 largest quantity, 4 item id. */
    private static Comparator<ItemListing> order(int sort)
    {
        // Codes other than 1 to 4 fall back to price ascending; "newest" sorts on expiresAt
        // because it is the listing time plus one fixed expiry, so a later expiry means a later
        // listing.
        return switch (sort)
        {
            case 1 -> Comparator.comparingInt(ItemListing::price).reversed();
            case 2 -> Comparator.comparingLong(ItemListing::expiresAt).reversed();
            case 3 -> Comparator.comparingInt(ItemListing::quantity).reversed();
            case 4 -> Comparator.comparing(ItemListing::material);
            default -> Comparator.comparingInt(ItemListing::price);
        };
    }

    private static ItemListing toItem(Document document, String sellerKey, long expiresAt, String buyer)
    {
        Number price = document.get("price", Number.class);
        Number quantity = document.get("quantity", Number.class);
        // The caller supplies expiresAt and the buyer, because own and browse listings derive an
        // expiry while purchase records carry a sale date; a missing price or quantity reads as 0
        // and a missing nbt as "".
        return new ItemListing(String.valueOf(document.get("listingUUID")), String.valueOf(document.get(sellerKey)),
                price == null ? 0 : price.intValue(), expiresAt, String.valueOf(document.get("material")),
                quantity == null ? 0 : quantity.intValue(), document.get("nbt") == null ? "" : String.valueOf(document.get("nbt")),
                buyer, "");
    }

    private static long timestamp(Document document)
    {
        // A listing without a timestamp reads as 0, which the buy check treats as expired.
        Number timestamp = document.get("timestamp", Number.class);
        return timestamp == null ? 0L : timestamp.longValue();
    }

    // Listing items

    private static void handleSell(class_3222 player, SellItemPayload sell)
    {
        UUID playerId = player.method_5667();
        // Set.add returns false when the player is already present, so a second sell, buy or
        // retrieve from the same player is dropped without a reply.
        if (!GtsStore.inFlight.add(playerId)) return; // a request of this player is still running

        MinecraftServer server = player.method_5682();
        // Tracks whether the task took ownership of the in-flight slot; until it is true, the
        // finally below frees the slot on every early return.
        boolean handedOff = false;
        try
        {
            // A slot outside 0 to 35 is read as the empty stack, so it gets the same "empty slot"
            // answer as a real empty slot.
            class_1799 stack = sell.slot() >= 0 && sell.slot() < MAIN_SLOTS
                    ? player.method_31548().method_5438(sell.slot()) : class_1799.field_8037;
            if (stack.method_7960())
            {
                GtsNetworkHandler.sendResult(player, sell.seq(), false, "Esse slot está vazio.");
                return;
            }
            String material = itemId(stack);
            if (SellingRules.isItemBlocked(material))
            {
                GtsNetworkHandler.sendResult(player, sell.seq(), false, "Esse item está bloqueado!");
                return;
            }
            // The quantity must be between 1 and the stack's current count, e.g. 1 to 12 for a
            // stack of 12.
            if (sell.quantity() < 1 || sell.quantity() > stack.method_7947())
            {
                GtsNetworkHandler.sendResult(player, sell.seq(), false, "Quantidade inválida.");
                return;
            }
            if (sell.price() < SellingRules.getMinimumItemPrice())
            {
                GtsNetworkHandler.sendResult(player, sell.seq(), false,
                        "O preço mínimo é " + GtsNetworkHandler.formatPrice(SellingRules.getMinimumItemPrice()) + ".");
                return;
            }
            // Prices above two billion are refused, which keeps them under the int maximum of
            // 2,147,483,647.
            if (sell.price() > 2_000_000_000)
            {
                GtsNetworkHandler.sendResult(player, sell.seq(), false, "Preço alto demais.");
                return;
            }

            // The task works from this copy: the slot is touched again only on the server thread.
            class_1799 expected = stack.method_46651(stack.method_7947());
            int listingLimit = SellingRules.getItemListingLimit(player);
            // Encoded now from the live stack, so the listing records the same components that the
            // copy carries.
            String nbt = components(player, stack);
            // Set before execute, from here on the task's own finally is what frees the slot.
            handedOff = true;
            GtsStore.executor.execute(() -> {
                boolean ok = false;
                String message;
                try
                {
                    message = createListing(server, player, sell, expected, material, nbt, listingLimit);
                    ok = message.isEmpty();
                    // The success text names the copy taken earlier, not the slot, which may
                    // already be empty after the take.
                    if (ok) message = "Você anunciou " + sell.quantity() + "x " + expected.method_7964().getString()
                            + " por " + GtsNetworkHandler.formatPrice(sell.price()) + "!";
                }
                catch (Throwable error)
                {
                    Gts.LOGGER.warn("item sell failed: {}", error.toString());
                    message = "Algo deu errado. Confira seu inventário e tente de novo.";
                }
                finally
                {
                    // Frees the moves lock that callOnServerThread took on this worker thread,
                    // whichever step failed, then frees the player's slot.
                    GtsStore.release();
                    GtsStore.inFlight.remove(playerId);
                }
                // Sent after the finally, so by the time the client hears the result the player
                // can send a new request without it being dropped.
                GtsNetworkHandler.sendResult(player, sell.seq(), ok, message);
            });
        }
        finally
        {
            if (!handedOff) GtsStore.inFlight.remove(playerId);
        }
    }

    private static String createListing(MinecraftServer server, class_3222 player, SellItemPayload sell,
                                        class_1799 expected, String material, String nbt, int listingLimit)
    {
        MongoStorage storage = GtsStore.getStorage();
        String playerId = player.method_5667().toString();
        String playerName = player.method_7334().getName();
        // The limit is checked before anything leaves the inventory; with a limit of 5 and 5
        // listings already stored the sell is refused, and the in-flight slot keeps the same
        // player's sells from racing this count.
        if (storage.countItemListingsByPlayer(playerId) >= listingLimit)
            return "Você pode listar no máximo " + listingLimit + " itens por vez.";

        // Taken only while the same item, with the same components, is still in the slot.
        boolean taken = GtsStore.callOnServerThread(server, () -> {
            // Runs on the server thread; the slot is read again because the inventory may have
            // changed since the request was checked.
            class_1799 current = player.method_31548().method_5438(sell.slot());
            if (player.method_14239() || !class_1799.method_31577(current, expected)
                    || current.method_7947() < sell.quantity()) return false;
            // Only the listed quantity is removed, so listing 5 out of 12 leaves 7 in the slot.
            current.method_7934(sell.quantity());
            return true;
        });
        // Nothing was taken, so nothing needs undoing on this answer.
        if (!taken) return "O item mudou de lugar. Tente de novo.";

        String listingId = UUID.randomUUID().toString();
        Document listing = new Document()
                .append("listingUUID", listingId)
                .append("playerUUID", playerId)
                .append("playerName", playerName)
                .append("timestamp", System.currentTimeMillis())
                .append("price", sell.price())
                .append("material", material)
                .append("quantity", sell.quantity())
                .append("nbt", nbt);
        try
        {
            storage.insertItemListing(listing);
        }
        catch (Throwable error)
        {
            Gts.LOGGER.warn("item listing insert failed, giving the items back: {}", error.toString());
            // The items were already taken, so on a failed insert a fresh copy of the listed
            // quantity is given back, all or nothing as giveAll allows.
            if (!GtsStore.callOnServerThread(server, () -> giveAll(player, expected.method_46651(sell.quantity()))))
            {
                // Logs item, components and seller so the lost items can be restored by hand.
                Gts.LOGGER.error("could not give {}x {} {} back to {}", sell.quantity(), material, nbt, playerName);
                return "Não foi possível anunciar nem devolver os itens agora. Fale com um administrador.";
            }
            return "Não foi possível anunciar agora. Os itens voltaram para você.";
        }
        // Written only after the insert succeeded; audit never throws, so a failed audit cannot
        // undo the listing.
        audit(storage, listing, "list", playerId, playerName, playerName);
        return "";
    }

    // Buying items

    private static void handleBuy(class_3222 player, BuyItemPayload buy)
    {
        // Shares the Pokémon market's runner, which holds the in-flight slot and releases the
        // moves lock after buyListing.
        PokemonMarketHandler.runAction(player, buy.seq(), () -> buyListing(player, buy.listingId()), "Compra concluída! Os itens estão no seu inventário.");
    }

    private static String buyListing(class_3222 player, String listingId)
    {
        MongoStorage storage = GtsStore.getStorage();
        String buyerId = player.method_5667().toString();
        String buyerName = player.method_7334().getName();
        // One cutoff serves both the expiry check and the removal, so both judge the listing
        // against the same moment.
        long cutoff = System.currentTimeMillis() - GtsConfig.getListingExpiryMillis();

        Document listing = storage.findItemListing(listingId);
        if (listing == null) return "Esse anúncio não existe mais.";
        if (buyerId.equals(String.valueOf(listing.get("playerUUID"))))
            return "Você não pode comprar o seu próprio anúncio.";
        if (timestamp(listing) < cutoff) return "Esse anúncio expirou.";
        // The stack is rebuilt before any money moves, so a listing this server cannot rebuild is
        // refused without charging.
        class_1799 stack = stackOf(player, listing);
        if (stack == null) return "Esse item não existe neste servidor.";

        Number listedPrice = listing.get("price", Number.class);
        int price = listedPrice == null ? 0 : listedPrice.intValue();
        // The money is withdrawn before the listing is removed, so a failed charge leaves the
        // listing for other buyers; a missing price reads as 0.
        if (!ImpactorEconomy.withdraw(player.method_5667(), price))
            return "Você não tem dinheiro para pagar " + GtsNetworkHandler.formatPrice(price) + ".";

        // A null result means the listing was no longer there to remove under this cutoff, and the
        // charge is refunded.
        Document removed = storage.removeItemListingSince(listingId, cutoff);
        if (removed == null)
        {
            PokemonMarketHandler.refund(player, price);
            return "Esse anúncio já foi vendido ou removido. Seu dinheiro foi devolvido.";
        }
        // giveAll runs on the server thread; this call takes the moves lock that runAction
        // releases afterwards.
        if (!GtsStore.callOnServerThread(player.method_5682(), () -> giveAll(player, stack)))
        {
            // Reinserting the removed document keeps its original id, timestamp and price.
            storage.insertItemListing(removed); // the listing goes back, because the items were not delivered
            PokemonMarketHandler.refund(player, price);
            return "Sem espaço no inventário para receber os itens. Seu dinheiro foi devolvido.";
        }

        // The seller receives the whole price, as the sell screen promises.
        String sellerId = String.valueOf(removed.get("playerUUID"));
        // Credited to the seller's GTS balance, with no tax taken, unlike the Pokémon sale.
        storage.addBalance(sellerId, price);
        // The seller's name comes from the removed listing, the acting player is the buyer.
        audit(storage, removed, "purchase", buyerId, buyerName, String.valueOf(removed.get("playerName")));
        return "";
    }

    // Taking a listing back

    private static void handleRetrieve(class_3222 player, RetrieveItemPayload retrieve)
    {
        // Shares the same runner as buying, with the same in-flight slot and lock release.
        PokemonMarketHandler.runAction(player, retrieve.seq(), () -> retrieveListing(player, retrieve.listingId()), "Os itens voltaram para você.");
    }

    private static String retrieveListing(class_3222 player, String listingId)
    {
        MongoStorage storage = GtsStore.getStorage();
        String playerId = player.method_5667().toString();

        Document listing = storage.findItemListing(listingId);
        if (listing == null) return "Esse anúncio não existe mais.";
        // The listing's stored owner must be this player; the removal below also passes the player
        // id.
        if (!playerId.equals(String.valueOf(listing.get("playerUUID")))) return "Esse anúncio não é seu.";
        // Rebuilt before removing, so a listing this server cannot rebuild stays in storage.
        class_1799 stack = stackOf(player, listing);
        if (stack == null) return "Esse item não existe neste servidor.";

        Document removed = storage.removeItemListing(listingId, playerId);
        if (removed == null) return "Esse anúncio já foi vendido ou removido.";
        // If the items do not all fit, none are given and the listing is put back.
        if (!GtsStore.callOnServerThread(player.method_5682(), () -> giveAll(player, stack)))
        {
            storage.insertItemListing(removed); // the listing goes back, because the items were not returned
            return "Sem espaço no inventário para receber os itens. O anúncio continua no lugar.";
        }
        String playerName = String.valueOf(removed.get("playerName"));
        // For a retrieve the player is both actor and seller, so the same name fills both fields.
        audit(storage, removed, "delete", playerId, playerName, playerName);
        return "";
    }

    /** The audit record of an item listing; a failed write is only logged. */
    private static void audit(MongoStorage storage, Document listing, String action, String playerId,
                              String playerName, String sellerName)
    {
        try
        {
            // The seller UUID is the listing's own playerUUID, while playerUUID here is whoever
            // acted; buyerName is filled only for a purchase.
            storage.insertItemAudit(new Document()
                    .append("listingUUID", listing.get("listingUUID"))
                    .append("playerUUID", playerId)
                    .append("playerName", playerName)
                    .append("price", listing.get("price"))
                    .append("material", listing.get("material"))
                    .append("quantity", listing.get("quantity"))
                    .append("nbt", listing.get("nbt"))
                    .append("action", action)
                    .append("sellerUUID", listing.get("playerUUID"))
                    .append("sellerName", sellerName)
                    .append("buyerName", action.equals("purchase") ? playerName : "")
                    .append("date", new Date()));
        }
        catch (Throwable error)
        {
            Gts.LOGGER.warn("item audit failed: {}", error.toString());
        }
    }

    // Item stacks

    private static String itemId(class_1799 stack)
    {
        // The material string stored in listings and matched by the browse filter.
        return String.valueOf(class_7923.field_41178.method_10221(stack.method_7909()));
    }

    /** The stack's component changes as SNBT, "{}" for none. */
    private static String components(class_3222 player, class_1799 stack)
    {
        // Encoded with the player's registry access; a failed encoding also yields "{}", which
        // stackOf parses back with the same codec.
        return class_9326.field_49589
                .encodeStart(class_6903.method_46632(class_2509.field_11560, player.method_56673()), stack.method_57380())
                .result().map(String::valueOf).orElse("{}");
    }

    /** The listed stack rebuilt with its components, or null when this server cannot rebuild it. */
    private static class_1799 stackOf(class_3222 player, Document listing)
    {
        // Returns null for a material that does not parse, one not found in the item registry, or
        // a missing quantity, so callers refuse before money or listings move.
        class_2960 id = class_2960.method_12829(String.valueOf(listing.get("material")));
        Number quantity = listing.get("quantity", Number.class);
        if (id == null || !class_7923.field_41178.method_10250(id) || quantity == null) return null;
        String nbt = listing.get("nbt") == null ? "" : String.valueOf(listing.get("nbt"));
        class_9326 changes;
        try
        {
            // A blank nbt means no component changes; unparseable text, by a failed parse or a
            // thrown exception, leaves null.
            changes = nbt.isBlank() ? class_9326.field_49588 : class_9326.field_49589
                    .parse(class_6903.method_46632(class_2509.field_11560, player.method_56673()), class_2522.method_10718(nbt))
                    .result().orElse(null);
        }
        catch (Exception unreadable)
        {
            changes = null;
        }
        if (changes == null) return null;
        // The quantity is taken from the listing as stored.
        return new class_1799(class_7923.field_41178.method_47983(class_7923.field_41178.method_10223(id)),
                quantity.intValue(), changes);
    }

    /** Puts the whole stack into the main inventory, or nothing when it does not all fit. */
    private static boolean giveAll(class_3222 player, class_1799 stack)
    {
        class_1661 inventory = player.method_31548();
        int room = 0;
        for (int slot = 0; slot < MAIN_SLOTS; slot++)
        {
            class_1799 held = inventory.method_5438(slot);
            // An empty slot adds the stack's maximum size and a matching stack adds its free
            // space: giving 100 of an item that stacks to 64 with one empty slot and one matching
            // slot holding 50 gives 64 + 14 = 78, so it refuses.
            if (held.method_7960()) room += stack.method_7914();
            else if (class_1799.method_31577(held, stack)) room += Math.max(0, held.method_7914() - held.method_7947());
        }
        // The insert runs only after the count shows everything fits, so a refusal leaves the
        // inventory untouched.
        return room >= stack.method_7947() && inventory.method_7394(stack);
    }
}
