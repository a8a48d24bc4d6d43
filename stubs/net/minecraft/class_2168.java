/*
 * Stand-in for Minecraft 1.21.1's ServerCommandSource (intermediary class_2168): who runs a
 * command (a player, or null for the console) and where its errors go.
 */
package net.minecraft;

import java.util.function.Consumer;

public class class_2168 {
    private final class_3222 player;
    private final Consumer<class_2561> output;

    public class_2168(class_3222 player, Consumer<class_2561> output) {
        this.player = player;
        this.output = output;
    }

    /** A player's source, whose output is the player's chat. */
    public static class_2168 of(class_3222 player) {
        return new class_2168(player, text -> player.method_7353(text, false));
    }

    /** getPlayer: null for the console */
    public class_3222 method_44023() {
        return player;
    }

    /** sendError */
    public void method_9213(class_2561 message) {
        output.accept(message);
    }
}
