/*
 * Stand-in for Minecraft 1.21.1's Item (intermediary class_1792): a registered item with its
 * stack size and its name, translated from item.<namespace>.<path>.
 */
package net.minecraft;

public class class_1792 implements class_1935 {
    private final int maxCount;
    private final String englishName;

    public class_1792(int maxCount, String englishName) {
        this.maxCount = maxCount;
        this.englishName = englishName;
    }

    /** getMaxCount */
    public int method_7882() {
        return maxCount;
    }

    /** getTranslationKey */
    public String method_7876() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return "item." + id.method_12836() + "." + id.method_12832().replace('/', '.');
    }

    /** getName */
    public class_2561 method_7848() {
        return class_2561.method_48321(method_7876(), englishName);
    }

    /** asItem */
    @Override
    public class_1792 method_8389() {
        return this;
    }
}
