/* Stand-in for Minecraft 1.21.1's LightmapTextureManager (intermediary class_765): the packed full-bright light. */
package net.minecraft;

public final class class_765 {
    /** MAX_LIGHT_COORDINATE */
    public static final int field_32767 = 15728880;

    private class_765() {
    }
}
