/* Stand-in for Minecraft 1.21.1's ClientWorld (intermediary class_638): the world the client has joined. */
package net.minecraft;

public final class class_638 extends class_1937 {
    private final class_5455 registries;

    public class_638(class_5455 registries) {
        this.registries = registries;
    }

    @Override
    public class_5455 method_30349() {
        return registries;
    }
}
