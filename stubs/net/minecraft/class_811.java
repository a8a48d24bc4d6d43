/* Stand-in for Minecraft 1.21.1's ModelTransformationMode (intermediary class_811): where an item is shown. */
package net.minecraft;

public enum class_811 {
    /** GUI */
    field_4317
}
