/*
 * Stand-in for Minecraft 1.21.1's Items (intermediary class_1802): registers a handful of vanilla
 * and Cobblemon items, enough for players to hold, list and trade; BARRIER is the one the mod names.
 */
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8077 = register("minecraft:barrier", "Barrier", 64);

    static {
        register("minecraft:diamond", "Diamond", 64);
        register("minecraft:emerald", "Emerald", 64);
        register("minecraft:iron_ingot", "Iron Ingot", 64);
        register("minecraft:golden_apple", "Golden Apple", 64);
        register("minecraft:oak_log", "Oak Log", 64);
        register("minecraft:diamond_sword", "Diamond Sword", 1);
        register("minecraft:spawner", "Spawner", 64);
        register("cobblemon:poke_ball", "Poké Ball", 64);
        register("cobblemon:rare_candy", "Rare Candy", 64);
    }

    private class_1802() {
    }

    private static class_1792 register(String id, String name, int maxCount) {
        return class_2378.method_10230(class_7923.field_41178, class_2960.method_12829(id), new class_1792(maxCount, name));
    }
}
