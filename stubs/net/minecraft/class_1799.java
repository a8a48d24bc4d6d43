/*
 * Stand-in for Minecraft 1.21.1's ItemStack (intermediary class_1799): an item, a count and the
 * component changes the stack carries; a custom name replaces the item's name.
 */
package net.minecraft;

import com.mojang.serialization.DataResult;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799((class_1792) null, 0, class_9326.field_49588);

    private final class_1792 item;
    private final class_9326 components;
    private int count;

    private class_1799(class_1792 item, int count, class_9326 components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public class_1799(class_1935 item, int count) {
        this(item.method_8389(), count, class_9326.field_49588);
    }

    public class_1799(class_6880<class_1792> item, int count, class_9326 changes) {
        this(item.value(), count, copy(changes));
    }

    private static class_9326 copy(class_9326 changes) {
        DataResult<class_2520> nbt = class_9326.field_49589.encodeStart(class_2509.field_11560, changes);
        return class_9326.field_49589.parse(class_2509.field_11560, nbt.result().orElseThrow()).result().orElseThrow();
    }

    /** getItem */
    public class_1792 method_7909() {
        return item;
    }

    /** getCount */
    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    /** setCount */
    public void method_7939(int count) {
        this.count = count;
    }

    /** decrement */
    public void method_7934(int amount) {
        count -= amount;
    }

    /** isEmpty */
    public boolean method_7960() {
        return item == null || count <= 0;
    }

    /** getMaxCount */
    public int method_7914() {
        return item == null ? 64 : item.method_7882();
    }

    /** getComponentChanges */
    public class_9326 method_57380() {
        return components;
    }

    /** copyWithCount */
    public class_1799 method_46651(int count) {
        return method_7960() ? field_8037 : new class_1799(item, count, copy(components));
    }

    /** getName: the custom name when the stack has one */
    public class_2561 method_7964() {
        if (components.components.method_10580("minecraft:custom_name") instanceof class_2519 name) {
            return class_2561.method_43470(name.method_10714());
        }
        return item == null ? class_2561.method_48321("block.minecraft.air", "Air") : item.method_7848();
    }

    /** areItemsAndComponentsEqual */
    public static boolean method_31577(class_1799 a, class_1799 b) {
        return a.item == b.item && (a.method_7960() || a.components.equals(b.components));
    }

    /** The lore lines the stack's components hold, which the tooltip lists under the name. */
    class_2499 lore() {
        return components.components.method_10580("minecraft:lore") instanceof class_2499 lore ? lore : new class_2499();
    }
}
