/*
 * Stand-in for Minecraft 1.21.1's PacketByteBuf (intermediary class_2540): var-ints, longs,
 * booleans, floats and UTF-8 strings held to a maximum length, over a Netty buffer.
 */
package net.minecraft;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/**
 * Unlike the game's buffer, which extends ByteBuf, this one only wraps it, so just the reads and
 * writes below are available.
 */
public class class_2540 {
    private final ByteBuf parent;

    public class_2540(ByteBuf parent) {
        this.parent = parent;
    }

    /** writeVarInt: seven bits a byte, the high bit set while more follow. */
    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            parent.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        parent.writeByte(value);
        return this;
    }

    /** readVarInt */
    public int method_10816() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = parent.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /** writeString(value, maxLength) */
    public class_2540 method_10788(String value, int maxLength) {
        // The game throws Netty's EncoderException for this; this stub throws
        // IllegalArgumentException.
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        method_10804(bytes.length);
        parent.writeBytes(bytes);
        return this;
    }

    /** readString(maxLength) */
    public String method_10800(int maxLength) {
        int length = method_10816();
        // Both length checks throw IllegalStateException here, where the game throws Netty's
        // DecoderException.
        if (length > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed");
        String value = parent.readCharSequence(length, StandardCharsets.UTF_8).toString();
        if (value.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed");
        return value;
    }

    public class_2540 method_52974(long value) {
        parent.writeLong(value);
        return this;
    }

    public class_2540 method_52964(boolean value) {
        parent.writeBoolean(value);
        return this;
    }

    public class_2540 method_52941(float value) {
        parent.writeFloat(value);
        return this;
    }

    public long readLong() {
        return parent.readLong();
    }

    public boolean readBoolean() {
        return parent.readBoolean();
    }

    public float readFloat() {
        return parent.readFloat();
    }

    public int readableBytes() {
        return parent.readableBytes();
    }
}
