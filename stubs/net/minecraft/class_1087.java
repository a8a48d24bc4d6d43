/* Stand-in for Minecraft 1.21.1's BakedModel (intermediary class_1087): the flags of an item's model. */
package net.minecraft;

public interface class_1087 {
    /** hasDepth */
    boolean method_4712();

    /** isBuiltin */
    boolean method_4713();

    /** isSideLit */
    boolean method_24304();
}
