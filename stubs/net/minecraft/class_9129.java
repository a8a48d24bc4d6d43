/*
 * Stand-in for Minecraft 1.21.1's RegistryByteBuf (intermediary class_9129): the packet buffer of
 * play payloads, carrying the registries of its side.
 */
package net.minecraft;

import io.netty.buffer.ByteBuf;

public class class_9129 extends class_2540 {
    public class_9129(ByteBuf parent, class_5455 registries) {
        super(parent);
    }
}
