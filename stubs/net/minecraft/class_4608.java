/* Stand-in for Minecraft 1.21.1's OverlayTexture (intermediary class_4608): the packed default overlay. */
package net.minecraft;

public final class class_4608 {
    /** DEFAULT_UV */
    public static final int field_21444 = 655360;

    private class_4608() {
    }
}
