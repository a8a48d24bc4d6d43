/* Stand-in for Minecraft 1.21.1's RegistryEntry (intermediary class_6880): a registered value. */
package net.minecraft;

@FunctionalInterface
public interface class_6880<T> {
    T value();
}
