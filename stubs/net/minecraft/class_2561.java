/*
 * Stand-in for Minecraft 1.21.1's Text (intermediary class_2561): literal and translatable text,
 * resolved through the loaded lang files when read.
 */
package net.minecraft;

public interface class_2561 extends class_5348 {

    /** literal */
    static class_5250 method_43470(String string) {
        return new class_5250(string, null, new Object[0]);
    }

    /** translatable */
    static class_5250 method_43471(String key) {
        return new class_5250(null, key, new Object[0]);
    }

    /** translatable with arguments, filling %s and %n$s in order */
    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(null, key, args);
    }

    /** translatableWithFallback: the fallback when no lang file holds the key */
    static class_5250 method_48321(String key, String fallback) {
        return new class_5250(null, key, new Object[0], fallback);
    }

    /** empty */
    static class_5250 method_43473() {
        return method_43470("");
    }
}
