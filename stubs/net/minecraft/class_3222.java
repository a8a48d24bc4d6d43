/*
 * Stand-in for Minecraft 1.21.1's ServerPlayerEntity (intermediary class_3222): a player on the
 * server, with its profile, inventory and the chat messages it has received.
 */
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

public class class_3222 {
    private final MinecraftServer server;
    private final GameProfile profile;
    private final class_1661 inventory = new class_1661();
    private final List<String> chat = new CopyOnWriteArrayList<>();
    private volatile boolean disconnected;

    /** Joins the server's player list. */
    public class_3222(MinecraftServer server, GameProfile profile) {
        this.server = server;
        this.profile = profile;
        server.method_3760().method_14571().add(this);
    }

    /** getUuid */
    public UUID method_5667() {
        return profile.getId();
    }

    /** getGameProfile */
    public GameProfile method_7334() {
        return profile;
    }

    /** getServer */
    public MinecraftServer method_5682() {
        return server;
    }

    /** getRegistryManager */
    public class_5455 method_56673() {
        return server.method_30611();
    }

    /** isDisconnected */
    public boolean method_14239() {
        return disconnected;
    }

    /** getInventory */
    public class_1661 method_31548() {
        return inventory;
    }

    /** sendMessage */
    public void method_7353(class_2561 message, boolean overlay) {
        chat.add(message.getString());
    }

    /** The chat messages this player has received, oldest first. */
    public List<String> chat() {
        return chat;
    }
}
