/* Stand-in for Minecraft 1.21.1's Session (intermediary class_320): the signed-in player's name. */
package net.minecraft;

public final class class_320 {
    private final String username;

    public class_320(String username) {
        this.username = username;
    }

    /** getUsername */
    public String method_1676() {
        return username;
    }
}
