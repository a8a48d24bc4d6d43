/* Stand-in for Mojang's RenderSystem: GL state calls, which have nothing to do without a renderer. */
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {
    }

    public static void enableBlend() {
    }

    public static void defaultBlendFunc() {
    }
}
