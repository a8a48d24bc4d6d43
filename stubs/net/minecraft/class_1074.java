/* Stand-in for Minecraft 1.21.1's I18n (intermediary class_1074): client translations through Language. */
package net.minecraft;

public final class class_1074 {
    private class_1074() {
    }

    /** translate */
    public static String method_4662(String key, Object... args) {
        return class_2561.method_43469(key, args).getString();
    }

    /** hasTranslation */
    public static boolean method_4663(String key) {
        return class_2477.method_10517().method_4678(key);
    }
}
