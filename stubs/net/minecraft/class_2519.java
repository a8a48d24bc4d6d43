/* Stand-in for Minecraft 1.21.1's NbtString (intermediary class_2519). */
package net.minecraft;

public final class class_2519 implements class_2520 {
    private final String value;

    private class_2519(String value) {
        this.value = value;
    }

    /** of */
    public static class_2519 method_23256(String value) {
        return new class_2519(value);
    }

    @Override
    public String method_10714() {
        return value;
    }

    /** The string quoted and escaped, as SNBT writes it. */
    static String quote(String value) {
        // This stub always uses double quotes, whereas the game switches to single quotes for text
        // holding a double quote and no single one.
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    @Override
    public String toString() {
        return quote(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2519 string && string.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
