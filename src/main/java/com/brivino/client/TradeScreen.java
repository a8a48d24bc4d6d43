/*
 * Drives a paged item-market screen with four views: browse, sell candidates, own listings and
 * recent sales. The data comes from server replies that arrive through GtsClientState. Each
 * request carries a per-view sequence number, and every frame poll() keeps only replies whose seq
 * matches the latest request; after a matching action result it refreshes the visible view. Views
 * are drawn in canvas units under a pushed translate/scale pose, register click areas in hits and
 * item models in slots, and those models are drawn after the pose is popped. Buying, listing and
 * retrieving all pass through a confirmation modal, and the buying flag blocks further actions
 * until a result arrives or 15 seconds pass.
 */
package com.brivino.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import com.brivino.market.MarketPackets;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import org.lwjgl.glfw.GLFW;

/** GTS "Items" trade screen. Tabs: Browse, Sell, My Listings, Recent. */
public final class TradeScreen extends BaseScreen {
    // Item grid: 4 columns, text-heavy cards.
    private static final int GRID_X = 18, GRID_Y = 74;
    /**
     * Card geometry in canvas units: each card steps CARD_W + GAP = 87 across and CARD_H + GAP =
     * 129 down, and the top MODEL_H units of a card hold the item model.
     */
    private static final int CARD_W = 82, CARD_H = 124, GAP = 5, MODEL_H = 84;
    /**
     * Two rows of four cards. PER_PAGE only drives the local paging of the sell, mine and recent
     * views; browse pages are chosen by the server.
     */
    private static final int COLS = 4, PER_PAGE = 8;

    // Detail panel (right column).
    private static final int DET_X = 366, DET_Y = 74, DET_W = 256, DET_H = 280;

    /**
     * The four inputs are reached only through the arrays in focused() and unfocus(), so any new
     * input must be added there too to receive keys and lose focus.
     */
    private final class_342 search = field(40, false);
    private final class_342 maxPriceField = field(10, true);
    private final class_342 qtyField = field(3, true);
    private final class_342 priceField = field(10, true);

    /**
     * Rebuilt every frame: cleared before drawing, filled by drawGrid, drawDetails or drawConfirm,
     * then read after the canvas pose is popped.
     */
    private final List<ListingSlot> slots = new ArrayList<>();
    /**
     * Checked once at construction. When false, no request is ever sent and every handler falls
     * back to the base screen or does nothing.
     */
    private final boolean supported = ClientPlayNetworking.canSend(MarketPackets.RequestItemsPayload.ID);

    /**
     * view is 1-based, while the kind index used by request, data, seqs and seen is 0-based, so
     * refreshView maps it with view - 1.
     */
    private int view = 1; // 1 browse, 2 sell, 3 mine, 4 recent
    private int sort, pageIdx, maxPrice; // sort cycles 0..4
    private int sellPageIdx, minePageIdx, recentPageIdx;
    private String lastQuery = "", lastMax = "";
    // Listing selected in the grid; drives the detail panel.
    private String selectedId = "";
    // Key of the listing the sell boxes were last defaulted for.
    private String sellFor = "";
    // Seller filter; pinned when the screen was opened with one.
    private String sellerF = "";
    /**
     * Decides whether the switch to MarketScreen carries the seller along. It keeps its
     * constructor value even after the browse x button clears sellerF, in which case an empty
     * string is passed on.
     */
    private final boolean pinnedSeller;

    // Debounce + poll: typed filters requery after a pause; page/view changes requery at once.
    private long editAt, lastRequest;
    /**
     * dirty marks browse filter edits not yet sent, editAt is the time of the latest such edit,
     * and lastRequest is the time of the latest request of any kind, all in wall-clock
     * milliseconds.
     */
    private boolean dirty;
    // Latest payload per view kind (0 browse, 1 sell, 2 mine, 3 recent) + the seq each was asked for.
    private final MarketPackets.ItemPagePayload[] data = new MarketPackets.ItemPagePayload[4];
    /**
     * Incremented by request() before each send, so only the most recent request per kind can
     * match a reply.
     */
    private final int[] seqs = new int[4];
    /**
     * Last GtsClientState.itemStamp handled per kind. It is seeded in the constructor so that
     * replies which landed before this screen opened are not treated as new.
     */
    private final int[] seen = new int[4];
    /**
     * Same role as seen, for GtsClientState.actionStamp.
     */
    private int seenAction;

    // Buy/sell/cancel confirmation (null = none).
    private MarketPackets.ItemListing confirming;
    /**
     * Read by drawConfirm and its yes button. confirmQty and confirmPrice are set only for kind 1
     * and are snapshots taken when List was pressed, so later edits to the boxes do not change a
     * pending confirmation.
     */
    private int confirmKind; // 0 buy, 1 sell, 2 cancel/retrieve
    private int confirmQty, confirmPrice;
    /**
     * While true, the buy, list, cancel and withdraw buttons are disabled. buyAt starts the
     * 15-second fallback in method_25393.
     */
    private boolean buying;
    private long buyAt;
    /**
     * Sequence number of the latest buy, sell, retrieve or withdraw packet; poll() accepts an
     * action result only when its seq equals this value.
     */
    private int buySeq;
    // Feedback from the last action result.
    private String flash = "";
    private boolean flashOk;
    private long flashAt;

    /**
     * Keys combine material, quantity, nbt and wrap width, giving one entry per distinct stack and
     * width. Entries are never removed while the screen exists.
     */
    private final Map<String, List<class_5481>> loreCache = new HashMap<>();

    /**
     * Parsed each frame from the sell boxes by drawSellPanel and read later in the same
     * drawDetails call to enable the List button, so the panel must be drawn before that check.
     */
    private int typedQty, typedPrice;

    @Override protected BaseScreen.Palette palette() { return BaseScreen.Palette.TEAL; }
    @Override protected class_2960 toldo() { return TOLDO_TEAL; }

    public TradeScreen() { this(""); }
    /**
     * @param seller seller filter, or null/blank for none. A non-blank value pins the listing
     *               filter to that player.
     */
    public TradeScreen(String seller) {
        super(class_2561.method_43471("gts.title"));
        // A null or whitespace-only seller collapses to "", which leaves pinnedSeller false.
        this.sellerF = seller == null ? "" : seller.strip();
        this.pinnedSeller = !sellerF.isEmpty();
        // Starting from the current stamps means poll() only reacts to replies and action results
        // that arrive after this point.
        for (int kind = 0; kind < 4; kind++) seen[kind] = GtsClientState.itemStamp[kind];
        seenAction = GtsClientState.actionStamp;
        search.method_47404(class_2561.method_43471("gts.items.search").method_27692(class_124.field_1063));
        maxPriceField.method_47404(class_2561.method_43471("gts.items.maxprice").method_27692(class_124.field_1063));
        // Only the browse view is requested up front. Other views are requested when their tab is
        // chosen in goTo, or by the periodic refresh.
        request(0);
    }

    /** Builds and sends a request for one view kind, recording the seq so poll() can match the reply. */
    private void request(int kind) {
        // request is a no-op when the server cannot receive the packet, which is why callers never
        // check supported themselves.
        if (!supported) return;
        // Only browse is paged by the server. Other kinds always ask for page 0 and are sliced
        // locally with pageOf.
        int wantPage = kind == 0 ? pageIdx : 0;
        seqs[kind]++;
        // The browse filters (search, sort, max price and seller) travel with every kind, not just
        // browse.
        ClientPlayNetworking.send(new MarketPackets.RequestItemsPayload(seqs[kind], kind, wantPage,
                search.method_1882().trim(), sort, num(maxPriceField.method_1882()), sellerF));
        // Any request, not only a browse one, pushes back the 15-second periodic refresh.
        lastRequest = System.currentTimeMillis();
        // Remembering what browse last sent lets markEdited ignore keys that leave both filters
        // unchanged.
        if (kind == 0) {
            lastQuery = search.method_1882();
            lastMax = maxPriceField.method_1882();
        }
    }

    /** Requests the view currently on screen. */
    private void refreshView() { request(view - 1); }

    /**
     * Any browse filter change restarts at the first page and drops the selection, because the old
     * selection may not be in the new results.
     */
    private void filtersChanged() {
        pageIdx = 0;
        selectedId = "";
        request(0);
    }

    /**
     * Clicking the current tab does nothing. A real switch clears selection and focus and requests
     * the new view at once, while any payload cached earlier for that view stays on screen until
     * the reply arrives.
     */
    private void goTo(int v) {
        if (view == v) return;
        view = v;
        selectedId = "";
        unfocus();
        refreshView();
    }

    /** Applies any fresh payload/action result from the client state; anything with a stale seq is dropped. */
    private void poll() {
        // Action outcome - refresh the visible page.
        if (GtsClientState.actionStamp != seenAction) {
            // The stamp is consumed even when the result is ignored, so an older action result is
            // never looked at again.
            seenAction = GtsClientState.actionStamp;
            MarketPackets.ActionResultPayload result = GtsClientState.action;
            // Only the result of the latest action sent from this screen ends the busy state and
            // shows feedback; a result with any other seq leaves buying unchanged.
            if (result != null && result.seq() == buySeq) {
                buying = false;
                flash = result.message();
                flashOk = result.ok();
                flashAt = System.currentTimeMillis();
                selectedId = "";
                // Re-requesting the visible view makes the grid reflect the item just bought,
                // listed, retrieved or withdrawn.
                refreshView();
            }
        }
        for (int kind = 0; kind < 4; kind++) {
            // A changed stamp means a new payload for that kind; an unchanged one is skipped
            // without being read.
            if (GtsClientState.itemStamp[kind] == seen[kind]) continue;
            seen[kind] = GtsClientState.itemStamp[kind];
            MarketPackets.ItemPagePayload payload = GtsClientState.items[kind];
            if (payload == null || payload.seq() != seqs[kind]) continue; // stale reply to a superseded request
            // A payload that passes the seq check replaces the cached one. data[kind] stays null
            // until the first matching reply, which the draw methods show as loading.
            data[kind] = payload;
            // Snap the browse page to the page the server returned.
            if (kind == 0) pageIdx = payload.page();
        }
    }

    /**
     * Keeps the view live: browse filters requery after a short pause, otherwise the current
     * view is refreshed once it goes stale.
     */
    @Override
    public void method_25393() {
        if (!supported) return;
        long now = System.currentTimeMillis();
        if (buying && now - buyAt > 15_000L) buying = false; // safety net if no action result ever lands
        // Debounce for typed browse filters. For example, a last key at t=1000 sends the query on
        // the first tick after t=1300, and each further edit moves editAt forward.
        if (view == 1 && dirty && now - editAt > 300L) {
            dirty = false;
            filtersChanged();
        } else if (now - lastRequest > 15_000L) {
            refreshView();
        }
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float pt) {
        // Without support, only the background and a centred outdated note are drawn.
        if (!supported) {
            super.method_25420(g, mx, my, pt);
            class_5250 note = class_2561.method_43471("gts.outdated");
            g.method_27535(font, note, (field_22789 - font.method_27525(note)) / 2, field_22790 / 2 - 4, RED);
            return;
        }
        // poll() runs at the start of every frame, so a reply that landed since the previous frame
        // is drawn straight away.
        poll();
        layoutCanvas(mx, my);
        // slots must be emptied before the view methods refill it; otherwise models from earlier
        // frames would pile up.
        slots.clear();
        super.method_25420(g, mx, my, pt);
        // Everything up to the matching pop is drawn in canvas units, translated by
        // originX/originY and scaled by scale as set by layoutCanvas.
        g.method_51448().method_22903();
        g.method_51448().method_46416(originX, originY, 0);
        g.method_51448().method_22905(scale, scale, 1f);
        blend();
        drawFrame(g, class_2561.method_43471("gts.title"));
        // The seller is handed to MarketScreen only if this screen was opened with one.
        btn(g, class_2561.method_43471("gts.switch.pokemon"), 528, 44, 94, 22, true,
                () -> class_310.method_1551().method_1507(new MarketScreen(pinnedSeller ? sellerF : "")));
        // Exactly one view body is drawn per frame; any view value other than 1, 2 or 3 draws
        // recent.
        switch (view) {
            case 1 -> drawBrowse(g);
            case 2 -> drawSell(g);
            case 3 -> drawMine(g);
            default -> drawRecent(g);
        }
        // The tabs come after the view body, and the confirm modal comes last so it sits above
        // both and can discard the click areas they registered.
        drawOverlay(g, true);
        drawTabs(g);
        if (confirming != null) drawConfirm(g);
        // The flash message stays for 6 seconds after the action result that set it.
        if (!flash.isEmpty() && System.currentTimeMillis() - flashAt < 6000)
            flashLine(g, fit(flash, VW), flashOk);
        g.method_51448().method_22909();
        // Items drawn last, after the canvas pose is popped.
        float spin = ItemStackUtil.spin();
        // Models are drawn in screen space, so each slot's canvas rectangle is mapped through
        // originX/originY and scale. For example, a 76x84 card slot at scale 2 gets a model 76 * 2
        // * 0.82 ≈ 125 pixels wide, centred on the slot. Slots flagged top, which only drawConfirm
        // sets, pass 450 instead of 0.
        for (ListingSlot slot : slots) {
            float cx = originX + (slot.x + slot.w / 2f) * scale;
            float cy = originY + (slot.y + slot.h / 2f) * scale;
            float px = Math.min(slot.w, slot.h) * scale * 0.82f;
            ItemStackUtil.draw(g, slot.stack, cx, cy, px, slot.top ? 450f : 0f, spin);
        }
    }

    /** True while the confirm modal is up. */
    @Override
    protected boolean dimmed() { return confirming != null; }

    private void drawTabs(class_332 g) {
        drawTabRow(g, new String[] { "gts.tab.browse", "gts.items.tab.sell", "gts.tab.mine", "gts.tab.recent" },
                view, this::goTo);
    }

    /** The selected listing, or the first on the page. */
    private MarketPackets.ItemListing pick(List<MarketPackets.ItemListing> page) {
        // Matching by id lets the selection survive a refresh that returns new records. When the
        // id is absent or empty, the first listing is used, and an empty page yields null.
        for (MarketPackets.ItemListing listing : page)
            if (listing.id().equals(selectedId)) return listing;
        return page.isEmpty() ? null : page.get(0);
    }

    /**
     * Builds a new stack on every call, so drawGrid and drawDetails each build their own for the
     * same listing every frame.
     */
    private static class_1799 stackOf(MarketPackets.ItemListing listing) {
        return ItemStackUtil.stack(listing.material(), listing.quantity(), listing.nbt());
    }

    /** The card grid: model, name, price, item count, time/status note, selection. */
    private void drawGrid(class_332 g, List<MarketPackets.ItemListing> page,
                          MarketPackets.ItemListing selected, int tab) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < page.size(); i++) {
            MarketPackets.ItemListing listing = page.get(i);
            // Row-major placement: index 5 is column 5 % 4 = 1 and row 5 / 4 = 1, so gx = 18 + 87
            // = 105 and gy = 74 + 129 = 203.
            int gx = GRID_X + (i % COLS) * (CARD_W + GAP);
            int gy = GRID_Y + (i / COLS) * (CARD_H + GAP);
            // Comparing by identity works because selected was picked from this same page list.
            boolean isSelected = listing == selected;
            // mouseVX/mouseVY are the mouse position in canvas units, matching the card
            // coordinates.
            boolean hover = in(mouseVX, mouseVY, gx, gy, CARD_W, CARD_H);
            box(g, gx, gy, CARD_W, CARD_H, isSelected ? CARD_SEL : hover ? CARD_HI : CARD);

            class_1799 stack = stackOf(listing);
            // The model area is inset 3 units from the card edges and is MODEL_H tall.
            slots.add(new ListingSlot(gx + 3, gy + 3, CARD_W - 6, MODEL_H, stack, false));

            text(g, fit(ItemStackUtil.name(stack), CARD_W - 8), gx + 4, gy + MODEL_H + 4, WHITE, false);
            // In the sell tab (1) the price is shown as a minimum, because listing.price() is the
            // floor that the typed price must reach.
            text(g, tab == 1 ? class_2561.method_43469("gts.min", priceFit(listing.price(), 42)).getString()
                                    : priceFit(listing.price(), CARD_W - 8),
                    gx + 4, gy + MODEL_H + 16, GOLD, true);
            // Stats row: item count, with a time or status note trailing.
            String count = class_2561.method_43469("gts.items.amount", listing.quantity()).getString();
            text(g, count, gx + 4, gy + MODEL_H + 28, MUTED, false);
            String detail = "";
            int detailColor = MUTED;
            // Trailing note by tab: time left in browse; expired or time left in own listings;
            // time since expiresAt in recent; and in sell, only a blocked note.
            if (tab == 0) detail = timeLeft(listing.expiresAt());
            else if (tab == 2) {
                boolean lapsed = listing.expiresAt() < now;
                detail = lapsed ? class_2561.method_43471("gts.expired").getString()
                        : timeLeft(listing.expiresAt());
                detailColor = lapsed ? RED : MUTED;
            } else if (tab == 3) detail = ago(listing.expiresAt());
            else if (!listing.blocked().isEmpty()) {
                detail = class_2561.method_43471("gts.blocked").getString();
                detailColor = RED;
            }
            // Clamp the trailing detail to the gap beside the count, so nothing collides or overflows.
            float detailRoom = CARD_W - 12 - tw(count);
            // Example: with a count 40 units wide, detailRoom is 82 - 12 - 40 = 30, and the detail
            // is right-aligned at gx + 78 minus its clipped width.
            if (!detail.isEmpty())
                text(g, fit(detail, detailRoom),
                        gx + CARD_W - 4 - Math.min(tw(detail), detailRoom), gy + MODEL_H + 28,
                        detailColor, false);
            String entryId = listing.id();
            // Capturing the id rather than the record keeps the selection valid across refreshes
            // that replace the page.
            hits.add(new HitBox(gx, gy, CARD_W, CARD_H, () -> selectedId = entryId));
        }
    }

    /**
     * The arrows wrap: on page 0 of 3, "<" jumps to page 2, and on page 2 ">" jumps to 0; with a
     * single page both are disabled. The label shows the page 1-based and is centred over the
     * 343-unit span starting at x 18.
     */
    private void pager(class_332 g, int page, int pages, int total, IntConsumer jump) {
        btn(g, "<", 18, 332, 70, 22, pages > 1, () -> jump.accept(page > 0 ? page - 1 : pages - 1));
        btn(g, ">", 291, 332, 70, 22, pages > 1, () -> jump.accept(page + 1 < pages ? page + 1 : 0));
        class_5250 label = class_2561.method_43469("gts.page", page + 1, pages, total);
        text(g, label, 18 + (343 - tw(label)) / 2f, mid(332, 22), MUTED, false);
    }

    private void loading(class_332 g) {
        class_5250 label = class_2561.method_43471("gts.loading");
        text(g, label, 320 - tw(label) / 2f, 204, MUTED, true);
    }

    private void emptyNote(class_332 g, String key) {
        class_5250 label = class_2561.method_43471(key);
        text(g, label, 18 + (343 - tw(label)) / 2f, 204, MUTED, true);
    }

    /**
     * Both ends are clamped to the list size, so a page past the end gives an empty list instead
     * of throwing. For example, 9 items on page 1 gives indices 8 to 9, one entry. The result is a
     * subList view backed by all.
     */
    private static <T> List<T> pageOf(List<T> all, int page) {
        int from = Math.min(all.size(), page * PER_PAGE), to = Math.min(all.size(), from + PER_PAGE);
        return all.subList(from, to);
    }

    /**
     * Ceiling division with a floor of one page: 0 items gives 1, 8 gives 1 and 9 gives 2.
     */
    private static int pagesOf(int total) {
        return Math.max(1, (total + PER_PAGE - 1) / PER_PAGE);
    }

    // Browse: search + price + sort over the left column, detail panel on the right.
    private void drawBrowse(class_332 g) {
        input(g, search, 18, 44, 196, 22, false);
        input(g, maxPriceField, 222, 44, 90, 22, false);
        // Sort mode 3 uses an item-specific label key; the other modes use the shared sort keys.
        String mode = sort == 3 ? class_2561.method_43471("gts.isort.3").getString()
                : class_2561.method_43471("gts.sort." + sort).getString();
        // While the trade is scoped to one player, show who and an x to scope back out.
        if (!sellerF.isBlank())
            btn(g, "\u00d7 " + sellerF, 428, 44, 92, 22, true, CARD, () -> {
                // Clearing the seller changes only the browse query; pinnedSeller keeps its value.
                sellerF = "";
                filtersChanged();
            });
        btn(g, mode, 320, 44, 100, 22, true, () -> {
            // Sort cycles through five modes, wrapping from 4 back to 0, and restarts at page 0.
            sort = (sort + 1) % 5;
            filtersChanged();
        });

        MarketPackets.ItemPagePayload payload = data[0];
        // null means no matching browse reply has arrived yet.
        if (payload == null) {
            loading(g);
            return;
        }
        // A failed reply shows its message centred in place of the grid, detail panel and pager.
        if (!payload.ok()) {
            String err = fit(payload.message(), 560);
            text(g, err, 320 - tw(err) / 2f, 204, RED, true);
            return;
        }
        List<MarketPackets.ItemListing> page = payload.entries();
        MarketPackets.ItemListing selected = pick(page);
        drawGrid(g, page, selected, 0);
        if (page.isEmpty()) emptyNote(g, "gts.items.empty");
        drawDetails(g, selected, 0);
        // Browse paging goes through the server: the pager only records the wanted page and
        // requests it, and poll() later sets pageIdx to whatever page the reply reports.
        pager(g, payload.page(), payload.pages(), payload.total(), p -> {
            pageIdx = p;
            request(0);
        });
    }

    // Sell: items available for listing, paged locally.
    private void drawSell(class_332 g) {
        MarketPackets.ItemPagePayload payload = data[1];
        if (payload == null) {
            loading(g);
            return;
        }
        // used and limit come from the sell payload; drawDetails reads the same two values to
        // decide whether the listing limit is reached.
        class_5250 count = class_2561.method_43469("gts.items.sell.title", payload.used(), payload.limit());
        text(g, count, 18, mid(44, 22), WHITE, true);
        List<MarketPackets.ItemListing> all = payload.entries();
        int pages = pagesOf(all.size());
        // Clamped every frame because the scroll handler only clamps at zero and the entry list
        // can shrink after a refresh; for example, sellPageIdx 3 with 10 entries (2 pages) becomes
        // 1.
        sellPageIdx = Math.max(0, Math.min(sellPageIdx, pages - 1));
        List<MarketPackets.ItemListing> page = pageOf(all, sellPageIdx);
        MarketPackets.ItemListing selected = pick(page);
        drawGrid(g, page, selected, 1);
        if (all.isEmpty()) emptyNote(g, "gts.items.sell.empty");
        drawDetails(g, selected, 1);
        pager(g, sellPageIdx, pages, all.size(), p -> sellPageIdx = p);
    }

    // My Listings: totals live with the Withdraw button in the header.
    private void drawMine(class_332 g) {
        MarketPackets.ItemPagePayload payload = data[2];
        if (payload == null) {
            loading(g);
            return;
        }
        // The header counts the entries returned, not payload.used().
        class_5250 count = class_2561.method_43469("gts.mine.title", payload.entries().size(), payload.limit());
        text(g, count, 18, mid(44, 22), WHITE, true);
        // Withdraw is enabled only with a positive balance and no pending action. It skips the
        // confirm modal and sends at once, sharing buySeq so that poll() clears buying when its
        // result arrives.
        btn(g, class_2561.method_43471("gts.withdraw"), 414, 44, 100, 22, payload.balance() > 0 && !buying, BUY_GREEN, () -> {
            buying = true;
            buyAt = System.currentTimeMillis();
            ClientPlayNetworking.send(new MarketPackets.WithdrawPayload(++buySeq));
        });
        class_5250 earnings = class_2561.method_43469("gts.mine.balance", price(payload.balance()));
        text(g, earnings, 406 - tw(earnings), mid(44, 22), GOLD, true);
        List<MarketPackets.ItemListing> all = payload.entries();
        int pages = pagesOf(all.size());
        // Same per-frame clamp as the sell view.
        minePageIdx = Math.max(0, Math.min(minePageIdx, pages - 1));
        List<MarketPackets.ItemListing> page = pageOf(all, minePageIdx);
        MarketPackets.ItemListing selected = pick(page);
        drawGrid(g, page, selected, 2);
        if (all.isEmpty()) emptyNote(g, "gts.mine.empty");
        drawDetails(g, selected, 2);
        pager(g, minePageIdx, pages, all.size(), p -> minePageIdx = p);
    }

    // Recent: read-only list of sold listings.
    private void drawRecent(class_332 g) {
        MarketPackets.ItemPagePayload payload = data[3];
        if (payload == null) {
            loading(g);
            return;
        }
        class_5250 title = class_2561.method_43471("gts.recent.title");
        text(g, title, 18, mid(44, 22), WHITE, true);
        List<MarketPackets.ItemListing> all = payload.entries();
        int pages = pagesOf(all.size());
        recentPageIdx = Math.max(0, Math.min(recentPageIdx, pages - 1));
        List<MarketPackets.ItemListing> page = pageOf(all, recentPageIdx);
        MarketPackets.ItemListing selected = pick(page);
        drawGrid(g, page, selected, 3);
        if (all.isEmpty()) emptyNote(g, "gts.recent.empty");
        drawDetails(g, selected, 3);
        pager(g, recentPageIdx, pages, all.size(), p -> recentPageIdx = p);
    }

    /** Lore lines wrapped to the given width, first visual line of each; cached per listing and width. */
    private List<class_5481> loreLines(MarketPackets.ItemListing listing, class_1799 stack, int width) {
        // The key leaves out the listing id, so identical stacks share wrapped lore. Width is
        // included because wrapping depends on it.
        String key = listing.material() + '|' + listing.quantity() + '|' + listing.nbt() + '|' + width;
        return loreCache.computeIfAbsent(key, k -> {
            List<class_5481> out = new ArrayList<>();
            // Each lore line is wrapped, but only its first wrapped piece is kept, so a long line
            // is cut short instead of spreading over several rows.
            for (class_2561 line : ItemStackUtil.lore(stack))
                for (class_5481 wrapped : font.method_1728(line, width)) {
                    out.add(wrapped);
                    break; // one visual line per tooltip line
                }
            return out;
        });
    }

    /**
     * The selected listing's detail panel: title + amount, a 90px model square, price/footer/action
     * on the left, tooltip lore the rest of the panel width. mode: 0 buy, 1 sell, 2 cancel, 3 sold.
     */
    private void drawDetails(class_332 g, MarketPackets.ItemListing listing, int mode) {
        box(g, DET_X, DET_Y, DET_W, DET_H, PANEL);
        // The panel background is drawn even with nothing selected, such as on an empty page.
        if (listing == null) return;
        int dx = DET_X + 8;
        class_1799 stack = stackOf(listing);
        String hold = class_2561.method_43469("gts.items.amount", listing.quantity()).getString();
        // The name is clipped so that it and the amount fit together in the 232-unit row.
        text(g, fit(ItemStackUtil.name(stack), 232 - tw(hold)), dx, DET_Y + 7, WHITE, true);
        text(g, hold, DET_X + DET_W - 8 - tw(hold), DET_Y + 7, MUTED, false);
        int py = DET_Y + 24;
        box(g, dx, py, 90, 90, BODY);
        slots.add(new ListingSlot(dx + 2, py + 2, 86, 86, stack, false));

        int ix = dx, iy = py + 90 + 6, lh = 12;
        // Sell mode replaces the price and seller block with the editable boxes; every other mode
        // shows the listing price first.
        if (mode == 1) drawSellPanel(g, listing, ix, iy, 90);
        else {
            text(g, fit(price(listing.price()), 90), ix, iy, GOLD, true);
            if (mode == 3) {
                text(g, fit(class_2561.method_43469("gts.sold_to", listing.buyer()).getString(), 90), ix, iy + lh, MUTED, false);
                text(g, fit(class_2561.method_43469("gts.sold_by", listing.seller()).getString(), 90), ix, iy + 2 * lh, MUTED, false);
                text(g, class_2561.method_43469("gts.sold_ago", ago(listing.expiresAt())).getString(), ix, iy + 3 * lh, MUTED, false);
            } else if (mode == 2) {
                boolean lapsed = listing.expiresAt() < System.currentTimeMillis();
                text(g, lapsed ? class_2561.method_43471("gts.expired").getString()
                        : class_2561.method_43469("gts.time", timeLeft(listing.expiresAt())).getString(), ix, iy + lh, lapsed ? RED : MUTED, false);
            } else {
                text(g, fit(listing.seller(), 90), ix, iy + lh, MUTED, false);
                text(g, class_2561.method_43469("gts.time", timeLeft(listing.expiresAt())).getString(), ix, iy + 2 * lh, MUTED, false);
            }
        }

        // Tooltip lore takes the whole width to the right of the model + price block.
        int tx = dx + 90 + 8, tw = DET_W - 90 - 8 - 16, ly = py, bottom = DET_Y + DET_H - 28;
        // Items this client can't fully read get an unknown-item note.
        if (ItemStackUtil.degraded(listing.material(), listing.quantity(), listing.nbt())) {
            text(g, fit(class_2561.method_43471("gts.items.unknown").getString(), tw), tx, ly, MUTED, false);
            ly += 12;
        }
        // With no unknown-item note, ly = py = 98 and bottom = 74 + 280 - 28 = 326, so (326 - 6 -
        // 98) / 11 = 20 lines of 11 units fit; the note costs one of them.
        int maxLines = (bottom - 6 - ly) / 11;
        // The wrap width is in screen pixels, so the 142-unit canvas width is multiplied by scale,
        // and a change of scale creates new cache entries.
        List<class_5481> lore = loreLines(listing, stack, Math.round(tw * scale));
        for (int i = 0; i < Math.min(lore.size(), maxLines); i++)
            text(g, lore.get(i), tx, ly + i * 11, WHITE, false);

        if (mode == 0) {
            // Own listings are found by a case-insensitive name match and get a disabled button.
            boolean own = listing.seller().equalsIgnoreCase(class_310.method_1551().method_1548().method_1676());
            btn(g, class_2561.method_43471(own ? "gts.own" : "gts.buy"), dx, bottom, 240, 22,
                    !own && !buying, BUY_GREEN, () -> {
                        confirming = listing;
                        confirmKind = 0;
                    });
        } else if (mode == 2) {
            boolean lapsed = listing.expiresAt() < System.currentTimeMillis();
            btn(g, class_2561.method_43471(lapsed ? "gts.take_back" : "gts.cancel_listing"), dx, bottom, 240, 22,
                    !buying, lapsed ? BUY_GREEN : BUY_RED, () -> {
                        confirming = listing;
                        confirmKind = 2;
                    });
        } else if (mode == 1) {
            MarketPackets.ItemPagePayload mine = data[1];
            // full stays false until the sell payload has arrived.
            boolean full = mine != null && mine.used() >= mine.limit();
            // List needs an unblocked item, a quantity from 1 to the stack size, a price at least
            // the minimum, room under the limit and no pending action. For example, with a stack
            // of 16 and a minimum of 100, a quantity of 20 disables it, while 16 at 150 enables
            // it.
            boolean ok = listing.blocked().isEmpty() && typedQty >= 1 && typedQty <= listing.quantity()
                    && typedPrice >= listing.price() && !full && !buying;
            // Copies are captured so the confirmation uses the values shown when the button was
            // clicked.
            int qty = typedQty, value = typedPrice;
            btn(g, class_2561.method_43471(full ? "gts.limit_reached" : "gts.list"), dx, bottom, 240, 22, ok, BUY_GREEN, () -> {
                confirming = listing;
                confirmKind = 1;
                confirmQty = qty;
                confirmPrice = value;
            });
        }
    }

    /** Sell mode: quantity and price boxes, defaulted per selected card, with a min/receive readout. */
    private void drawSellPanel(class_332 g, MarketPackets.ItemListing listing, int ix, int iy, int iw) {
        // Default the boxes again only when a different card is selected - never clobber typed input.
        String key = listing.id() + '|' + listing.material() + '|' + listing.quantity();
        // Because the key includes the quantity, a refresh that changes the stack size also resets
        // the boxes.
        if (!key.equals(sellFor)) {
            sellFor = key;
            qtyField.method_1852(String.valueOf(listing.quantity()));
            priceField.method_1852(String.valueOf(listing.price()));
        }
        text(g, class_2561.method_43471("gts.items.qty").getString(), ix, iy - 2, MUTED, false);
        input(g, qtyField, ix, iy + 8, iw, 20, false);
        text(g, class_2561.method_43471("gts.price_label").getString(), ix, iy + 32, MUTED, false);
        input(g, priceField, ix, iy + 42, iw, 20, false);
        // Parsed every frame after any defaulting, so typedQty and typedPrice always follow the
        // current box values.
        typedQty = num(qtyField.method_1882());
        typedPrice = num(priceField.method_1882());
        // Only the first failing rule is shown, checked in this order: blocked reason, quantity
        // range, minimum price. Otherwise a receive label appears above the typed price.
        if (!listing.blocked().isEmpty())
            text(g, fit(listing.blocked(), iw), ix, iy + 66, RED, false);
        else if (typedQty < 1 || typedQty > listing.quantity())
            text(g, fit("1 - " + listing.quantity(), iw), ix, iy + 66, RED, false);
        else if (typedPrice < listing.price())
            text(g, fit(class_2561.method_43469("gts.min", price(listing.price())).getString(), iw), ix, iy + 66, RED, false);
        else
            text(g, fit(class_2561.method_43471("gts.items.receive.short").getString(), iw), ix, iy + 66, MUTED, false);
        text(g, fit(price(typedPrice), iw), ix, iy + 77, GOLD, true);
    }

    /** Confirmation modal for buying, listing, and cancelling or retrieving a listing. */
    private void drawConfirm(class_332 g) {
        // The modal is drawn 400 units forward in depth, above everything drawn so far this frame.
        g.method_51448().method_22903();
        g.method_51448().method_46416(0, 0, 400f);
        // Clearing hits, fieldHits and slots drops everything the view registered this frame, so
        // only the modal's buttons react and only its model is drawn.
        hits.clear();
        fieldHits.clear();
        slots.clear();
        dim(g);
        // Swallow clicks anywhere outside the modal.
        hits.add(new HitBox(0, 0, VW, VH, () -> { }));
        MarketPackets.ItemListing pick = confirming;
        class_1799 stack = stackOf(pick);

        // Modal geometry (GUI units).
        int mw = 364, mh = 210;
        int mx = 124, my = 73;
        int ix = mx + 21, iy = my + 24;
        confirmFrame(g, mx, my);
        // Clicks on the modal body itself do nothing.
        hits.add(new HitBox(mx, my, CONFIRM_W, CONFIRM_H, () -> {
        }));

        // Big model on the left; text stack on the right.
        slots.add(new ListingSlot(ix + 10, iy + 12, 128, 150, stack, true));
        int tx = ix + 150, tw = mw - 176;
        // lapsed matters only for kind 2, where it chooses the retrieve title over the cancel
        // title.
        boolean lapsed = pick.expiresAt() < System.currentTimeMillis();
        String titleKey = confirmKind == 0 ? "gts.items.confirm"
                : confirmKind == 1 ? "gts.items.confirm.sell"
                : lapsed ? "gts.items.confirm.retrieve" : "gts.items.confirm.cancel";
        // A sale shows the quantity typed in the box; buy and retrieve show the whole listing
        // quantity.
        int amount = confirmKind == 1 ? confirmQty : pick.quantity();
        text(g, class_2561.method_43471(titleKey), tx, iy + 14, WHITE, true);
        text(g, fit(ItemStackUtil.name(stack), tw), tx, iy + 40, WHITE, true);
        text(g, class_2561.method_43469("gts.items.amount", amount).getString(), tx, iy + 58, MUTED, false);
        if (confirmKind == 0) {
            text(g, price(pick.price()), tx, iy + 104, GOLD, true);
        } else if (confirmKind == 1) {
            text(g, price(confirmPrice), tx, iy + 104, GOLD, true);
            text(g, fit(class_2561.method_43469("gts.items.receive", price(confirmPrice)).getString(), tw), tx, iy + 122, MUTED, false);
        } else {
            text(g, fit(class_2561.method_43471("gts.items.confirm.back").getString(), tw), tx, iy + 104, MUTED, false);
        }
        btn(g, class_2561.method_43471(confirmKind == 0 ? "gts.buy.yes" : "gts.confirm.yes"),
                tx, iy + mh - 46, 90, 30, BUY_GREEN, BUY_GREEN_HI, () -> {
                    // Closing the modal and setting buying before the send disables the action
                    // buttons until poll() sees the matching result.
                    confirming = null;
                    buying = true;
                    buyAt = System.currentTimeMillis();
                    // Each branch pre-increments buySeq, so the packet and the awaited result
                    // share the new value.
                    switch (confirmKind) {
                        case 0 -> ClientPlayNetworking.send(new MarketPackets.BuyItemPayload(++buySeq, pick.id()));
                        // Sell sends the listing id parsed as an int, so sell-view ids must be
                        // decimal integers; otherwise Integer.parseInt throws
                        // NumberFormatException inside the click.
                        case 1 -> ClientPlayNetworking.send(new MarketPackets.SellItemPayload(++buySeq,
                                Integer.parseInt(pick.id()), confirmQty, confirmPrice));
                        default -> ClientPlayNetworking.send(new MarketPackets.RetrieveItemPayload(++buySeq, pick.id()));
                    }
                });
        // No only closes the modal; nothing is sent and buying is untouched.
        btn(g, class_2561.method_43471("gts.buy.no"), tx + 98, iy + mh - 46, 90, 30, BUY_RED, BUY_RED_HI, () -> confirming = null);
        g.method_51448().method_22909();
    }

    /**
     * Returns the first of the four inputs whose method_25370 reports true, or null if none does.
     */
    private class_342 focused() {
        for (class_342 field : new class_342[] { search, maxPriceField, qtyField, priceField })
            if (field.method_25370()) return field;
        return null;
    }

    private void unfocus() {
        for (class_342 field : new class_342[] { search, maxPriceField, qtyField, priceField })
            field.method_25365(false);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Clicks are routed with unfocus as the callback passed to routeClick.
        if (!supported) return super.method_25402(mx, my, button);
        return routeClick(mx, my, button, this::unfocus);
    }

    /** Scrolling pages through the current view. */
    @Override
    public boolean method_25401(double mx, double my, double h, double v) {
        // Scrolling is ignored while the confirm modal is open.
        if (!supported || confirming != null) return false;
        // A negative v moves forward one page; any other value moves back one.
        int dir = v < 0 ? 1 : -1;
        switch (view) {
            case 1 -> {
                MarketPackets.ItemPagePayload payload = data[0];
                if (payload == null) return false;
                int page = payload.page() + dir;
                // Browse pages are bounded by the reply's page count and stop at the ends instead
                // of wrapping.
                if (page >= 0 && page < payload.pages()) {
                    pageIdx = page;
                    request(0);
                }
            }
            // Local views clamp only at zero here; their draw methods clamp the upper end on the
            // next frame.
            case 2 -> sellPageIdx = Math.max(0, sellPageIdx + dir);
            case 3 -> minePageIdx = Math.max(0, minePageIdx + dir);
            default -> recentPageIdx = Math.max(0, recentPageIdx + dir);
        }
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        if (!supported) return super.method_25404(key, scan, mods);
        // Escape first closes an open confirmation, and otherwise removes input focus,
        // before anything reaches the base screen.
        if (key == GLFW.GLFW_KEY_ESCAPE && confirming != null) {
            confirming = null;
            return true;
        }
        class_342 focus = focused();
        if (focus != null) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                unfocus();
                return true;
            }
            focus.method_25404(key, scan, mods);
            // Only edits to the browse filters start the debounce; the quantity and price boxes
            // are read directly each frame.
            if (focus == search || focus == maxPriceField) markEdited();
            return true;
        }
        return super.method_25404(key, scan, mods);
    }

    @Override
    public boolean method_25400(char ch, int codePoint) {
        if (!supported) return false;
        class_342 focus = focused();
        if (focus != null) {
            // Typed characters follow the same path as keys: they go to the focused input, and the
            // two filter inputs mark the browse query as edited.
            boolean typed = focus.method_25400(ch, codePoint);
            if (focus == search || focus == maxPriceField) markEdited();
            return typed;
        }
        return super.method_25400(ch, codePoint);
    }

    private void markEdited() {
        // Returns early when both filter values still equal what browse last sent, so no requery
        // is scheduled.
        if (search.method_1882().equals(lastQuery) && maxPriceField.method_1882().equals(lastMax)) return;
        dirty = true;
        editAt = System.currentTimeMillis();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * One model to draw this frame: a canvas rectangle, the stack, and whether it takes the raised
     * value that drawConfirm uses.
     */
    private record ListingSlot(int x, int y, int w, int h, class_1799 stack, boolean top) { }
}
