/*
 * Turns an item id, a count and an SNBT component string into a cached ItemStack, and draws stacks
 * in the GUI. stack builds through build, which decodes the SNBT with the loaded world's registry
 * access, and records keys whose SNBT fails so that degraded can report them. draw renders through
 * the item renderer, switching lighting for flat models and falling back to the plain GUI item
 * draw when rendering throws. name, lore and spin are small helpers for labels, tooltips and a
 * rotation angle.
 */
package com.brivino.client;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1087;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_638;
import net.minecraft.class_6903;
import net.minecraft.class_765;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_9326;

/**
 * Reconstrói ItemStacks a partir do registro de itens + SNBT,
 * com cache LRU e render via pipeline vanilla.
 */
final class ItemStackUtil {
    private ItemStackUtil() {}

    /**
     * Access-ordered, so each get moves the entry to the end; once the map holds more than 200
     * entries, the least recently used one is dropped.
     */
    private static final Map<String, class_1799> CACHE = new LinkedHashMap<>(128, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, class_1799> eldest) {
            return size() > 200;
        }
    };

    /** Chaves com SNBT inválido (reconstrução só com itemId). */
    private static final Set<String> DEGRADED = new HashSet<>();

    /** True se a reconstrução com NBT falhou (o item ainda aparece só pelo tipo). */
    static boolean degraded(String itemId, int count, String components) {
        // DEGRADED is never cleared, so a key stays marked even after its stack has been evicted
        // from CACHE.
        stack(itemId, count, components); // garante cache preenchido
        String key = itemId + "|" + count + "|" + components;
        return DEGRADED.contains(key);
    }

    static class_1799 stack(String itemId, int count, String components) {
        // A null components string becomes the text "null" in the key.
        String key = itemId + "|" + count + "|" + components;
        class_1799 cached = CACHE.get(key);
        if (cached == null) {
            cached = build(itemId, count, components);
            // Blank SNBT, or "{}", means no components and is never marked. Any other text that
            // parse rejects is recorded, including text rejected because no world is loaded.
            // Because the stack is cached, one built before a world is loaded keeps no components.
            if (components != null && !components.isBlank()
                    && !components.strip().equals("{}")
                    && parse(components) == null) {
                DEGRADED.add(key);
            }
            CACHE.put(key, cached);
        }
        return cached;
    }

    private static class_9326 parse(String components) {
        // Decoding components needs the world's registry access, so with no world loaded there is
        // nothing to parse against.
        class_638 level = class_310.method_1551().field_1687;
        if (level == null) return null;
        try {
            // SNBT syntax errors throw, and codec failures give an empty result; both end as null.
            class_2487 tag = class_2522.method_10718(components);
            return class_9326.field_49589
                    .parse(class_6903.method_46632(class_2509.field_11560, level.method_30349()), tag)
                    .result()
                    .orElse(null);
        } catch (CommandSyntaxException | RuntimeException e) {
            return null;
        }
    }

    private static class_1799 build(String itemId, int count, String components) {
        class_2960 identifier = class_2960.method_12829(itemId);
        // An id that cannot be parsed or is not registered yields a fixed placeholder item; the
        // count is clamped to at least 1, so 0 or -3 become 1.
        if (identifier == null || !class_7923.field_41178.method_10250(identifier)) {
            return new class_1799(class_1802.field_8077, Math.max(1, count));
        }
        class_1792 item = class_7923.field_41178.method_10223(identifier);
        int n = Math.max(1, count);
        class_9326 map = (components == null || components.isBlank()
                        || components.strip().equals("{}"))
                ? class_9326.field_49588
                : parse(components);
        // A parse failure falls back to the empty component patch, and the catch below drops the
        // components entirely if the item rejects them.
        try {
            return new class_1799(
                    class_7923.field_41178.method_47983(item),
                    n,
                    map == null ? class_9326.field_49588 : map);
        } catch (RuntimeException e) {
            // Componentes incompatíveis com o item ainda mostram o tipo correto.
            return new class_1799(item, n);
        }
    }

    static String name(class_1799 stack) {
        return stack.method_7964().getString();
    }

    static List<class_2561> lore(class_1799 stack) {
        try {
            List<class_2561> full = class_437.method_25408(class_310.method_1551(), stack);
            // The first tooltip line is dropped as the name, so a tooltip with only a name yields
            // an empty list.
            return full.size() > 1 ? full.subList(1, full.size()) : List.of();
        } catch (RuntimeException e) {
            return List.of();
        }
    }

    static void draw(class_332 g, class_1799 stack, float cx, float y, float size, float z, float spinDegrees) {
        draw(g, stack, cx, y, size, z, spinDegrees, true);
    }

    static void draw(
            class_332 g, class_1799 stack, float cx, float y, float size, float z, float spinDegrees, boolean selected) {
        class_310 mc = class_310.method_1551();
        class_4587 pose = g.method_51448();
        pose.method_22903();
        boolean flatItem = false;
        try {
            class_1087 model = mc.method_1480().method_4019(stack, mc.field_1687, null, 0);
            // Y is scaled by -size to flip the model upright, because GUI Y grows downward.
            pose.method_46416(cx, y, 150f + z);
            pose.method_22905(size, -size, size);
            // Spinning applies only to selected stacks whose model passes either of the two flag
            // checks.
            if (selected && (model.method_4712() || model.method_4713())) {
                pose.method_22907(class_7833.field_40716.rotationDegrees(spinDegrees));
            }
            // Flat models switch lighting before rendering; finally switches it back.
            flatItem = !model.method_24304();
            if (flatItem) class_308.method_24210();
            mc.method_1480().method_23179(
                    stack,
                    class_811.field_4317,
                    false,
                    pose,
                    g.method_51450(),
                    class_765.field_32767,
                    class_4608.field_21444,
                    model);
            // Flushes buffered geometry while the transformed pose is still pushed.
            g.method_51452();
        } catch (RuntimeException e) {
            // Fallback only for a failed item model.
            pose.method_22909();
            pose.method_22903();
            if (flatItem) class_308.method_24211();
            flatItem = false;
            g.method_51427(stack, Math.round(cx - 8f), Math.round(y - 8f));
        } finally {
            if (flatItem) class_308.method_24211();
            pose.method_22909();
        }
    }

    /** Ângulo contínuo (~9s por volta). */
    static float spin() {
        // A 9000 ms cycle mapped to 0–360°: 4500 ms into the cycle gives 180°.
        return (System.currentTimeMillis() % 9000L) / 9000f * 360f;
    }
}
