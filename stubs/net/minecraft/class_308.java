/* Stand-in for Minecraft 1.21.1's DiffuseLighting (intermediary class_308): GUI lighting switches, no-ops here. */
package net.minecraft;

public final class class_308 {
    private class_308() {
    }

    /** disableGuiDepthLighting */
    public static void method_24210() {
    }

    /** enableGuiDepthLighting */
    public static void method_24211() {
    }
}
