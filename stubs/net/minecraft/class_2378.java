/*
 * Stand-in for Minecraft 1.21.1's Registry (intermediary class_2378): values registered under
 * identifiers, looked up either way.
 */
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_2378<T> {
    private final Map<class_2960, T> byId = new ConcurrentHashMap<>();
    private final Map<T, class_2960> ids = new ConcurrentHashMap<>();

    /** register */
    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        if (registry.byId.putIfAbsent(id, entry) != null) throw new IllegalStateException("Duplicate registration " + id);
        registry.ids.put(entry, id);
        return entry;
    }

    /** containsId */
    public boolean method_10250(class_2960 id) {
        return byId.containsKey(id);
    }

    /** get: null for an id nothing is registered under */
    public T method_10223(class_2960 id) {
        return byId.get(id);
    }

    /** getId */
    public class_2960 method_10221(T entry) {
        return ids.get(entry);
    }

    /** getEntry */
    public class_6880<T> method_47983(T entry) {
        if (!ids.containsKey(entry)) throw new IllegalStateException("Unregistered entry " + entry);
        return () -> entry;
    }
}
