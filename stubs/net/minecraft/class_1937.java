/* Stand-in for Minecraft 1.21.1's World (intermediary class_1937): a world and its registry access. */
package net.minecraft;

public abstract class class_1937 {
    /** getRegistryManager */
    public abstract class_5455 method_30349();
}
