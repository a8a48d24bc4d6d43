/* Stand-in for Minecraft 1.21.1's SimpleOption (intermediary class_7172): one option's value. */
package net.minecraft;

public final class class_7172<T> {
    private final T value;

    public class_7172(T value) {
        this.value = value;
    }

    /** getValue */
    public T method_41753() {
        return value;
    }
}
