/*
 * Draws the GTS stall hub and sends the player to the Pokémon market or to the item trade screen.
 * The constructor checks once whether the server accepts both market request payloads. If it does
 * not, rendering shows only a centered outdated message and clicks go straight to the base screen.
 * Otherwise each frame lays out the canvas and pushes a pose translated to its origin and scaled.
 * It then draws wall, plaque, the two vitrines, the overlay and the plant, in that stacking order,
 * and pops the pose. Each vitrine appends a HitBox with its open action to hits while it is drawn,
 * and clicks are handed to routeClick.
 */
package com.brivino.client;

import com.brivino.market.MarketPackets;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5250;
import org.lwjgl.glfw.GLFW;

/** Banca ampla: parede com toldo, planta, placa e duas vitrines; Pokémons e Itens. */
public final class GtsTitleScreen extends BaseScreen {

    /** Texturas da banca. */
    private static final class_2960 WALL = tex("wall");
    private static final class_2960 PLAQUE = tex("plaque");
    private static final class_2960 PLANT = tex("plant");
    private static final class_2960 VITRINE_POKEMON = tex("vitrine_pokemon");
    private static final class_2960 VITRINE_ITENS = tex("vitrine_itens");

    /** Layout em coordenadas virtuais (textura vitrine: 182x209). */
    private static final int WALL_X = 14, WALL_Y = 24, WALL_W = 612, WALL_H = 346;
    /**
     * These are virtual canvas units; the translate and scale pushed in the render method map them
     * to screen pixels.
     */
    private static final int PLAQUE_X = 152, PLAQUE_Y = 56, PLAQUE_W = 314, PLAQUE_H = 72;
    /**
     * Both vitrines share width, height and Y and differ only in X, so the gap between them is 391
     * - 58 - 182 = 151 units.
     */
    private static final int VIT_W = 182, VIT_H = 209, VIT_Y = 136;
    private static final int VIT_POKEMON_X = 58, VIT_ITENS_X = 391;
    /**
     * The plant spans X 576 to 634, past the wall's right edge at 14 + 612 = 626, so it overhangs
     * the wall.
     */
    private static final int PLANT_X = 576, PLANT_Y = 281, PLANT_W = 58, PLANT_H = 104;

    /**
     * Fixed at construction, so the screen has to be reopened for the capability check to run
     * again.
     */
    private final boolean supported;

    public GtsTitleScreen() {
        super(class_2561.method_43471("gts.title"));
        this.supported = ClientPlayNetworking.canSend(MarketPackets.RequestMarketPayload.ID)
                && ClientPlayNetworking.canSend(MarketPackets.RequestItemsPayload.ID);
    }

    private static class_2960 tex(String name) {
        return class_2960.method_60655("gts", "textures/gui/" + name + ".png");
    }

    @Override
    protected class_2960 toldo() {
        return TOLDO_PURPLE;
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // This branch skips layoutCanvas and the pose push, so the message is placed in raw screen
        // pixels; with a screen width of 400 and text width of 100 it starts at x = 150.
        if (!this.supported) {
            method_25420(g, mouseX, mouseY, delta);
            class_5250 msg = class_2561.method_43471("gts.outdated");
            g.method_27535(this.font, msg, (this.field_22789 - this.font.method_27525(msg)) / 2, this.field_22790 / 2 - 4, RED);
            return;
        }
        // layoutCanvas gets the mouse position before anything is drawn; the translate and scale
        // below read originX, originY and scale after it.
        layoutCanvas(mouseX, mouseY);
        method_25420(g, mouseX, mouseY, delta); // fundo

        // Matched by the final pop, so everything up to there is drawn in canvas units.
        g.method_51448().method_22903();
        g.method_51448().method_46416(originX, originY, 0f);
        g.method_51448().method_22905(scale, scale, 1f);

        // Parede: toda atrás das vitrines e da planta.
        blend();
        // Source region and texture size are both the full texture, so it is blitted once,
        // unstretched, from UV 0,0.
        g.method_25293(WALL, WALL_X, WALL_Y, WALL_W, WALL_H, 0, 0, WALL_W, WALL_H, WALL_W, WALL_H);
        // Placa.
        blend();
        g.method_25293(PLAQUE, PLAQUE_X, PLAQUE_Y, PLAQUE_W, PLAQUE_H, 0, 0, PLAQUE_W, PLAQUE_H, PLAQUE_W, PLAQUE_H);

        // Vitrines (texturas prontas e clicáveis).
        vitrine(g, VITRINE_POKEMON, VIT_POKEMON_X, () -> class_310.method_1551().method_1507(new MarketScreen()));
        // Each click builds a fresh screen instance rather than reusing one.
        vitrine(g, VITRINE_ITENS, VIT_ITENS_X, () -> class_310.method_1551().method_1507(new TradeScreen()));

        // Overlay por cima das vitrines.
        drawOverlay(g, false);

        // Planta por cima do overlay.
        g.method_51448().method_22903();
        // The plant gets its own push and pop with a Z offset of 310 so it sits above the overlay;
        // the inner pop restores the canvas pose before the outer one.
        g.method_51448().method_46416(0f, 0f, 310f);
        blend();
        g.method_25293(PLANT, PLANT_X, PLANT_Y, PLANT_W, PLANT_H, 0, 0, PLANT_W, PLANT_H, PLANT_W, PLANT_H);
        g.method_51448().method_22909();

        g.method_51448().method_22909();
    }

    private void vitrine(class_332 g, class_2960 tex, int x, Runnable onClick) {
        blend();
        g.method_25293(tex, x, VIT_Y, VIT_W, VIT_H, 0, 0, VIT_W, VIT_H, VIT_W, VIT_H);
        // The highlight is inset 8 units on each side and runs from 20 to 197 units below the top,
        // so it covers 177 of the 209-unit height.
        if (in(mouseVX, mouseVY, x, VIT_Y, VIT_W, VIT_H)) {
            g.method_25294(x + 8, VIT_Y + 20, x + VIT_W - 8, VIT_Y + 197, 0x30FFFFFF);
        }
        // The clickable box covers the whole texture, which is larger than the hover highlight.
        this.hits.add(new HitBox(x, VIT_Y, VIT_W, VIT_H, onClick));
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!this.supported) {
            return super.method_25402(mouseX, mouseY, button);
        }
        return routeClick(mouseX, mouseY, button, () -> {
        });
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Atalhos 1 (Pokémons) e 2 (Itens).
        if (supported && keyCode == GLFW.GLFW_KEY_1) {
            // The supported check keeps both shortcuts inert when the server cannot answer the
            // requests; all other keys go to the base screen.
            class_310.method_1551().method_1507(new MarketScreen());
            return true;
        }
        if (supported && keyCode == GLFW.GLFW_KEY_2) {
            class_310.method_1551().method_1507(new TradeScreen());
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /** A banca não pausa o jogo. */
    @Override
    public boolean method_25421() {
        return false;
    }
}
