/* Stand-in for Minecraft 1.21.1's NbtCompound (intermediary class_2487): named elements, in order. */
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class class_2487 implements class_2520 {
    /**
     * Keys keep their insertion order here, both in getKeys and in SNBT output, whereas the game's
     * compound is backed by a hash map and gives no such order.
     */
    private final Map<String, class_2520> entries = new LinkedHashMap<>();

    /** contains */
    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    /** getBoolean: a non-zero number */
    public boolean method_10577(String key) {
        return entries.get(key) instanceof class_2514 number && number.method_10698() != 0;
    }

    /** get */
    public class_2520 method_10580(String key) {
        return entries.get(key);
    }

    /** put */
    public class_2520 method_10566(String key, class_2520 element) {
        return entries.put(key, element);
    }

    /** putBoolean */
    public void method_10556(String key, boolean value) {
        entries.put(key, class_2481.method_23234(value));
    }

    /** putString */
    public void method_10582(String key, String value) {
        entries.put(key, class_2519.method_23256(value));
    }

    /** getKeys */
    public Set<String> method_10541() {
        return entries.keySet();
    }

    @Override
    public String toString() {
        return entries.entrySet().stream()
                .map(e -> (e.getKey().matches("[A-Za-z0-9._+-]+") ? e.getKey() : class_2519.quote(e.getKey())) + ":" + e.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2487 compound && compound.entries.equals(entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }
}
