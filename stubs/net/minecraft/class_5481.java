/*
 * Stand-in for Minecraft 1.21.1's OrderedText (intermediary class_5481): one line of text laid out
 * for drawing. The game visits its characters; this stand-in simply hands its string on.
 */
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    String string();
}
