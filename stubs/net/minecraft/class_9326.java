/*
 * Stand-in for Minecraft 1.21.1's ComponentChanges (intermediary class_9326): the components an
 * item stack sets, such as minecraft:custom_name (a string) and minecraft:lore (a list of
 * strings). CODEC reads them from an NBT compound keyed by component id and writes them back.
 */
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class class_9326 {
    public static final class_9326 field_49588 = new class_9326(new class_2487());

    public static final Codec<class_9326> field_49589 = new Codec<>() {
        @Override
        public <T> DataResult<class_9326> parse(DynamicOps<T> ops, T input) {
            if (!(input instanceof class_2487 compound)) return DataResult.error("Not a compound: " + input);
            for (String key : compound.method_10541()) {
                if (class_2960.method_12829(key) == null) return DataResult.error("Not a component id: " + key);
            }
            return DataResult.success(new class_9326(copy(compound)));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_9326 input) {
            return DataResult.success((T) copy(input.components));
        }
    };

    final class_2487 components;

    private class_9326(class_2487 components) {
        this.components = components;
    }

    /** A deep copy through SNBT, so no two stacks share a component. */
    private static class_2487 copy(class_2487 compound) {
        try {
            return class_2522.method_10718(compound.toString());
        } catch (CommandSyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The component changes of a stack built by the host: a custom name and lore lines. */
    public static class_9326 named(String customName, String... lore) {
        class_2487 components = new class_2487();
        components.method_10582("minecraft:custom_name", customName);
        class_2499 lines = new class_2499();
        for (String line : lore) lines.add(class_2519.method_23256(line));
        if (lore.length > 0) components.method_10566("minecraft:lore", lines);
        return new class_9326(components);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_9326 changes && changes.components.equals(components);
    }

    @Override
    public int hashCode() {
        return components.hashCode();
    }
}
