/* Stand-in for Minecraft 1.21.1's RegistryOps (intermediary class_6903): a format that can reach the registries. */
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public final class class_6903<T> implements DynamicOps<T> {
    private class_6903() {
    }

    /** of(delegate, registries) */
    public static <T> class_6903<T> method_46632(DynamicOps<T> delegate, class_7225.class_7874 registries) {
        return new class_6903<>();
    }
}
