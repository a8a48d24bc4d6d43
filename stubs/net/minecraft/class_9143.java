/* Stand-in for Minecraft 1.21.1's ValueFirstEncoder (intermediary class_9143). */
package net.minecraft;

@FunctionalInterface
public interface class_9143<O, T> {
    void encode(T value, O buf);
}
