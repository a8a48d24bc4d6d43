/*
 * Base for the GTS screens. Every widget is laid out in fixed 640x400 canvas units, and
 * layoutCanvas maps that canvas onto the window with a uniform scale and centering offset. Each
 * frame, layoutCanvas clears the click lists and then the draw helpers (buttons, tabs, inputs)
 * fill them again. routeClick later resolves a mouse press against the boxes gathered in the last
 * frame. Text is drawn at native pixel size, so tw, mid and fit convert between pixels and canvas
 * units through the current scale.
 */
package com.brivino.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import net.minecraft.class_1074;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7923;

/**
 * Base das telas do GTS: canvas virtual 640x400 escalado, hitboxes de clique e helpers de desenho.
 */
abstract class BaseScreen extends class_437 {
    /**
     * All positions and sizes passed to the draw helpers are in these canvas units, not window
     * pixels.
     */
    protected static final int VW = 640;
    protected static final int VH = 400;

    /** Escala dos cards dentro do frame. */
    protected static final float CARD_SCALE = 1.0f;

    /**
     * ARGB colors with full alpha. Unlike the palette colors below, these are the same on every
     * screen.
     */
    protected static final int WHITE = 0xFFFFEDC1;
    protected static final int MUTED = 0xFFBBA88E;
    protected static final int GOLD = 0xFFFFCB7A;
    protected static final int RED = 0xFFFF7F70;
    protected static final int GREEN = 0xFF5FE0B4;
    protected static final int FRAME = 0xFF201B26;
    protected static final int FRAME_IN = 0xFF12BD95;

    /** Fundo do cartão marcado no grid. */
    protected static final int CARD_SEL = 0xFF0E8F70;
    protected static final int BUY_GREEN_HI = 0xFF12BD95;
    protected static final int BUY_RED = 0xFFB5424A;
    protected static final int BUY_RED_HI = 0xFFD9606A;

    protected static final int ALPHA_RED = 0xFFFF8A80;

    protected static final class_2960 MASCOT = class_2960.method_60655("gts", "textures/gui/mascot.png");
    protected static final class_2960 MASCOT_SMALL = class_2960.method_60655("gts", "textures/gui/mascot_small.png");
    protected static final class_2960 TOLDO_RED = class_2960.method_60655("gts", "textures/gui/toldo_pokemon.png");
    protected static final class_2960 TOLDO_TEAL = class_2960.method_60655("gts", "textures/gui/toldo_itens.png");
    protected static final class_2960 TOLDO_PURPLE = class_2960.method_60655("gts", "textures/gui/toldo_padrao.png");
    // toldo tem transparência: blend ligado
    // ajustar escala/posição do overlay do toldo (1.0 = tamanho do PNG)
    protected static final int TOLDO_SRC_W = 790;
    protected static final int TOLDO_SRC_H = 460;
    protected static final float TOLDO_K = 1.00f;
    /**
     * With TOLDO_K at 1.00 the overlay is 790x460 drawn from (-75,-32). It overhangs the 640x400
     * canvas on every side.
     */
    protected static final int TOLDO_X = Math.round(-75 * TOLDO_K);
    protected static final int TOLDO_Y = Math.round(-32 * TOLDO_K);
    protected static final int TOLDO_W = Math.round(TOLDO_SRC_W * TOLDO_K);
    protected static final int TOLDO_H = Math.round(TOLDO_SRC_H * TOLDO_K);

    // linha de abas
    protected static final class_2960 TAB = class_2960.method_60655("gts", "textures/gui/tab.png");
    /**
     * Tab i starts at 19 + i*153. For example, the third tab (i = 2) spans x 325 to 468, and the
     * 10-unit gap comes from the pitch minus TAB_W.
     */
    protected static final int TAB_W = 143;
    protected static final int TAB_H = 23;
    /**
     * The texture is drawn as a 9-pixel top cap, a stretched middle and a 9-pixel bottom cap. With
     * TAB_H equal to 23 the middle slice is 23 - 18 = 5.
     */
    protected static final int TAB_SRC_H = 23; // altura REAL do PNG (caps de 9px)
    protected static final int TAB_X0 = 19;
    protected static final int TAB_PITCH = 153;
    protected static final int TAB_Y = 361;

    protected static final int MASCOT_W = 126;
    protected static final int MASCOT_H = 130;
    protected static final int MASCOT_SMALL_W = 32;
    protected static final int MASCOT_SMALL_H = 33;

    protected final class_327 font;
    protected final List<HitBox> hits = new ArrayList<>();
    protected final List<FieldHit> fieldHits = new ArrayList<>();

    /**
     * scale, originX/originY and mouseVX/mouseVY are rewritten by every layoutCanvas call. The
     * mouse fields start at -1, which lies outside any box drawn at non-negative coordinates, so
     * nothing hovers before the first layout.
     */
    protected float scale = 1.0f;
    protected int originX;
    protected int originY;
    protected int mouseVX = -1;
    protected int mouseVY = -1;
    /**
     * Set in method_25426 and cleared in method_25432, so the player's scale is restored at most
     * once per opening.
     */
    private boolean scaleOverridden;

    /**
     * Assigned in the constructor from palette(). Because that call runs before subclass fields
     * are initialized, an override of palette() must return a fixed palette without reading
     * instance state.
     */
    protected final int BODY, PANEL, CARD, CARD_HI, BTN, BTN_HI, DISABLED, TAB_ON, BUY_GREEN;

    /** Moldura do painel de confirmação. */
    protected static final class_2960 CONFIRM_FRAME = class_2960.method_60655("gts", "textures/gui/borda_confirm.png");
    protected static final int CONFIRM_W = 391;
    protected static final int CONFIRM_H = 253;

    protected class_2960 toldo() {
        return TOLDO_RED;
    }

    /** Paleta de cores de uma tela. */
    protected record Palette(int body, int panel, int card, int cardHi, int btn, int btnHi, int disabled, int tabOn,
            int buyGreen) {
        static final Palette WINE = new Palette(0xFF40121C, 0xFF300E16, 0xFF94402F, 0xFFAE5440, 0xFF5D2F40,
                0xFF7A4258, 0xFF361520, 0xFF300E16, 0xFF19936C);
        static final Palette TEAL = new Palette(0xFF072430, 0xFF081E22, 0xFF6A5841, 0xFF846E52, 0xFF1A4D55,
                0xFF2A6470, 0xFF0F2A30, 0xFF081E22, 0xFF018776);
    }

    /** Cada tela escolhe a paleta; padrão WINE. */
    protected Palette palette() { return Palette.WINE; }

    protected BaseScreen(class_2561 title) {
        super(title);
        Palette p = palette();
        BODY = p.body(); PANEL = p.panel(); CARD = p.card(); CARD_HI = p.cardHi();
        BTN = p.btn(); BTN_HI = p.btnHi(); DISABLED = p.disabled(); TAB_ON = p.tabOn(); BUY_GREEN = p.buyGreen();
        font = class_310.method_1551().field_1772;
    }

    /** Campo de texto sem fundo; numeric aceita só dígitos. */
    protected class_342 field(int width, boolean numeric) {
        class_342 f = new class_342(class_310.method_1551().field_1772, 0, 0, 100, 12, class_2561.method_43473());
        f.method_1880(width);
        f.method_1858(false);
        if (numeric) f.method_1890(s -> s.matches("\\d*"));
        return f;
    }

    /** GUI scale 2 em janelas de pelo menos 1320x880, senão 1; removed() devolve a escala do jogador. */
    @Override
    protected void method_25426() {
        var win = class_310.method_1551().method_22683();
        double want = (win.method_4489() >= 1320 && win.method_4506() >= 880) ? 2.0 : 1.0;
        if (win.method_4495() != want) win.method_15997(want);
        scaleOverridden = true;
        this.field_22789 = win.method_4486();
        this.field_22790 = win.method_4502();
    }

    /** Devolve a GUI SCALE que o jogador configurou assim que a tela fechar. */
    @Override
    public void method_25432() {
        if (!scaleOverridden) return;
        scaleOverridden = false;
        class_310 client = class_310.method_1551();
        var win = client.method_22683();
        win.method_15997(win.method_4476(client.field_1690.method_42474().method_41753(), client.method_1573()));
    }

    /**
     * scale never exceeds 1, so the canvas only shrinks. For example, a 480x400 screen gives sx
     * 0.75 and sy 1.0, so scale is 0.75, originX is 0 and originY is 50. A mouse at (240,200) then
     * maps to canvas (320,200). The hit lists are cleared here, so this call must come before any
     * helper that registers clicks in the same frame.
     */
    protected void layoutCanvas(int mouseX, int mouseY) {
        float sx = field_22789 / (float) VW;
        float sy = field_22790 / (float) VH;
        scale = Math.min(1.0f, Math.min(sx, sy));
        originX = (int) ((field_22789 - VW * scale) / 2.0f);
        originY = (int) ((field_22790 - VH * scale) / 2.0f);
        mouseVX = (int) ((mouseX - originX) / scale);
        mouseVY = (int) ((mouseY - originY) / scale);
        hits.clear();
        fieldHits.clear();
    }

    /**
     * The nested rectangles leave a 4-unit FRAME ring, a 3-unit FRAME_IN ring and a 2-unit FRAME
     * ring around the BODY fill.
     */
    protected void drawFrame(class_332 context, class_2561 title) {
        box(context, 0, 0, VW, VH, FRAME);
        box(context, 4, 4, VW - 8, VH - 8, FRAME_IN);
        box(context, 7, 7, VW - 14, VH - 14, FRAME);
        box(context, 9, 9, VW - 18, VH - 18, BODY);
    }

    /** Desenha o overlay do toldo por cima da UI (z 300). */
    protected void drawOverlay(class_332 context, boolean alpha) {
        // The push/pop pair keeps the z offset of 300 from leaking into later drawing.
        blend();
        context.method_51448().method_22903();
        context.method_51448().method_46416(0, 0, 300f);
        context.method_25293(toldo(), TOLDO_X, TOLDO_Y, TOLDO_W, TOLDO_H, 0.0f, 0.0f,
                TOLDO_SRC_W, TOLDO_SRC_H, TOLDO_SRC_W, TOLDO_SRC_H);
        context.method_51448().method_22909();
    }

    protected static void blend() {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /** Painel de confirmação: fundo PANEL e a moldura 391x253 por cima. */
    protected void confirmFrame(class_332 context, int cx, int cy) {
        box(context, cx + 7, cy + 7, CONFIRM_W - 14, CONFIRM_H - 14, PANEL);
        blend();
        context.method_25293(CONFIRM_FRAME, cx, cy, CONFIRM_W, CONFIRM_H, 0.0f, 0.0f,
                CONFIRM_W, CONFIRM_H, CONFIRM_W, CONFIRM_H);
    }

    /** true baixa as abas para z 240 em vez de 320. */
    protected boolean dimmed() { return false; }

    /** Escurece o canvas inteiro atrás da camada atual. */
    protected void dim(class_332 context) {
        context.method_51448().method_22903();
        context.method_51448().method_46416(0, 0, -150f);
        context.method_25294(0, 0, VW, VH, 0xAA000000);
        context.method_51448().method_22909();
    }

    /**
     * Linha de abas com estado ativo/hover; active conta a partir de 1.
     */
    protected void drawTabRow(class_332 context, String[] nomes, int active, IntConsumer onPick) {
        context.method_51448().method_22903();
        // acima do toldo (z 300), exceto quando a tela está escurecida
        context.method_51448().method_46416(0, 0, dimmed() ? 240f : 320f);
        blend();
        for (int i = 0; i < nomes.length; i++) {
            int x = TAB_X0 + i * TAB_PITCH, y = TAB_Y;
            boolean on = active == i + 1;
            boolean hover = in(mouseVX, mouseVY, x, y, TAB_W, TAB_H);
            context.method_25293(TAB, x, y, TAB_W, 9, 0.0f, 0.0f,
                    TAB_W, 9, TAB_W, TAB_SRC_H);
            context.method_25293(TAB, x, y + 9, TAB_W, TAB_H - 18, 0.0f, 9.0f,
                    TAB_W, TAB_H - 18, TAB_W, TAB_SRC_H);
            context.method_25293(TAB, x, y + TAB_H - 9, TAB_W, 9, 0.0f, TAB_SRC_H - 9,
                    TAB_W, 9, TAB_W, TAB_SRC_H);
            if (hover && !on) context.method_25294(x, y, x + TAB_W, y + TAB_H, 0x30FFFFFF);
            // escurece as abas inativas
            else if (!on) context.method_25294(x, y, x + TAB_W, y + TAB_H, 0x66000000);
            String lbl = fit(class_2561.method_43471(nomes[i]).getString(), TAB_W - 8);
            text(context, lbl, x + (TAB_W - tw(lbl)) / 2f, mid(y, TAB_H), on ? WHITE : MUTED, on);
            final int n = i + 1;
            hits.add(new HitBox(x, y, TAB_W, TAB_H, () -> onPick.accept(n)));
        }
        context.method_51448().method_22909();
    }

    /**
     * Coordinates are canvas units, but the inverse scale keeps glyphs at native pixel size.
     * Content that is neither class_2561 nor class_5481 must be a String.
     */
    protected void text(class_332 context, Object content, float x, float y, int color, boolean shadow) {
        context.method_51448().method_22903();
        context.method_51448().method_46416(x, y, 0);
        context.method_51448().method_22905(1.0f / scale, 1.0f / scale, 1.0f);
        if (content instanceof class_2561 text) context.method_51439(font, text, 0, 0, color, shadow);
        else if (content instanceof class_5481 ordered) context.method_51430(font, ordered, 0, 0, color, shadow);
        else context.method_51433(font, (String) content, 0, 0, color, shadow);
        context.method_51448().method_22909();
    }

    /**
     * Dividing by scale converts pixels to canvas units to match text(). For example, 40 pixels at
     * scale 0.5 measures 80 units.
     */
    protected float tw(Object content) {
        int width;
        if (content instanceof class_2561 text) width = font.method_27525(text);
        else if (content instanceof class_5481 ordered) width = font.method_30880(ordered);
        else width = font.method_1727((String) content);
        return width / scale;
    }

    protected float mid(float y, float h) {
        return y + (h - 9.0f / scale) / 2.0f;
    }

    /**
     * The canvas width is converted to pixels before trimming, with a floor of 10 pixels so very
     * narrow slots still show something.
     */
    protected String fit(String value, float width) {
        return font.method_27523(value, Math.max(10, Math.round(width * scale)));
    }

    // retângulo com cantos cortados em 2px
    protected void box(class_332 context, int x, int y, int w, int h, int color) {
        context.method_25294(x + 2, y, x + w - 2, y + h, color);
        context.method_25294(x, y + 2, x + w, y + h - 2, color);
        context.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, color);
    }

    /**
     * The test is half-open, so a point at x + w or y + h is outside. Adjacent boxes therefore
     * never both match.
     */
    protected boolean in(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * A disabled button registers no hit box and never shows hover, so a click on it falls through
     * to whatever lies underneath.
     */
    protected void btn(class_332 context, Object content, int x, int y, int w, int h, boolean enabled, int colorOn, Runnable action) {
        boolean hover = enabled && in(mouseVX, mouseVY, x, y, w, h);
        box(context, x, y, w, h, !enabled ? DISABLED : hover ? BTN_HI : colorOn);
        String label = content instanceof class_2561 text ? fit(text.getString(), w - 8) : fit((String) content, w - 8);
        text(context, label, x + (w - tw(label)) / 2.0f, mid(y, h), enabled ? WHITE : MUTED, enabled);
        if (enabled) hits.add(new HitBox(x, y, w, h, action));
    }

    protected void btn(class_332 context, Object content, int x, int y, int w, int h, boolean enabled, Runnable action) {
        btn(context, content, x, y, w, h, enabled, BTN, action);
    }

    /** Botão com cores explícitas para normal e hover. */
    protected void btn(class_332 context, Object content, int x, int y, int w, int h, int normal, int hover, Runnable action) {
        boolean hovered = in(mouseVX, mouseVY, x, y, w, h);
        box(context, x, y, w, h, hovered ? hover : normal);
        text(context, content, x + (w - tw(content)) / 2f, mid(y, h), WHITE, true);
        hits.add(new HitBox(x, y, w, h, action));
    }

    /**
     * The widget is placed at 0,0 inside a translated, inverse-scaled matrix, so it renders at x +
     * 7 in canvas units with a pixel width of (w - 14) * scale. It is rendered with mouse -1,-1,
     * so its own hover logic sees no pointer and the box color alone shows focus.
     */
    protected void input(class_332 context, class_342 textField, int x, int y, int w, int h, boolean clickable) {
        box(context, x, y, w, h, textField.method_25370() ? BTN_HI : BTN);
        context.method_51448().method_22903();
        context.method_51448().method_46416(x + 7, mid(y, h), 0);
        context.method_51448().method_22905(1.0f / scale, 1.0f / scale, 1.0f);
        textField.method_46421(0);
        textField.method_46419(0);
        textField.method_25358(Math.round((w - 14) * scale));
        textField.method_53533(12);
        textField.method_25394(context, -1, -1, 0);
        context.method_51448().method_22909();
        if (clickable) {
            // clique só foca o campo
            hits.add(new HitBox(x, y, w, h, () -> textField.method_25365(true)));
        } else {
            // routeClick foca o campo e posiciona o cursor no clique
            fieldHits.add(new FieldHit(textField, x, y, w, h));
        }
    }

    /**
     * y is 18 pixels above the canvas top, expressed in canvas units. The z of 350 puts the banner
     * above the overlay at 300 and the tabs at 320. The backing rectangle extends 6 units past the
     * text on each side.
     */
    protected void flashLine(class_332 context, String message, boolean success) {
        float width = tw(message), y = -18f / scale;
        context.method_51448().method_22903();
        context.method_51448().method_46416(0, 0, 350);
        context.method_25294(Math.round(VW / 2f - width / 2f - 6), Math.round(y - 3),
                Math.round(VW / 2f + width / 2f + 6), Math.round(y + 12 / scale), 0xE01D1824);
        text(context, message, VW / 2f - width / 2f, y, success ? GREEN : RED, true);
        context.method_51448().method_22909();
    }

    /** Roteia o clique pelas hitboxes (botões, depois campos); closeDrop roda sempre e o clique é sempre consumido. */
    protected boolean routeClick(double mx, double my, int button, Runnable closeDrop) {
        double lx = (mx - originX) / scale;
        double ly = (my - originY) / scale;
        for (int i = hits.size() - 1; i >= 0; i--) {
            HitBox box = hits.get(i);
            if (lx >= box.x() && lx < box.x() + box.w() && ly >= box.y() && ly < box.y() + box.h()) {
                closeDrop.run();
                box.action().run();
                return true;
            }
        }
        for (int i = fieldHits.size() - 1; i >= 0; i--) {
            FieldHit box = fieldHits.get(i);
            if (lx >= box.x() && lx < box.x() + box.w() && ly >= box.y() && ly < box.y() + box.h()) {
                closeDrop.run();
                box.field().method_25365(true);
                // x local ao campo, em pixels reais
                box.field().method_25402((lx - box.x() - 7.0) * scale, 4.0, button);
                return true;
            }
        }
        closeDrop.run();
        return true;
    }

    /**
     * Stored in canvas units, the same space routeClick converts the mouse into.
     */
    protected record HitBox(int x, int y, int w, int h, Runnable action) {
    }

    protected record FieldHit(class_342 field, int x, int y, int w, int h) {
    }

    /**
     * Uses Brazilian grouping, so 1234567 becomes "₽1.234.567".
     */
    protected static String price(int value) {
        return "₽" + NumberFormat.getIntegerInstance(Locale.of("pt", "BR")).format(value);
    }

    /**
     * Preço que cabe em max: inteiro com milhar, senão "₽1,6M" ou "₽250k".
     */
    protected String priceFit(int value, float max) {
        String s = price(value);
        if (tw(s) <= max) return s;
        if (value >= 1_000_000)
            return "₽" + String.format(Locale.of("pt", "BR"), "%.1f", value / 1_000_000d).replace(",0", "") + "M";
        return "₽" + (value / 1000) + "k";
    }

    /** Tempo restante até o instante (epoch ms), ex "1h 5m". */
    protected static String timeLeft(long future) {
        long ms = Math.max(0, future - System.currentTimeMillis());
        long min = ms / 60000;
        return min >= 60 ? (min / 60) + "h " + (min % 60) + "m" : min + "m";
    }

    /** Tempo decorrido desde o instante (epoch ms) até agora (ex "5m", "2h", "3d"). */
    protected static String ago(long past) {
        long ms = Math.max(0, System.currentTimeMillis() - past);
        long min = ms / 60000;
        long h = min / 60, d = h / 24;
        if (d >= 1) return d + "d";
        if (h >= 1) return h + "h";
        return min + "m";
    }

    /** Primeira letra maiúscula. */
    protected static String cap(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Tradução da chave; senão o nome com '_' virando espaço e inicial maiúscula. */
    protected static String named(String translationKey, String en) {
        return class_1074.method_4663(translationKey) ? class_1074.method_4662(translationKey) : cap(en.replace('_', ' '));
    }

    /** "cobblemon:moon_ball" → "Moon Ball" (lang; fallback = id bruto). */
    protected static String itemName(String id) {
        if (id.isEmpty()) return "-";
        class_2960 identifier = class_2960.method_12829(id);
        return identifier != null && class_7923.field_41178.method_10250(identifier)
                ? class_7923.field_41178.method_10223(identifier).method_7848().getString() : id;
    }

    /**
     * Blank or non-numeric text gives 0, and so does text too large for an int, such as
     * "3000000000", because parsing throws before the cap applies. Parsed values above
     * 2,000,000,000 are capped to it.
     */
    protected static int num(String s) {
        try {
            return Math.min(2_000_000_000, Integer.parseInt(s.trim()));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
