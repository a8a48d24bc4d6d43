/* Stand-in for Minecraft 1.21.1's GameOptions (intermediary class_315): only the GUI scale, 0 (auto). */
package net.minecraft;

public final class class_315 {
    private final class_7172<Integer> guiScale = new class_7172<>(0);

    /** getGuiScale */
    public class_7172<Integer> method_42474() {
        return guiScale;
    }
}
