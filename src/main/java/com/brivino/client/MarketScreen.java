/*
 * Runs a client-side market for party Pokémon with four views: browse listings with search,
 * filters and sort; list a party Pokémon at a chosen price; manage one's own listings and a
 * withdrawable balance; and recent sales. Each view sends a numbered request packet. poll() takes
 * a reply from GtsClientState only when its stamp has changed and its sequence number matches the
 * latest request, so late replies are ignored. Drawing happens in a scaled 640x400 chrome space,
 * while model previews, the stat panel and badge icons are queued during that pass and drawn
 * afterwards. The filters and confirmation modals clear the hit lists and capture clicks, the
 * wheel and Escape until they close.
 */
package com.brivino.client;

import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.pokemon.Natures;
import com.cobblemon.mod.common.pokemon.Nature;
import com.brivino.market.MarketPackets;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_5250;
import org.lwjgl.glfw.GLFW;

/**
 * Pokémon market screen: browse listings, list party Pokémon, manage own listings and see
 * recent sales. Layout, hit-testing and input routing come from BaseScreen.
 */
public final class MarketScreen extends BaseScreen {

    // listing grid: 4 columns x 2 rows, cards with the model drawn big inside
    private static final int GRID_X = 18, GRID_Y = 74;
    /**
     * Cards step by CARD_W+GAP across and CARD_H+GAP down, so card i sits at column i % COLS and
     * row i / COLS. Four columns by two rows gives PER_PAGE = 8, which is also the client-side
     * page size of the mine and recent views.
     */
    private static final int CARD_W = 82, CARD_H = 124;
    private static final int GAP = 5, MODEL_H = 84;
    private static final int COLS = 4, PER_PAGE = 8;

    // detail panel
    private static final int DET_X = 366, DET_Y = 74, DET_W = 256, DET_H = 280;

    // browse search
    private final class_342 search = field(40, false);
    // sell-panel price input
    private final class_342 priceField = field(10, true);

    // filters modal inputs
    private final class_342 levelField = field(3, true);
    /**
     * These modal inputs reach the applied filters (minLevel, maxPrice, natureF, abilityF,
     * sellerF) only through the Apply button. openFilters rewrites them from the applied values on
     * every opening, so edits made without applying are dropped.
     */
    private final class_342 maxPriceField = field(10, true);
    private final class_342 natureField = field(16, false);
    private final class_342 abilityField = field(20, false);
    private final class_342 sellerField = field(16, false);
    // model previews recorded while drawing (chrome space), drawn after the scaled pass
    private final List<Slot> slots = new ArrayList<>();
    /**
     * Hover text for a badge icon. It is reset at the start of every frame and drawn last by
     * drawTooltip; empty means no tooltip.
     */
    private String tooltip = "";
    /**
     * Deferred badge icons stored as {texture, x, y, size}. icon() queues them while no modal is
     * open, and they are drawn after the model previews at z 900 so they stay over the models.
     */
    private final List<Object[]> frontIcons = new ArrayList<>();
    /**
     * Whether the server accepts the market request packet. When false, every request is skipped
     * and only the outdated message is drawn.
     */
    private final boolean supported;
    // 1 browse, 2 sell, 3 mine, 4 recent
    private int view = 1;
    private int detailTab;        // 0 IVs, 1 EVs in the fallback hexagon
    /**
     * Sort order index 0..4. It is sent with every browse request and cycled by the sort button.
     */
    private int sort;
    /**
     * minPerfect cycles 0..6 in the modal. pageIdx is the browse page sent to the server and is
     * replaced by the page the reply reports. A zero minLevel or maxPrice means no bound.
     */
    private int minPerfect, pageIdx, minLevel, maxPrice;
    private boolean shinyOnly, alphaOnly;
    private boolean filtersOpen;
    // nature/ability filter ids (empty = any)
    private String natureF = "", abilityF = "";
    // seller filter (empty = anyone)
    private String sellerF;
    // opened for a given seller: kept when switching to the item screen
    private final boolean pinnedSeller;
    /**
     * Search text as of the last browse request. markEdited starts the debounce only when the text
     * differs from it.
     */
    private String lastQuery = "";
    /**
     * Time of the last search edit. While dirty is set, the tick sends a browse request once 300
     * ms pass with no further edit.
     */
    private long editAt;
    /**
     * Time of the latest request of any kind. The tick refreshes the current view when 15 s pass
     * without one.
     */
    private long lastRequest;
    private boolean dirty;
    /**
     * Latest accepted reply for each view. Null means nothing has arrived yet, and that view shows
     * the loading note.
     */
    private MarketPackets.MarketPagePayload data;
    private MarketPackets.PartyPagePayload partyData;
    private MarketPackets.MinePagePayload mineData;
    private MarketPackets.RecentPagePayload recentData;
    /**
     * Each counter is raised before a request of its kind, and a reply is accepted only when it
     * carries the current value.
     */
    private int seq, partySeq, mineSeq, recentSeq;
    /**
     * GtsClientState stamps this screen has already processed. A changed stamp tells poll() there
     * is a new reply to inspect.
     */
    private int seenMarket, seenParty, seenMine, seenRecent, seenAction;
    private int minePageIdx, recentPageIdx;
    /**
     * Id of the selected card, empty for none. pick() falls back to the first card when the id is
     * empty or no longer in the list.
     */
    private String selectedId = "";
    /**
     * Listing id the price field was last filled for, so the field is refilled only when the
     * selection changes.
     */
    private String priceFor = "";
    /**
     * Listing shown in the confirmation dialog, null when none is open. confirmKind is 0 for buy,
     * 1 for sell and 2 for cancel or take back; confirmPrice holds the price captured when the
     * sell dialog opened.
     */
    private MarketPackets.Listing confirming;
    private int confirmKind;
    private int confirmPrice;
    /**
     * True from sending a buy, sell, retrieve or withdraw until its result arrives or 15 s pass.
     * While set, those buttons are disabled so one action is in flight at a time, and buySeq
     * identifies its result.
     */
    private boolean buying;
    private long buyAt;
    private int buySeq;
    /**
     * Result message of the last action. It is shown for 6 s after flashAt, and flashOk picks its
     * colour.
     */
    private String flash = "";
    private boolean flashOk;
    private long flashAt;
    private final CobblemonStatPanel stats = new CobblemonStatPanel();
    /**
     * Maps a detail key to the time it was last requested, so ensureDetail asks again only after 5
     * s. poll() removes the entry when a reply for that key arrives.
     */
    private final Map<String, Long> pendingDetail = new HashMap<>();
    private int detailSeq;
    private int seenDetail;
    /**
     * Set by drawDetails when the stat panel should be drawn this frame, with its screen-space
     * corner in statRawX/statRawY. It also gates the panel's click handling.
     */
    private boolean statVisible;
    private int statRawX, statRawY;
    private float tickDelta;
    private static final class_2960 ALPHA_MARK = class_2960.method_60655("cobblemon",
        "textures/gui/mark/mark_alpha.png");
    private static final class_2960 NEUTERED_MARK = class_2960.method_60655("gts", "textures/gui/mark_neutered.png");
    private static final class_2960 FILTERS_FRAME = class_2960.method_60655("gts", "textures/gui/filters.png");
    /**
     * Size of the filters frame sprite. The modal is centred on it, which puts the panel's corner
     * at (124, 70) in chrome space.
     */
    private static final int FILTERS_W = 391, FILTERS_H = 260;
    /**
     * Each combo keeps its options, selected id, last seen text and dropdown scroll across modal
     * openings.
     */
    private final ComboState natureCombo = new ComboState();
    private final ComboState abilityCombo = new ComboState();
    // level slider: value and its chrome-space track, set each frame
    private int levelVal;
    /**
     * Slider track in chrome space, rewritten by levelRow every frame. The mouse handlers read it
     * to hit-test and to map an x position to a level, using the last drawn frame's values.
     */
    private int slX, slY, slW;
    private boolean draggingLevel;
    /**
     * Price read from the price field each frame by drawSellPanel. sellNote and sellButton read it
     * later in the same frame.
     */
    private int typedPrice;

    public MarketScreen() {
        this("");
    }

    /** A non-blank `seller` starts the browse view filtered to that seller's listings. */
    public MarketScreen(String seller) {
        super(class_2561.method_43471("gts.title"));
        // A null or blank seller leaves the seller filter empty. pinnedSeller records a non-blank
        // start so the item-screen button can pass that seller on.
        this.sellerF = seller == null ? "" : seller.strip();
        this.pinnedSeller = !sellerF.isEmpty();
        // don't show a stale market page before this screen's request is answered
        GtsClientState.market = null;
        // Copying the current stamps means replies that arrived before this screen opened are not
        // treated as new by poll().
        seenMarket = GtsClientState.marketStamp;
        seenAction = GtsClientState.actionStamp;
        seenParty = GtsClientState.partyStamp;
        seenMine = GtsClientState.mineStamp;
        seenRecent = GtsClientState.recentStamp;
        seenDetail = GtsClientState.detailStamp;
        // Checked once. If the server cannot receive the request packet, the screen stays
        // unsupported for its whole lifetime.
        this.supported = ClientPlayNetworking.canSend(MarketPackets.RequestMarketPayload.ID);
        search.method_47404(class_2561.method_43471("gts.search").method_27692(class_124.field_1063));
        natureField.method_47404(class_2561.method_43471("gts.f.any").method_27692(class_124.field_1063));
        abilityField.method_47404(class_2561.method_43471("gts.f.any").method_27692(class_124.field_1063));
        sellerField.method_47404(class_2561.method_43471("gts.f.any").method_27692(class_124.field_1063));
        // The first browse request is sent from the constructor, matching the initial view of 1.
        request();
    }

    // --- requests / responses --------------------------------------------

    private void request() {
        // seq is incremented before sending so the reply can be matched. The trimmed search text
        // and every applied filter travel together, so each request carries the full filter set.
        if (!supported) return;
        ClientPlayNetworking.send(new MarketPackets.RequestMarketPayload(++seq,
            pageIdx, search.method_1882().trim(), sort, shinyOnly, minPerfect,
            maxPrice, alphaOnly, minLevel, natureF, abilityF, sellerF));
        lastRequest = System.currentTimeMillis();
        // Stores the untrimmed text, which is the form markEdited compares against.
        lastQuery = search.method_1882();
    }

    /**
     * Party, own-listing and recent requests carry only a sequence number. They also reset
     * lastRequest, which restarts the 15 s refresh timer.
     */
    private void requestParty() {
        if (!supported) return;
        ClientPlayNetworking.send(new MarketPackets.RequestPartyPayload(++partySeq));
        lastRequest = System.currentTimeMillis();
    }

    private void requestMine() {
        if (!supported) return;
        ClientPlayNetworking.send(new MarketPackets.RequestMinePayload(++mineSeq));
        lastRequest = System.currentTimeMillis();
    }

    private void requestRecent() {
        if (!supported) return;
        ClientPlayNetworking.send(new MarketPackets.RequestRecentPayload(++recentSeq));
        lastRequest = System.currentTimeMillis();
    }

    /**
     * Any filter, sort or seller change returns to page 0 and clears the selection, because an old
     * page number or id may no longer apply.
     */
    private void filtersChanged() {
        pageIdx = 0;
        selectedId = "";
        request();
    }

    /**
     * Only the active view is re-requested; the other views keep their cached replies until shown
     * again.
     */
    private void refreshView() {
        switch (view) {
            case 1 -> request();
            case 2 -> requestParty();
            case 3 -> requestMine();
            default -> requestRecent();
        }
    }

    /** Requests the stat details for a key unless they are cached or were asked for in the last 5 s. */
    private void ensureDetail(String key) {
        // Returns early when the stat panel is unusable or already holds the key. Keys have the
        // form "<digit>:<id>": the digit becomes the request kind and the rest after the colon is
        // the id, so "1:3" asks for kind 1 and id "3".
        if (!supported || CobblemonStatPanel.broken() || CobblemonStatPanel.has(key)) return;
        long now = System.currentTimeMillis();
        Long last = pendingDetail.get(key);
        if (last != null && now - last < 5_000L) return;
        pendingDetail.put(key, now);
        ClientPlayNetworking.send(new MarketPackets.RequestDetailPayload(++detailSeq,
            key.charAt(0) - '0', key.substring(2)));
    }

    /**
     * Clicking the active tab does nothing. Any real switch clears the selection and field focus
     * and always re-requests the new view, so a tab never shows only cached data.
     */
    private void goTo(int v) {
        if (view == v) return;
        view = v;
        selectedId = "";
        unfocus();
        refreshView();
    }

    // --- polling ----------------------------------------------------------

    private void poll() {
        // The action result is checked first. Only the reply to this screen's latest action
        // (buySeq) ends the busy state, shows its message and reloads the view, because the action
        // may have changed the listings.
        if (GtsClientState.actionStamp != seenAction) {
            seenAction = GtsClientState.actionStamp;
            MarketPackets.ActionResultPayload a = GtsClientState.action;
            if (a != null && a.seq() == buySeq) {
                buying = false;
                flash = a.message();
                flashOk = a.ok();
                flashAt = System.currentTimeMillis();
                selectedId = ""; // the catalogue changed under the selection
                refreshView();
            }
        }
        if (GtsClientState.partyStamp != seenParty) {
            seenParty = GtsClientState.partyStamp;
            MarketPackets.PartyPagePayload p = GtsClientState.party;
            // A newer party reply replaces the sell list and forgets cached details with the "1:"
            // prefix, which detailKey gives only to sell-tab entries. Browse, mine and recent
            // details stay cached.
            if (p != null && p.seq() == partySeq) {
                partyData = p;
                // the party changed: drop only the cached sell-tab details
                CobblemonStatPanel.forget("1:");
            }
        }
        if (GtsClientState.mineStamp != seenMine) {
            seenMine = GtsClientState.mineStamp;
            MarketPackets.MinePagePayload p = GtsClientState.mine;
            if (p != null && p.seq() == mineSeq) mineData = p;
        }
        if (GtsClientState.recentStamp != seenRecent) {
            seenRecent = GtsClientState.recentStamp;
            MarketPackets.RecentPagePayload p = GtsClientState.recent;
            if (p != null && p.seq() == recentSeq) recentData = p;
        }
        // Detail replies are not checked against a sequence number. Any reply clears its key's
        // pending time, but only a successful one is stored, so a failed key may be requested
        // again at once.
        if (GtsClientState.detailStamp != seenDetail) {
            seenDetail = GtsClientState.detailStamp;
            MarketPackets.DetailJsonPayload p = GtsClientState.detail;
            if (p != null) {
                pendingDetail.remove(p.key());
                if (p.ok()) CobblemonStatPanel.store(p.key(), p.json());
            }
        }
        // The market page is handled last because this check returns early when the page has not
        // changed.
        if (GtsClientState.marketStamp == seenMarket) return;
        seenMarket = GtsClientState.marketStamp;
        MarketPackets.MarketPagePayload p = GtsClientState.market;
        if (p == null || p.seq() != seq) return;
        data = p;
        // Takes the page the server reports, which may differ from the one requested, so the next
        // paging step starts from it.
        pageIdx = p.page();
    }

    @Override
    public void method_25393() {
        if (!supported) return;
        long now = System.currentTimeMillis();
        if (buying && now - buyAt > 15_000) buying = false; // server stayed silent
        // Search typing is debounced: the browse request fires on the first tick more than 300 ms
        // after the last edit. Otherwise the active view is re-requested once 15 s have passed
        // since any request, which also brings in new listings.
        if (view == 1 && dirty && now - editAt > 300) {
            dirty = false;
            filtersChanged();
        } else if (now - lastRequest > 15_000) {
            refreshView();
        }
    }

    // --- drawing ----------------------------------------------------------

    private static String speciesName(String species) {
        // Drops a namespace prefix, so "cobblemon:pikachu" looks up the species key for "pikachu".
        // The bare id is passed to named() as the fallback text.
        String s = species.contains(":") ? species.substring(species.indexOf(':') + 1) : species;
        return named("cobblemon.species." + s + ".name", s);
    }

    private static String marks(MarketPackets.Listing e) {
        // Only shiny gets a text marker; alpha and neutered are shown as badge icons instead.
        return e.shiny() ? "★ " : "";
    }

    private void drawName(class_332 g, MarketPackets.Listing e, float x, float y,
                          float maxW, int color, boolean shadow) {
        text(g, fit(marks(e) + speciesName(e.species()), Math.round(maxW)), x, y, color, shadow);
    }

    /** Alpha names are red, shiny names gold. */
    private static int nameColor(MarketPackets.Listing e, int normal) {
        // When a listing is both alpha and shiny, the alpha colour wins.
        return e.alpha() ? ALPHA_RED : e.shiny() ? GOLD : normal;
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        // Saved so the model previews, drawn after the scaled pass is popped, animate with the
        // same partial tick.
        this.tickDelta = partialTick;
        if (!supported) {
            method_25420(g, mouseX, mouseY, partialTick);
            class_5250 msg = class_2561.method_43471("gts.outdated");
            g.method_27535(font, msg, (this.field_22789 - font.method_27525(msg)) / 2,
                this.field_22790 / 2 - 4, RED);
            return;
        }
        // Polling before layout lets this frame draw any reply that arrived since the previous
        // frame.
        poll();
        layoutCanvas(mouseX, mouseY);
        // The drawing below refills these per-frame queues. Clearing them here keeps last frame's
        // models, tooltip and icons from being drawn again.
        slots.clear();
        tooltip = "";
        frontIcons.clear();
        method_25420(g, mouseX, mouseY, partialTick);
        // Until the matching pop, everything is drawn in chrome space: translated to the canvas
        // origin and scaled, so all coordinates belong to the 640x400 layout.
        g.method_51448().method_22903();
        g.method_51448().method_46416(originX, originY, 0);
        g.method_51448().method_22905(scale, scale, 1);
        blend();
        drawFrame(g, class_2561.method_43471("gts.title"));
        btn(g, class_2561.method_43471("gts.switch.items"), 528, 44, 94, 22, true,
            () -> class_310.method_1551().method_1507(new TradeScreen(pinnedSeller ? sellerF : "")));
        // Reset every frame, so the stat panel disappears as soon as nothing is shown, a loading
        // or error view is drawn, or the hexagon branch is taken.
        statVisible = false;
        switch (view) {
            case 1 -> drawBrowse(g);
            case 2 -> drawSell(g);
            case 3 -> drawMine(g);
            default -> drawRecent(g);
        }
        drawOverlay(g, true);
        drawTabs(g);
        // Only one modal is drawn at a time, and the filters modal takes precedence. Each modal
        // clears the hit list and the slots so only its own controls respond.
        if (filtersOpen) drawFilters(g);
        else if (confirming != null) drawConfirm(g);
        if (!flash.isEmpty() && System.currentTimeMillis() - flashAt < 6_000) {
            flashLine(g, fit(flash, VW), flashOk);
        }
        g.method_51448().method_22909();

        // model previews last, in screen space
        for (Slot s : slots) {
            // Slot coordinates are in chrome space. They are mapped to screen pixels here because
            // the scaled pass has already been popped.
            int x = originX + Math.round(s.x * scale);
            int y = originY + Math.round(s.y * scale);
            if (s.top) {
                g.method_51448().method_22903();
                // models of the confirm dialog sit above the dialog
                g.method_51448().method_46416(0, 0, 450);
            }
            PokemonModelPreview.drawModel(g, x, y, Math.round(s.w * scale), Math.round(s.h * scale),
                s.e.species(), s.e.form(),
                s.e.shiny() ? new HashSet<>(List.of("shiny")) : new HashSet<>(), tickDelta);
            if (s.top) g.method_51448().method_22909();
        }
        // the stat panel goes over the details, only while no modal is open
        if (statVisible && confirming == null && !filtersOpen) {
            // statRawX/statRawY were converted to screen space by drawDetails, so the panel is
            // drawn without the canvas transform.
            stats.draw(g, statRawX, statRawY, mouseX, mouseY, partialTick);
        }
        // A final chrome-space pass at z 900 draws the deferred badges and the tooltip above the
        // models and the stat panel.
        g.method_51448().method_22903();
            g.method_51448().method_46416(originX, originY, 900);
            g.method_51448().method_22905(scale, scale, 1);
            blend();
            // Each entry's size value is used for both the drawn width and height, and the full
            // 32x32 texture is sampled.
            for (Object[] icon : frontIcons) g.method_25293((class_2960) icon[0], (Integer) icon[1], (Integer) icon[2], (Integer) icon[3], (Integer) icon[3], 0, 0, 32, 32, 32, 32);
        drawTooltip(g);
        g.method_51448().method_22909();
    }

    @Override
    protected boolean dimmed() {
        // BaseScreen uses this to tell whether a modal is open; icon() also checks it to decide
        // whether to defer badges.
        return filtersOpen || confirming != null;
    }

    private void drawTabs(class_332 g) {
        // Tab clicks go through goTo, which ignores a click on the active view.
        drawTabRow(g, new String[]{"gts.tab.browse", "gts.tab.sell", "gts.tab.mine", "gts.tab.recent"}, view, this::goTo);
    }

    private MarketPackets.Listing pick(List<MarketPackets.Listing> items) {
        // Returns the selected listing when it is in the list, otherwise the first listing, and
        // null only for an empty list.
        for (MarketPackets.Listing m : items) if (m.id().equals(selectedId)) return m;
        return items.isEmpty() ? null : items.get(0);
    }

    /** mode: 0 browse (time left), 1 sell (blocked note), 2 mine (red once expired), 3 recent (ago). */
    private void drawGrid(class_332 g, List<MarketPackets.Listing> items, MarketPackets.Listing shown, int mode) {
        // The time is read once so every card in this frame uses the same instant for expiry.
        long now = System.currentTimeMillis();
        for (int i = 0; i < items.size(); i++) {
            MarketPackets.Listing e = items.get(i);
            // For example i = 5 gives column 1 and row 1, so the card sits at x 18+87 = 105 and y
            // 74+129 = 203.
            int x = GRID_X + (i % COLS) * (CARD_W + GAP);
            int y = GRID_Y + (i / COLS) * (CARD_H + GAP);
            // The highlight is an identity check against the shown listing, which is either the
            // selected one or the first card used as a fallback.
            boolean sel = e == shown, over = in(mouseVX, mouseVY, x, y, CARD_W, CARD_H);
            box(g, x, y, CARD_W, CARD_H, sel ? CARD_SEL : over ? CARD_HI : CARD);
            // Queues this card's model preview, which is drawn later in screen space.
            slots.add(new Slot(x + 3, y + 3, CARD_W - 6, MODEL_H, e, false));
            badges(g, e, x + 4, y + 4, 16, false);
            drawName(g, e, x + 4, y + MODEL_H + 4, CARD_W - 8, nameColor(e, WHITE), false);
            // In sell mode the price reads as a minimum, so the price itself gets 32 fewer pixels
            // to leave room for the wording around it.
            text(g, mode == 1 ? class_2561.method_43469("gts.min", priceFit(e.price(), CARD_W - 8 - 32)).getString() : priceFit(e.price(), CARD_W - 8),
                x + 4, y + MODEL_H + 16, GOLD, true);
            String level = "Nv." + e.level(), deadline = "";
            text(g, level, x + 4, y + MODEL_H + 28, MUTED, false);
            int dc = MUTED;
            if (mode == 0) {
                deadline = timeLeft(e.expiresAt());
            } else if (mode == 2) { // Mine: grey while listed, red once expired
                boolean gone = e.expiresAt() < now;
                deadline = gone ? class_2561.method_43471("gts.expired").getString() : timeLeft(e.expiresAt());
                dc = gone ? RED : MUTED;
            } else if (mode == 3) { // Recent: time since the sale
                deadline = ago(e.expiresAt());
            } else if (!blockedReason(e.id()).isEmpty()) {
                // sell mode: mark the ones that can't be sold
                deadline = class_2561.method_43471("gts.blocked").getString();
                dc = RED;
            }
            // The deadline is right-aligned on the level line and limited to the width the level
            // text leaves, so the two never overlap.
            if (!deadline.isEmpty()) {
                text(g, fit(deadline, CARD_W - 12 - tw(level)),
                    x + CARD_W - 4 - Math.min(tw(deadline), CARD_W - 12 - tw(level)),
                    y + MODEL_H + 28, dc, false);
            }
            String id = e.id();
            // The click handler captures the id rather than the listing, so the selection survives
            // a refresh that returns new objects with the same ids.
            hits.add(new HitBox(x, y, CARD_W, CARD_H, () -> selectedId = id));
        }
    }

    private void badges(class_332 g, MarketPackets.Listing e, int x, int y, int s, boolean top) {
        // ix moves past the alpha badge, so the neutered badge sits beside it, or in its place
        // when the listing is not alpha.
        int ix = x;
        if (e.alpha()) {
            icon(g, ALPHA_MARK, ix, y, s, class_2561.method_43471("gts.alpha.tip").getString(), top);
            ix += s + 2;
        }
        if (e.neutered()) icon(g, NEUTERED_MARK, ix, y, s, class_2561.method_43471("gts.neutered").getString(), top);
    }

    private void icon(class_332 g, class_2960 tex, int x, int y, int s, String tip, boolean top) {
        // Hover sets the tooltip only for the dialog's own badges, or when no modal covers the
        // screen.
        if (in(mouseVX, mouseVY, x, y, s, s) && (top || (confirming == null && !filtersOpen))) tooltip = tip;
        // With no modal, icons are deferred to the front pass. Under a dim they are drawn in place
        // at z 240, which is below the modal layer at 400. Dialog badges are drawn in place with a
        // lift of 60.
        if (!top && !dimmed()) {
            frontIcons.add(new Object[]{tex, x, y, s});
            return;
        }
        g.method_51448().method_22903();
        g.method_51448().method_46416(0, 0, top ? 60 : 240);
        blend();
        g.method_25293(tex, x, y, s, s, 0, 0, 32, 32, 32, 32);
        g.method_51448().method_22909();
    }

    private void drawTooltip(class_332 g) {
        if (tooltip.isEmpty()) return;
        int w = Math.round(tw(tooltip)) + 10;
        // Places the box 10 right of and 12 below the cursor, but pulls it back so it stays inside
        // the 640x400 canvas.
        int x = Math.min(mouseVX + 10, VW - w - 2), y = Math.min(mouseVY + 12, VH - 18);
        g.method_51448().method_22903();
        g.method_51448().method_46416(0, 0, 500);
        box(g, x, y, w, 15, FRAME);
        text(g, tooltip, x + 5, y + 3, WHITE, false);
        g.method_51448().method_22909();
    }

    private void pager(class_332 g, int cur, int pages, int total, IntConsumer go) {
        // Paging wraps: "<" on page 0 of 3 goes to page 2, and ">" on the last page goes to page
        // 0. Both buttons are disabled when there is one page. The label shows cur + 1, so pages
        // count from 1.
        btn(g, "<", 18, 332, 70, 22, pages > 1,
            () -> go.accept(cur > 0 ? cur - 1 : pages - 1));
        btn(g, ">", 291, 332, 70, 22, pages > 1,
            () -> go.accept(cur + 1 < pages ? cur + 1 : 0));
        class_5250 label = class_2561.method_43469("gts.page", cur + 1, pages, total);
        text(g, label, 18 + (343 - tw(label)) / 2f, mid(332, 22), MUTED, false);
    }

    private void loading(class_332 g) {
        class_5250 loading = class_2561.method_43471("gts.loading");
        // The text is centred on the canvas midline at x 320, using half its measured width.
        text(g, loading, 320 - tw(loading) / 2f, 204, MUTED, true);
    }

    private void emptyNote(class_332 g, String key) {
        class_5250 empty = class_2561.method_43471(key);
        // The text is centred over the grid area, which spans 343 px from x 18.
        text(g, empty, 18 + (343 - tw(empty)) / 2f, 204, MUTED, true);
    }

    private int activeFilters() {
        // Counts the applied filters for the button label. The search text is not counted.
        int n = 0;
        if (shinyOnly) n++;
        if (alphaOnly) n++;
        if (minPerfect > 0) n++;
        if (minLevel > 0) n++;
        if (maxPrice > 0) n++;
        if (!natureF.isBlank()) n++;
        if (!abilityF.isBlank()) n++;
        if (!sellerF.isBlank()) n++;
        return n;
    }

    private void drawBrowse(class_332 g) {
        input(g, search, 18, 44, 196, 22, false);
        // The filters button uses the card colour whenever at least one filter is applied.
        btn(g, class_2561.method_43469("gts.filters", activeFilters()), 222, 44, 90, 22, true,
            activeFilters() > 0 ? CARD : BTN, this::openFilters);
        // clears the seller filter
        if (!sellerF.isBlank()) btn(g, "× " + sellerF, 428, 44, 92, 22, true, CARD, () -> {
            // Removing the seller chip drops only the seller filter and reloads from page 0.
            // pinnedSeller keeps its value.
            sellerF = "";
            filtersChanged();
        });
        btn(g, class_2561.method_43471("gts.sort." + sort), 320, 44, 100, 22, true, () -> {
            // Five sort orders, 0..4. Each change goes back to the first page.
            sort = (sort + 1) % 5;
            filtersChanged();
        });
        if (data == null) {
            loading(g);
            return;
        }
        // A failed page shows the server's message instead of the grid, fitted to 560 px.
        if (!data.ok()) {
            String msg = fit(data.message(), 560);
            text(g, msg, 320 - tw(msg) / 2f, 204, RED, true);
            return;
        }
        List<MarketPackets.Listing> items = data.entries();
        // The shown listing is chosen before drawGrid so the card highlight and the detail panel
        // always agree.
        MarketPackets.Listing shown = pick(items);
        drawGrid(g, items, shown, 0);
        if (items.isEmpty()) emptyNote(g, "gts.empty");
        drawDetails(g, shown, 0);
        // A page click only sends a request. pageIdx is confirmed when poll() accepts the reply.
        pager(g, data.page(), data.pages(), data.total(), p -> {
            pageIdx = p;
            request();
        });
    }

    // --- filters modal (chrome space, drawn last) ------------------------

    private void openFilters() {
        // The modal starts from the applied values, not from edits left unapplied last time.
        levelVal = minLevel;
        levelField.method_1852(minLevel > 0 ? String.valueOf(minLevel) : "");
        // combo options load once; the shown name is derived from the selection
        if (natureCombo.opts == null) natureCombo.opts = options(false);
        if (abilityCombo.opts == null) abilityCombo.opts = options(true);
        natureCombo.sel = natureF;
        abilityCombo.sel = abilityF;

        // The fields show display names while the filters hold ids. displayOf falls back to the id
        // itself when no option matches it.
        natureField.method_1852(displayOf(natureCombo, natureF));
        abilityField.method_1852(displayOf(abilityCombo, abilityF));
        maxPriceField.method_1852(maxPrice > 0 ? String.valueOf(maxPrice) : "");
        sellerField.method_1852(sellerF);
        // Focus is cleared so no modal field starts out taking keystrokes.
        filtersOpen = true;
        unfocus();
    }

    private void drawFilters(class_332 g) {
        g.method_51448().method_22903();
        g.method_51448().method_46416(0, 0, 400);
        // Clearing the hits, field hits and slots discards everything the background view
        // registered this frame. Only modal controls can be clicked, and no background model is
        // drawn over the dim.
        hits.clear();
        fieldHits.clear();
        slots.clear();
        dim(g);
        // blocks clicks on everything under the modal
        hits.add(new HitBox(0, 0, VW, VH, () -> {
        }));
        // With a 640x400 canvas and a 391x260 frame, the panel corner is (124, 70). Labels start
        // at x 152 and inputs at x 276 with a width of 209.
        final int px = (VW - FILTERS_W) / 2, py = (VH - FILTERS_H) / 2;
            // plain panel under the frame sprite
        box(g, px + 7, py + 7, FILTERS_W - 14, FILTERS_H - 14, PANEL);
            blend();
            // The frame sprite is drawn after the plain box so its border covers the box's edge.
            g.method_25293(FILTERS_FRAME, px, py, FILTERS_W, FILTERS_H, 0.0F, 0.0F, FILTERS_W, FILTERS_H, FILTERS_W, FILTERS_H);
        hits.add(new HitBox(px, py, FILTERS_W, FILTERS_H, () -> {
        })); // clicks on the modal's frame don't reach the blocker
        // toggles on one row, then a label left of each field
        final int pad = px + 28;
        final int box = px + 152;
        final int w = FILTERS_W - 182;
        int y = py + 33;
        // The toggles sit at py+33. The labelled rows then follow 32 below and 28 apart: level at
        // 135, max price at 163, nature at 191, ability at 219 and seller at 247.
        btn(g, class_2561.method_43471("gts.shiny"), pad, y, 106, 22, true,
            shinyOnly ? CARD : BTN, () -> shinyOnly = !shinyOnly);
        btn(g, class_2561.method_43471("gts.alpha"), pad + 114, y, 106, 22, true,
            alphaOnly ? CARD : BTN, () -> alphaOnly = !alphaOnly);
        // minPerfect cycles 0..6, and 0 shows the "any" label.
        btn(g, minPerfect == 0 ? class_2561.method_43471("gts.iv.any")
            : class_2561.method_43469("gts.iv", minPerfect), pad + 228, y, 106, 22, true,
            minPerfect > 0 ? CARD : BTN, () -> minPerfect = (minPerfect + 1) % 7);
        y += 32;
        text(g, class_2561.method_43471("gts.f.level"), pad, mid(y, 22), MUTED, false);
        levelRow(g, box, y, w);
        y += 28;
        text(g, class_2561.method_43471("gts.f.maxprice"), pad, mid(y, 22), MUTED, false);
        input(g, maxPriceField, box, y, w, 22, true);
        y += 28;
        text(g, class_2561.method_43471("gts.f.nature"), pad, mid(y, 22), MUTED, false);
        input(g, natureField, box, y, w, 22, true);
        int natY = y;
        y += 28;
        text(g, class_2561.method_43471("gts.f.ability"), pad, mid(y, 22), MUTED, false);
        input(g, abilityField, box, y, w, 22, true);
        int abilY = y;
        y += 28;
        text(g, class_2561.method_43471("gts.f.seller"), pad, mid(y, 22), MUTED, false);
        input(g, sellerField, box, y, w, 22, true);
        btn(g, class_2561.method_43471("gts.f.apply"), pad, py + FILTERS_H - 53, 163, 26,
            BUY_GREEN, BUY_GREEN_HI, () -> {
                // When the level field has focus its typed text wins, capped at 100. Otherwise the
                // slider value is used, so dragging after typing takes effect.
                minLevel = levelField.method_25370() ? Math.min(100, num(levelField.method_1882())) : levelVal;
                maxPrice = num(maxPriceField.method_1882());
                // Combo text is resolved to ids only on Apply. Text that matches no option
                // resolves to empty, which removes that filter.
                natureF = resolve(natureCombo, natureField);
                abilityF = resolve(abilityCombo, abilityField);
                // The seller filter is the field text stripped of surrounding whitespace, and an
                // empty result means any seller.
                sellerF = sellerField.method_1882().strip();
                filtersOpen = false;
                unfocus();
                filtersChanged();
            });
        btn(g, class_2561.method_43471("gts.clear"), pad + 171, py + FILTERS_H - 53, 163, 26,
            BUY_RED, BUY_RED_HI, () -> {
                // Clear resets every filter and also empties the search box, which Apply leaves as
                // it is.
                shinyOnly = false;
                alphaOnly = false;
                minPerfect = 0;
                minLevel = 0;
                maxPrice = 0;
                natureF = "";
                abilityF = "";
                sellerF = "";
                search.method_1852("");
                filtersOpen = false;
                unfocus();
                filtersChanged();
            });
        // open dropdown drawn last, over everything; the ability one opens upward
        comboList(g, natureCombo, natureField, box, natY, w, false);
        // Each call draws nothing unless its own field has focus and options are loaded.
        comboList(g, abilityCombo, abilityField, box, abilY, w, true);
        g.method_51448().method_22909();
    }

    // --- nature/ability combo -------------------------------------------

    private record Option(String id, String name) {
    }

    /**
     * Per-combo state. opts stays null until the filters modal first opens and loads the options.
     */
    private static final class ComboState {
        List<Option> opts;
        /**
         * sel is the chosen id. last is the field text seen on the previous frame, used to reset
         * the scroll when the text changes.
         */
        String sel = "", last = "";
        int scroll;
    }

    /** Accent- and case-insensitive form used for matching. */
    private static String norm(String s) {
        // Decomposes accented letters, strips the combining marks and lowercases, so "Élan" and
        // "elan" compare equal.
        return Normalizer.normalize(s, Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }

    private static List<Option> options(boolean ability) {
        List<Option> out = new ArrayList<>();
        // Throwable is caught, so even a linkage error from the registries leaves an empty list
        // rather than closing the screen.
        try {
            // options come from Cobblemon's registries; a failure leaves the list empty
            if (ability)
                for (AbilityTemplate a : Abilities.INSTANCE.all())
                    out.add(new Option(a.getName(), class_2561.method_43471(a.getDisplayName()).getString()));
            else for (Nature n : Natures.INSTANCE.all())
                out.add(new Option(n.getName().method_12832(), class_2561.method_43471(n.getDisplayName()).getString()));
        } catch (Throwable ignored) {
        }
        // Sorting by the normalized name keeps accents and case from changing the order.
        out.sort(Comparator.comparing(o -> norm(o.name())));
        return out;
    }

    /** internal id → shown name. */
    private static String displayOf(ComboState c, String id) {
        // Returns an empty id, or any id when options are not loaded, unchanged. An id that is not
        // among the options is shown raw.
        if (id.isEmpty() || c.opts == null) return id;
        for (Option o : c.opts) if (o.id().equals(id)) return o.name();
        return id;
    }

    /** Dropdown rows for what's typed — empty text lists everything. */
    private List<Option> matches(ComboState c, class_342 field) {
        // The query is normalized before matching, while ids are compared raw against that
        // normalized query.
        String q = norm(field.method_1882().strip());
        List<Option> hits = new ArrayList<>();
        if (c.opts != null)
            for (Option o : c.opts) {
                // An option passes when the query is empty or when its normalized name or its id
                // contains the query.
                if (!q.isEmpty() && !norm(o.name()).contains(q) && !o.id().contains(q)) continue;
                hits.add(o);
            }
        // names starting with the query first, then alphabetical
        hits.sort(Comparator.comparing((Option o) -> !norm(o.name()).startsWith(q))
            .thenComparing(o -> norm(o.name())));
        return hits;
    }

    /** Resolves the field text to an id: empty → none; the current selection if its name is
     *  still shown; otherwise the top dropdown match. With no options loaded the raw text
     *  passes through. */
    private String resolve(ComboState c, class_342 field) {
        // Only surrounding whitespace is stripped; the inner text is matched as typed.
        String q = field.method_1882().strip();
        if (q.isEmpty()) return "";
        // With no options loaded, the raw text is used as the filter value.
        if (c.opts == null || c.opts.isEmpty()) return q;
        // Keeps the current selection while its own name is still shown, instead of switching to
        // another option whose name also contains that text.
        if (!c.sel.isEmpty() && norm(displayOf(c, c.sel)).equals(norm(q))) return c.sel;
        var m = matches(c, field);
        // When nothing matches, the result is empty rather than the typed text.
        return m.isEmpty() ? "" : m.get(0).id();
    }

    /** A dropdown row picked: sets both the selection and the shown name. */
    private void pick(ComboState c, class_342 field, Option o) {
        // Sets the selected id and writes its display name into the field.
        c.sel = o.id();
        field.method_1852(o.name());
        field.method_1872(false);
    }

    /** Dropdown of matches for a focused combo field, drawn above or below it. */
    private void comboList(class_332 g, ComboState c, class_342 field, int fx, int fy, int fw, boolean above) {
        if (!field.method_25370() || c.opts == null || c.opts.isEmpty()) return;
        // Typing changes the match list, so the scroll goes back to the top.
        if (!c.last.equals(field.method_1882())) {
            c.last = field.method_1882();
            c.scroll = 0;
        }
        List<Option> m = matches(c, field);
        final int rowH = 15, shown = 6;
        // At least one row of height is kept so the "none" note has room; at most six rows are
        // shown.
        int rows = Math.max(1, Math.min(shown, m.size()));
        // Clamps the scroll into 0..size-6. For example, 20 matches allow a scroll of 0..14, and
        // the wheel handler relies on this clamp for its upper bound.
        c.scroll = Math.max(0, Math.min(c.scroll, Math.max(0, m.size() - shown)));
        // Six rows give a height of 6*15+4 = 94. Opening upward, the list ends 2 px above the
        // field; opening downward, it starts 24 px below the field's top.
        int h = rows * rowH + 4, py = above ? fy - h - 2 : fy + 24;
        g.method_51448().method_22903();
        g.method_51448().method_46416(0, 0, 60);
        box(g, fx - 1, py - 1, fw + 2, h + 2, FRAME_IN);
        box(g, fx, py, fw, h, PANEL);
        hits.add(new HitBox(fx - 1, py - 1, fw + 2, h + 2, () -> {
        })); // clicks inside the popup never reach the modal behind
        if (m.isEmpty()) text(g, class_2561.method_43471("gts.f.none"), fx + 6, mid(py + 2, rowH), MUTED, false);
        for (int r = 0; r < rows && r < m.size(); r++) {
            // The scroll clamp keeps scroll + r below the match count.
            Option o = m.get(c.scroll + r);
            int ry = py + 2 + r * rowH;
            if (in(mouseVX, mouseVY, fx + 2, ry, fw - 4, rowH)) box(g, fx + 2, ry, fw - 4, rowH, BTN_HI);
            text(g, fit(o.name(), fw - 16), fx + 6, mid(ry, rowH),
                o.id().equals(c.sel) ? GOLD : WHITE, false);
            // Each row is registered as its own hit box, so clicking a row selects that option.
            hits.add(new HitBox(fx + 2, ry, fw - 4, rowH, () -> pick(c, field, o)));
        }
        if (m.size() > shown) { // thin scrollbar
            // Thumb length scales with the visible share. For 20 matches it is max(8, 90*6/20) =
            // 27, and it moves over the remaining 63 px as the scroll goes from 0 to 14.
            int th = Math.max(8, (h - 4) * shown / m.size());
            box(g, fx + fw - 4, py + 2 + (h - 4 - th) * c.scroll / (m.size() - shown), 2, th, BTN_HI);
        }
        g.method_51448().method_22909();
    }

    // --- level slider ----------------------------------------------------

    /** Level slider with its text field to the right; typing into the field moves the slider. */
    private void levelRow(class_332 g, int x, int y, int w) {
        // While the level field has focus, its text drives the slider, capped at 100.
        if (levelField.method_25370()) {
            levelVal = Math.min(100, num(levelField.method_1882()));
        } else {
            String shownLevel = levelVal > 0 ? String.valueOf(levelVal) : "";
            // The field is rewritten only when it differs from the slider value, so it is not
            // reset on every frame.
            if (!levelField.method_1882().equals(shownLevel)) levelField.method_1852(shownLevel);
        }
        // 78 px are left for the text field to the right of the track.
        int sw = w - 78;
        slX = x;
        slY = y;
        slW = sw;
        box(g, x, y, sw, 22, draggingLevel || in(mouseVX, mouseVY, x, y, sw, 22) ? BTN_HI : BTN);
        int left = x + 8, right = x + sw - 8;
        // For a 131 px track, the knob moves over 115 px between the insets, so level 50 puts it
        // 57 px right of the left inset.
        int knob = left + (right - left) * levelVal / 100;
        box(g, left, y + 10, right - left, 3, PANEL);
        if (levelVal > 0) box(g, left, y + 10, knob - left, 3, GOLD);
        box(g, knob - 3, y + 4, 6, 14, levelVal > 0 ? GOLD : WHITE);
        input(g, levelField, x + sw + 8, y, w - sw - 8, 22, true);
    }

    private void setLevelFromX(double x) {
        int left = slX + 8;
        // Maps x linearly between the two 8 px insets and clamps to 0..100. With slX 276 and slW
        // 131, x = 341.5 gives 57.5/115*100 = 50.
        levelVal = (int) Math.max(0L, Math.min(100L, Math.round((x - left) / (slX + slW - 8 - left) * 100.0)));
        // Focus is dropped so levelRow mirrors the new slider value into the field on the next
        // frame.
        unfocus();
    }

    private String blockedReason(String id) { // sell mode: why this mon can't be listed, if it can't
        // Returns an empty reason when party data is not loaded or the id is not in the party.
        if (partyData == null) return "";
        for (MarketPackets.PartyEntry e : partyData.mons()) if (e.entry().id().equals(id)) return e.blocked();
        return "";
    }

    private void drawSell(class_332 g) {
        if (partyData == null) { loading(g); return; }
        text(g, class_2561.method_43469("gts.sell.title", partyData.used(), partyData.limit()),
            18, mid(44, 22), WHITE, true);
        List<MarketPackets.Listing> own = new ArrayList<>();
        // Party entries are unwrapped into listings so the shared grid and detail panel can draw
        // them.
        for (MarketPackets.PartyEntry p : partyData.mons()) own.add(p.entry());
        MarketPackets.Listing shown = pick(own);
        drawGrid(g, own, shown, 1);
        if (own.isEmpty()) emptyNote(g, "gts.sell.empty");
        drawDetails(g, shown, 1);
    }

    private void drawMine(class_332 g) {
        if (mineData == null) { loading(g); return; }
        text(g, class_2561.method_43469("gts.mine.title", mineData.entries().size(), mineData.limit()),
            18, mid(44, 22), WHITE, true);
        btn(g, class_2561.method_43471("gts.withdraw"), 414, 44, 100, 22,
            mineData.balance() > 0 && !buying, BUY_GREEN, () -> {
                // Withdraw shares buying and buySeq with the other actions, so its result arrives
                // through poll() and ends the busy state like a buy.
                buying = true;
                buyAt = System.currentTimeMillis();
                ClientPlayNetworking.send(new MarketPackets.WithdrawPayload(++buySeq));
            });
        class_5250 bal = class_2561.method_43469("gts.mine.balance", price(mineData.balance()));
        text(g, bal, 406 - tw(bal), mid(44, 22), GOLD, true);
        List<MarketPackets.Listing> own = mineData.entries();
        // Rounds up, with at least one page. For example, 9 entries give 2 pages.
        int pages = Math.max(1, (own.size() + PER_PAGE - 1) / PER_PAGE);
        minePageIdx = Math.max(0, Math.min(minePageIdx, pages - 1));
        // Both subList bounds are capped at the list size, so a page index past the end yields an
        // empty page rather than an exception.
        List<MarketPackets.Listing> shownPage = own.subList(Math.min(own.size(), minePageIdx * PER_PAGE), Math.min(own.size(), minePageIdx * PER_PAGE + PER_PAGE));
        MarketPackets.Listing shown = pick(shownPage);
        drawGrid(g, shownPage, shown, 2);
        if (own.isEmpty()) emptyNote(g, "gts.mine.empty");
        drawDetails(g, shown, 2);
        // Paging here is client-side only; no request is sent.
        pager(g, minePageIdx, pages, own.size(), p -> minePageIdx = p);
    }

    private void drawRecent(class_332 g) {
        if (recentData == null) { loading(g); return; }
        text(g, class_2561.method_43471("gts.recent.title"), 18, mid(44, 22), WHITE, true);
        List<MarketPackets.Listing> own = recentData.entries();
        // Same client-side paging as the mine view: round up with a minimum of one page, then
        // clamp the index into range.
        int pages = Math.max(1, (own.size() + PER_PAGE - 1) / PER_PAGE);
        recentPageIdx = Math.max(0, Math.min(recentPageIdx, pages - 1));
        List<MarketPackets.Listing> shownPage = own.subList(Math.min(own.size(), recentPageIdx * PER_PAGE), Math.min(own.size(), recentPageIdx * PER_PAGE + PER_PAGE));
        MarketPackets.Listing shown = pick(shownPage);
        drawGrid(g, shownPage, shown, 3);
        if (own.isEmpty()) emptyNote(g, "gts.recent.empty");
        drawDetails(g, shown, 3);
        pager(g, recentPageIdx, pages, own.size(), p -> recentPageIdx = p);
    }

    // --- detail panel -----------------------------------------------------

    private static String detailKey(int mode, MarketPackets.Listing e) {
        // Sell entries use "1:" and recent sales "2:". Browse and mine both use "0:", so they
        // share cached details for the same id.
        return (mode == 1 ? "1:" : mode == 3 ? "2:" : "0:") + e.id();
    }

    /** mode: 0 buy, 1 sell (selection), 2 mine (seller view), 3 recent sales. */
    private void drawDetails(class_332 g, MarketPackets.Listing e, int mode) {
        box(g, DET_X, DET_Y, DET_W, DET_H, PANEL);
        if (e == null) return;
        int x = DET_X + 8, top = DET_Y + 24;
        String key = detailKey(mode, e);
        // Requested on every draw, but ensureDetail drops repeats within 5 s and keys already
        // cached.
        ensureDetail(key);

        String gender = "";
        // Only MALE and FEMALE get a symbol; any other value leaves the tag without one.
        switch (e.gender()) {
            case "MALE" -> gender = " ♂";
            case "FEMALE" -> gender = " ♀";
        }
        String lvlTag = "Nv." + e.level() + gender;
        // a long species name can't run into the level tag: it shrinks to what's left
        drawName(g, e, x, DET_Y + 7, DET_W - 24 - tw(lvlTag), nameColor(e, WHITE), true);
        // The level tag is right-aligned in the panel; the name gets the width it leaves.
        text(g, lvlTag, DET_X + DET_W - 8 - tw(lvlTag), DET_Y + 7, MUTED, false);

        box(g, x, top, 90, 90, BODY);
        // Queues the large model preview, drawn later in screen space.
        slots.add(new Slot(x + 2, top + 2, 90 - 4, 90 - 4, e, false));
        int row = top + 96;
        float lh = 12f;
        // drawSellPanel must run before sellNote and sellButton below, because it refreshes
        // typedPrice for this frame.
        if (mode == 1) drawSellPanel(g, e, x, row, 90);
        else {
            text(g, fit(price(e.price()), 90), x, row, GOLD, true);
            if (mode == 3) {
                text(g, fit(class_2561.method_43469("gts.sold_to", e.buyer()).getString(), 90), x, row + lh, MUTED, false);
                text(g, fit(class_2561.method_43469("gts.sold_by", e.seller()).getString(), 90), x, row + 2 * lh, MUTED, false);
                text(g, class_2561.method_43469("gts.sold_ago", ago(e.expiresAt())).getString(), x, row + 3 * lh, MUTED, false);
            } else if (mode == 2) {
                // Mine listings past their expiry time show the expired note in red instead of the
                // time left.
                boolean gone = e.expiresAt() < System.currentTimeMillis();
                text(g, gone ? class_2561.method_43471("gts.expired").getString() : class_2561.method_43469("gts.time", timeLeft(e.expiresAt())).getString(),
                    x, row + lh, gone ? RED : MUTED, false);
            } else {
                text(g, fit(e.seller(), 90), x, row + lh, MUTED, false);
                text(g, class_2561.method_43469("gts.time", timeLeft(e.expiresAt())).getString(),
                    x, row + 2 * lh, MUTED, false);
            }
        }
        badges(g, e, x + 4, top + 4, 16, false);

        int sx = DET_X + 106, sy = top;
        // the stat panel only at native scale; otherwise (or when it fails) the IV/EV hexagon
        boolean nativeScale = scale >= 0.999f;
        // The panel shows only at native scale and once its data is ready for this key.
        if (nativeScale && stats.ready(key)) {
            statVisible = true;
            // Converted to screen space because the panel is drawn after the scaled pass is
            // popped.
            statRawX = originX + Math.round(sx * scale);
            statRawY = originY + Math.round(sy * scale);
        } else if (!nativeScale || CobblemonStatPanel.broken() || CobblemonStatPanel.failed(key)) {
            String[] tabs = {"gts.d.ivs", "gts.d.evs"};
            for (int i = 0; i < 2; i++) {
                final int ti = i;
                btn(g, class_2561.method_43471(tabs[i]), sx + i * 68, sy, 66, 16, true,
                    detailTab == i ? CARD : BTN, () -> detailTab = ti);
            }
            // IVs are scaled against 31 and EVs against 252. The perfect colour applies only on
            // the IV tab when at least five IVs are perfect.
            hexagon(g, sx + 67, sy + 82, 44, detailTab == 0 ? e.ivs() : e.evs(),
                detailTab == 0 ? 31 : 252, detailTab == 0 && e.perfectIvs() >= 5);
        } else {
            class_5250 loadingStats = class_2561.method_43471("gts.loading");
            text(g, loadingStats, sx + (CobblemonStatPanel.W - tw(loadingStats)) / 2f, sy + 70, MUTED, false);
        }

        // The note sits at y 252, between the stat area and the info lines at 274.
        if (mode == 1) sellNote(g, e, x, 252);
        float ty = 274;

        // Strips the namespace, so "cobblemon:poke_ball" becomes "poke_ball". A ball with no colon
        // is used whole, because indexOf returns -1.
        String ballId = e.ball().isEmpty() ? "-" : e.ball().substring(e.ball().indexOf(':') + 1);
        String ballName = named("item.cobblemon." + ballId, ballId);
        // An empty tera type shows "-" instead of a lookup.
        String teraName = e.tera().isEmpty() ? "-" : named("cobblemon.type." + e.tera(), e.tera());
        String[] lines = {
            class_2561.method_43471("gts.nature").getString()
                + " " + named("cobblemon.nature." + e.nature(), e.nature()),
            class_2561.method_43471("gts.ability").getString()
                + " " + named("cobblemon.ability." + e.ability(), e.ability()),
            class_2561.method_43471("gts.item").getString()
                + " " + itemName(e.heldItem()),
            class_2561.method_43471("gts.ball").getString() + ": " + ballName,
            class_2561.method_43471("gts.tera").getString() + " " + teraName,
            class_2561.method_43471("gts.size").getString()
                + " " + String.format(Locale.ROOT, "%.2fx", e.size())};
        for (int i = 0; i < lines.length; i++) {
            // two columns; each one truncates to its own box
            int cx = DET_X + 8 + (i % 2 == 0 ? 0 : 116);
            text(g, fit(lines[i], i % 2 == 0 ? 108 : 124), cx, ty + (i / 2) * 14,
                i % 2 == 0 ? WHITE : MUTED, false);
        }

        int by = 326;
        if (mode == 0) { // own listings can't be bought
            // The seller name is compared case-insensitively with the local player's name.
            boolean mine = e.seller().equalsIgnoreCase(
                class_310.method_1551().method_1548().method_1676());
            // The buy button only opens the confirmation dialog; the packet is sent from the
            // dialog.
            btn(g, class_2561.method_43471(mine ? "gts.own" : "gts.buy"), DET_X + 8, by, DET_W - 16, 22,
                !mine && !buying, BUY_GREEN, () -> {
                    confirming = e;
                    confirmKind = 0;
                });
        } else if (mode == 2) {
            // An expired own listing offers "take back" in green; a live one offers "cancel" in
            // red. Both open a kind-2 confirmation.
            boolean gone = e.expiresAt() < System.currentTimeMillis();
            btn(g, class_2561.method_43471(gone ? "gts.take_back" : "gts.cancel_listing"), DET_X + 8, by, DET_W - 16, 22,
                !buying, gone ? BUY_GREEN : BUY_RED,
                () -> {
                    confirming = e;
                    confirmKind = 2;
                });
        } else if (mode == 1) sellButton(g, e, DET_X + 8, by);
    }

    /** The listing-price field. Reset only on selection change — a reset every frame would eat
     *  the player's keystrokes. */
    private void drawSellPanel(class_332 g, MarketPackets.Listing e, int x, int y, int w) {
        if (!e.id().equals(priceFor)) {
            priceFor = e.id();
            // Starts at the entry's price, which sellNote and sellButton treat as the lowest
            // allowed price.
            priceField.method_1852(String.valueOf(e.price()));
        }
        text(g, class_2561.method_43471("gts.price_label").getString(), x, y - 2, MUTED, false);
        input(g, priceField, x, y + 9, w, 20, false);
        // Parsed on every frame, so the note and the button track each keystroke.
        typedPrice = num(priceField.method_1882());
    }

    /** Why it can't be listed, the price floor, or what you get after tax. */
    private void sellNote(class_332 g, MarketPackets.Listing e, int x, int y) {
        float tax = partyData == null ? 0f : partyData.saleTax();
        // The tax part is truncated by the int cast. For example, 999 at 0.05 gives 49.95, cut to
        // 49, so the seller receives 950.
        int receive = typedPrice - (int) (typedPrice * tax);
        String blocked = blockedReason(e.id());
        // Priority order: a block reason first, then a price below the floor, then the amount
        // received after tax.
        if (!blocked.isEmpty()) text(g, fit(blocked, DET_W - 16), x, y, RED, false);
        else if (typedPrice < e.price())
            text(g, fit(class_2561.method_43469("gts.min", price(e.price())).getString(), DET_W - 16),
                x, y, RED, false);
        else text(g, fit(class_2561.method_43469("gts.receive", price(receive), Math.round(tax * 100)).getString(),
            DET_W - 16), x, y, GOLD, false);
    }

    private void sellButton(class_332 g, MarketPackets.Listing e, int x, int y) {
        // The party can list no more once used reaches the limit. With no party data it is not
        // treated as full.
        boolean full = partyData != null && partyData.used() >= partyData.limit();
        boolean ok = blockedReason(e.id()).isEmpty() && typedPrice >= e.price()
            && !full && !buying;
        // The price is captured now, so the dialog sends the value shown when it opened even if
        // the field changes later.
        int price = typedPrice;
        btn(g, class_2561.method_43471(full ? "gts.limit_reached" : "gts.list"), x, y, DET_W - 16, 22, ok, BUY_GREEN,
            () -> { confirming = e; confirmKind = 1; confirmPrice = price; });
    }

    /** IV/EV hexagon; the fill changes colour when at least five IVs are perfect. */
    private void hexagon(class_332 g, int cx, int cy, int r, List<Integer> stats, int max, boolean perfect) {
        String[] label = {"PS", "Atq", "Def", "Vel", "DefE", "AtqE"};
        // Maps each corner to a stat index, so corner 3 shows index 5 and corner 5 shows index 3.
        int[] order = {0, 1, 2, 5, 4, 3}; // stat index shown at each corner, clockwise from the top
        double[] px = new double[6], py = new double[6];
        for (int i = 0; i < 6; i++) {
            // Corner 0 points straight up at -π/2, and each next corner is 60° further clockwise
            // on screen.
            double a = -Math.PI / 2 + i * Math.PI / 3;
            // The fraction is clamped to 0.04..1. For example, 31/31 gives 1 and 126/252 gives
            // 0.5, while 0 still leaves a small point so the shape never collapses onto the
            // centre.
            double f = Math.max(0.04, Math.min(1.0, stats.get(order[i]) / (double) max));
            px[i] = cx + Math.cos(a) * r * f;
            py[i] = cy + Math.sin(a) * r * f;
        }
        // frame
        for (int ring = 1; ring <= 2; ring++) {
            // Guide rings at half and full radius.
            double rr = r * ring / 2.0;
            for (int i = 0; i < 6; i++) {
                double a = -Math.PI / 2 + i * Math.PI / 3, b = a + Math.PI / 3;
                line(g, cx + Math.cos(a) * rr, cy + Math.sin(a) * rr,
                    cx + Math.cos(b) * rr, cy + Math.sin(b) * rr, ring == 2 ? 0xFF8A6A57 : 0xFF54443F);
            }
        }
        // scanline fill, one fillRect per crossing pair
        int minY = (int) Math.floor(cy - r), maxY = (int) Math.ceil(cy + r);
        // Both fill colours have alpha 0xCC, so the guide rings stay faintly visible through the
        // fill.
        int fill = perfect ? 0xCC3FB56B : 0xCC9B5BE0;
        for (int y = minY; y <= maxY; y++) {
            double[] xs = new double[6];
            int n = 0;
            // Sampling at the pixel's centre line means a scanline never passes exactly through a
            // vertex whose y is a whole number.
            double sl = y + 0.5;
            for (int i = 0; i < 6; i++) {
                int j = (i + 1) % 6;
                double ay = py[i], by = py[j];
                // The half-open test counts an edge's lower end but not its upper end, so a vertex
                // on the scanline is counted once and horizontal edges are skipped.
                if ((ay <= sl && by > sl) || (by <= sl && ay > sl)) {
                    xs[n++] = px[i] + (sl - ay) / (by - ay) * (px[j] - px[i]);
                }
            }
            Arrays.sort(xs, 0, n);
            // Sorted crossings are filled in pairs, from entering the shape to leaving it.
            for (int i = 0; i + 1 < n; i += 2) {
                g.method_25294((int) Math.round(xs[i]), y, (int) Math.round(xs[i + 1]), y + 1, fill);
            }
        }
        // outline + stat labels, over the fill
        for (int i = 0; i < 6; i++) line(g, px[i], py[i], px[(i + 1) % 6], py[(i + 1) % 6], WHITE);
        for (int i = 0; i < 6; i++) {
            double a = -Math.PI / 2 + i * Math.PI / 3;
            String s = label[i] + " " + stats.get(order[i]);
            // Labels sit 6 px beyond the radius. They are left-, right- or centre-aligned by the
            // cosine, and shifted up by 14, 7 or 0 by the sine, so they grow away from the shape.
            float sx = (float) (cx + Math.cos(a) * (r + 6))
                - (Math.cos(a) > 0.3 ? 0 : Math.cos(a) < -0.3 ? tw(s) : tw(s) / 2f),
                sy = (float) (cy + Math.sin(a) * (r + 6)) - (Math.sin(a) < -0.3 ? 14 : Math.sin(a) > 0.3 ? 0 : 7);
            // A value at or above the maximum is drawn in green.
            text(g, s, sx, sy, stats.get(order[i]) >= max ? GREEN : WHITE, false);
        }
    }

    private void line(class_332 g, double x1, double y1, double x2, double y2, int color) {
        // One step per pixel along the longer axis, with at least one step so the division below
        // never divides by zero.
        int n = (int) Math.max(1, Math.ceil(Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1))));
        for (int i = 0; i <= n; i++) {
            int x = (int) Math.round(x1 + (x2 - x1) * i / n), y = (int) Math.round(y1 + (y2 - y1) * i / n);
            g.method_25294(x, y, x + 1, y + 1, color);
        }
    }

    // --- confirmation dialog --------------------------------------------------

    private void drawConfirm(class_332 g) {
        g.method_51448().method_22903();
        g.method_51448().method_46416(0, 0, 400);
        // Like the filters modal, this clears the registrations left by the view below, so only
        // the dialog's controls respond.
        hits.clear();
        fieldHits.clear();
        slots.clear();
        dim(g);
        // blocks clicks on everything under the dialog
        hits.add(new HitBox(0, 0, VW, VH, () -> {
        }));
        final MarketPackets.Listing e = confirming;
        // Dialog placement: the frame is at (124, 73), and content starts at (145, 97). The
        // blocking hit box uses the frame's 391x253 size.
        final int mx = 124, my = 73, mw = 364, mh = 210, px = mx + 21, py = my + 24;
        confirmFrame(g, mx, my);
        hits.add(new HitBox(mx, my, CONFIRM_W, CONFIRM_H, () -> {
        })); // clicks on the frame stay inside the dialog
        // The text column starts right of the 128 px model, at x 295.
        int mon = 128, slotY = py + 12, textX = px + 10 + mon + 12;
        // A top slot is drawn at z 450, above this dialog's 400 layer.
        slots.add(new Slot(px + 10, slotY, mon, 150, e, true));
        boolean expiredMon = e.expiresAt() < System.currentTimeMillis();
        // A kind-2 dialog reads as retrieve for an expired listing and as cancel otherwise.
        text(g, class_2561.method_43471(confirmKind == 0 ? "gts.confirm"
                : confirmKind == 1 ? "gts.confirm.sell"
                : expiredMon ? "gts.confirm.retrieve" : "gts.confirm.cancel"), textX, py + 14, WHITE, true);
        drawName(g, e, textX, py + 40, mw - 176, nameColor(e, WHITE), true);
        text(g, class_2561.method_43469("gts.level", e.level()).getString(), textX, py + 58, MUTED, false);
        text(g, class_2561.method_43469("gts.iv_total", e.perfectIvs()).getString(),
            textX, py + 74, MUTED, false);
        badges(g, e, textX, py + 86, 16, true);
        if (confirmKind == 0) {
            text(g, price(e.price()), textX, py + 104, GOLD, true);
        } else if (confirmKind == 1) {
            float tax = partyData == null ? 0f : partyData.saleTax();
            // Same truncating tax formula as sellNote, applied to the captured price.
            int receive = confirmPrice - (int) (confirmPrice * tax);
            text(g, price(confirmPrice), textX, py + 104, GOLD, true);
            text(g, fit(class_2561.method_43469("gts.receive", price(receive),
                Math.round(tax * 100)).getString(), mw - 176), textX, py + 122, MUTED, false);
        } else {
            text(g, fit(class_2561.method_43471("gts.confirm.back").getString(), mw - 176),
                textX, py + 104, MUTED, false);
        }
        btn(g, class_2561.method_43471(confirmKind == 0 ? "gts.buy.yes" : "gts.confirm.yes"),
            px + 10 + mon + 12, py + mh - 46, 90, 30, BUY_GREEN, BUY_GREEN_HI, () -> {
                // The dialog closes before the send, and buying blocks further actions until
                // poll() matches the result to this buySeq.
                confirming = null;
                buying = true;
                buyAt = System.currentTimeMillis();
                switch (confirmKind) {
                    case 0 -> ClientPlayNetworking.send(new MarketPackets.BuyPayload(++buySeq, e.id()));
                    // A sell entry's id is parsed as an int for the packet, and the price is the
                    // one captured when the dialog opened.
                    case 1 -> ClientPlayNetworking.send(new MarketPackets.SellPayload(++buySeq, Integer.parseInt(e.id()), confirmPrice));
                    default -> ClientPlayNetworking.send(new MarketPackets.RetrievePayload(++buySeq, e.id()));
                }
            });
        // The no button only closes the dialog; nothing is sent.
        btn(g, class_2561.method_43471("gts.buy.no"), px + 10 + mon + 12 + 98, py + mh - 46, 90, 30,
            BUY_RED, BUY_RED_HI, () -> confirming = null);
        g.method_51448().method_22909();
    }

    // --- focus and input ----------------------------------------------------

    private class_342 focused() {
        // Returns the first focused field in this fixed order, or null.
        for (class_342 f : new class_342[]{search, priceField, levelField, maxPriceField,
            natureField, abilityField, sellerField}) {
            if (f.method_25370()) return f;
        }
        return null;
    }

    private void unfocus() {
        class_342[] all = {search, priceField, levelField, maxPriceField, natureField, abilityField, sellerField};
        for (class_342 f : all) f.method_25365(false);
    }

    private record Slot(int x, int y, int w, int h, MarketPackets.Listing e, boolean top) {
    }

    // --- mouse: click, slider, scroll ------------------------------------

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!supported) return super.method_25402(mouseX, mouseY, button);
        // The stat panel gets the first chance at a click, but only while it is shown and no modal
        // is open.
        if (statVisible && confirming == null && !filtersOpen
                && stats.click(mouseX, mouseY, button, statRawX, statRawY)) return true;
        if (filtersOpen && button == 0) {
            // Converts the screen-space mouse position to chrome space, the space where slX, slY
            // and slW are stored.
            double lx = (mouseX - originX) / scale, ly = (mouseY - originY) / scale;
            // Drag is refused while a combo field has focus. The ability dropdown opens upward
            // from y 219, and with six rows it spans y 123..217, overlapping the level track at
            // 135..157.
            if (!natureField.method_25370() && !abilityField.method_25370()
                    && lx >= slX && lx < slX + slW && ly >= slY && ly < slY + 22) {
                draggingLevel = true;
                setLevelFromX(lx);
                return true;
            }
        }
        // Everything else goes through the hit boxes; the callback clears focus when the click
        // misses a field.
        return routeClick(mouseX, mouseY, button, this::unfocus);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
        // While dragging, the level follows the pointer even outside the track, clamped to 0..100.
        if (draggingLevel) {
            setLevelFromX((mouseX - originX) / scale);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Releasing the mouse ends the drag and consumes the event.
        if (draggingLevel) {
            draggingLevel = false;
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        if (filtersOpen) { // the modal eats the wheel: with a combo field focused it scrolls the
            // dropdown, over the slider it nudges the level, elsewhere it does nothing
            double lx = (mouseX - originX) / scale, ly = (mouseY - originY) / scale;
            ComboState c = natureField.method_25370() ? natureCombo
                : abilityField.method_25370() ? abilityCombo : null;
            // Only the lower bound is applied here; comboList clamps the upper bound on the next
            // frame.
            if (c != null) c.scroll = Math.max(0, c.scroll + (vertical < 0 ? 1 : -1));
            else if (lx >= slX && lx < slX + slW && ly >= slY && ly < slY + 22) {
                // Steps by 10 instead of 1 when method_25442 reports true, clamped to 0..100.
                levelVal = Math.max(0, Math.min(100, levelVal + (vertical > 0 ? 1 : -1) * (method_25442() ? 10 : 1)));
                unfocus();
            }
            return true;
        }
        if (!supported || confirming != null) return false;
        // Wheel down means the next page.
        int step = vertical < 0 ? 1 : -1;
        switch (view) {
            case 1 -> {
                if (data == null) return false;
                int np = data.page() + step;
                // Browse paging does not wrap; a step outside the range is ignored but still
                // consumes the event.
                if (np >= 0 && np < data.pages()) {
                    pageIdx = np;
                    request();
                }
            }
            // No upper clamp here; drawMine and drawRecent clamp the index to the last page when
            // they draw.
            case 3 -> minePageIdx = Math.max(0, minePageIdx + step);
            case 4 -> recentPageIdx = Math.max(0, recentPageIdx + step);
            // The sell view has no paging, so the wheel event is not consumed.
            default -> {
                return false;
            }
        }
        return true;
    }

    // --- keyboard and close --------------------------------------------------

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!supported) return super.method_25404(keyCode, scanCode, modifiers);
        // Escape closes the filters modal first, then the confirmation dialog.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (filtersOpen) {
                filtersOpen = false;
                unfocus();
                return true;
            }
            if (confirming != null) {
                confirming = null;
                return true;
            }
        }
        // keys go to the focused field; Esc drops the focus instead of closing the screen
        class_342 field = focused();
        // With a focused field, Escape only drops the focus.
        if (field != null) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                unfocus();
                return true;
            }
            // Enter in a combo field picks the top match, if any, and leaves the field.
            if ((field == natureField || field == abilityField)
                && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
                // Enter = the top match of what's typed
                ComboState c = field == natureField ? natureCombo : abilityCombo;
                var m = matches(c, field);
                if (!m.isEmpty()) pick(c, field, m.get(0));
                unfocus();
                return true;
            }
            // Other keys go to the field; search edits start the debounce.
            field.method_25404(keyCode, scanCode, modifiers);
            if (field == search) markEdited();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!supported) return false;
        class_342 field = focused();
        if (field != null) {
            // Typed characters go to the focused field, and search edits are marked like key
            // presses.
            boolean r = field.method_25400(chr, modifiers);
            if (field == search) markEdited();
            return r;
        }
        return super.method_25400(chr, modifiers);
    }

    private void markEdited() {
        // Nothing is marked when the text equals the last sent query, so an edit that restores it
        // does not trigger a request.
        if (!search.method_1882().equals(lastQuery)) {
            dirty = true;
            editAt = System.currentTimeMillis();
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

}
