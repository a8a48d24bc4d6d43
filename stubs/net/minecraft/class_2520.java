/*
 * Stand-in for Minecraft 1.21.1's NbtElement (intermediary class_2520). toString writes an
 * element as SNBT, which StringNbtReader reads back.
 */
package net.minecraft;

public interface class_2520 {
    /** asString: the plain value of a string, the SNBT of anything else */
    default String method_10714() {
        return toString();
    }
}
