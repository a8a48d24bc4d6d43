/*
 * Stand-in for Minecraft 1.21.1's DrawContext (intermediary class_332). There is no renderer: it
 * records what it is asked to draw (texts, items, Pokémon models and stat panels) at the screen
 * pixel the matrix stack puts them, and any gts texture that is missing from the classpath.
 * Filled rectangles leave no record.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    private final class_4587 matrices = new class_4587();
    private final List<String> drawn = new ArrayList<>();
    private final class_4597.class_4598 vertexConsumers = new class_4597.class_4598(this);

    /** getMatrices */
    public class_4587 method_51448() {
        return matrices;
    }

    /** getVertexConsumers */
    public class_4597.class_4598 method_51450() {
        return vertexConsumers;
    }

    /** draw: flushes buffered geometry */
    public void method_51452() {
    }

    /** fill */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    /** drawTexture */
    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        String path = "/assets/" + texture.method_12836() + "/" + texture.method_12832();
        if (texture.method_12836().equals("gts") && class_332.class.getResource(path) == null) {
            record("missing texture", texture.toString(), x, y);
        }
    }

    /** drawTextWithShadow */
    public int method_27535(class_327 font, class_2561 text, int x, int y, int color) {
        return method_51439(font, text, x, y, color, true);
    }

    /** drawText */
    public int method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        return method_51433(font, text.getString(), x, y, color, shadow);
    }

    /** drawText */
    public int method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        return method_51433(font, text.string(), x, y, color, shadow);
    }

    /** drawText */
    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        if (!text.isEmpty()) record("text", text, x, y);
        return x + font.method_1727(text);
    }

    /** drawItem */
    public void method_51427(class_1799 stack, int x, int y) {
        record("item", stack.method_7964().getString() + " x" + stack.method_7947(), x, y);
    }

    /** Records one drawn thing at the screen pixel of (x, y) under the current matrices. */
    public void record(String kind, String what, float x, float y) {
        float[] at = matrices.screen(x, y);
        drawn.add(kind + " \"" + what + "\" @" + Math.round(at[0]) + "," + Math.round(at[1]));
    }

    /** What was drawn, in drawing order. */
    public List<String> drawn() {
        return drawn;
    }
}
