/*
 * Stand-in for Minecraft 1.21.1's Window (intermediary class_1041): a framebuffer size and the
 * GUI scale factor that divides it into the scaled size screens lay out in.
 */
package net.minecraft;

public final class class_1041 {
    private final int framebufferWidth;
    private final int framebufferHeight;
    private double scaleFactor;
    private int scaledWidth;
    private int scaledHeight;

    public class_1041(int framebufferWidth, int framebufferHeight) {
        this.framebufferWidth = framebufferWidth;
        this.framebufferHeight = framebufferHeight;
        method_15997(1.0);
    }

    /** getFramebufferWidth */
    public int method_4489() {
        return framebufferWidth;
    }

    /** getFramebufferHeight */
    public int method_4506() {
        return framebufferHeight;
    }

    /** getScaleFactor */
    public double method_4495() {
        return scaleFactor;
    }

    /** setScaleFactor: the scaled size is the framebuffer size divided by it, rounded up */
    public void method_15997(double scaleFactor) {
        this.scaleFactor = scaleFactor;
        scaledWidth = (int) Math.ceil(framebufferWidth / scaleFactor);
        scaledHeight = (int) Math.ceil(framebufferHeight / scaleFactor);
    }

    /** getScaledWidth */
    public int method_4486() {
        return scaledWidth;
    }

    /** getScaledHeight */
    public int method_4502() {
        return scaledHeight;
    }

    /**
     * calculateScaleFactor: the largest whole factor up to guiScale (0 means no limit) that keeps
     * the scaled window at least 320x240, at least 1, made even when forceUnicode.
     */
    public int method_4476(int guiScale, boolean forceUnicode) {
        int factor = 1;
        while (factor != guiScale && framebufferWidth / (factor + 1) >= 320 && framebufferHeight / (factor + 1) >= 240) {
            factor++;
        }
        if (forceUnicode && factor % 2 != 0) factor++;
        return factor;
    }
}
