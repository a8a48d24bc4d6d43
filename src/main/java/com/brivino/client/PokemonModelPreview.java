/*
 * Draws a 3D Cobblemon Pokémon preview inside a GUI rectangle, given a species id, form name and
 * aspects. drawModel resolves species and form, then first tries a Cobblemon ModelWidget built by
 * reflection and cached by species, form, aspects and bounds. If that path throws once,
 * widgetBroken disables it and drawDirect reflectively calls drawProfilePokemon with one shared
 * FloatingState. A failure there sets directBroken; with both flags set, modelAvailable is false
 * and drawModel returns at once. Both reflective builders fill arguments by parameter type and
 * order, so they accept differing signatures.
 */
package com.brivino.client;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;
import com.brivino.Gts;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4587;

import org.joml.Quaternionf;

/**
 * Preview 3D Cobblemon sem implementar um segundo pipeline de render: o caminho principal usa o
 * ModelWidget da Cobblemon, e a chamada direta vira fallback se essa classe falhar.
 */
final class PokemonModelPreview {
    private PokemonModelPreview() {}

    /** Altura de referência (pixels) para a escala do modelo. */
    private static final float REF_SIZE = 66f;
    /**
     * Everything scales with h / REF_SIZE: for h 132 the factor is 2, giving a widget scale of 4
     * and a Y offset of -20.
     */
    private static final float REF_SCALE = 2f;
    private static final float REF_OFFSET_Y = -10f;
    private static final float ROTATION_Y = 325f;

    /**
     * Static and never reset, so a failure disables its path for the rest of the process.
     */
    private static boolean widgetBroken;
    private static boolean directBroken;

    /**
     * Access-ordered LRU keeping at most 48 widgets.
     */
    private static final Map<String, class_339> WIDGETS = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, class_339> eldest) {
            return size() > 48;
        }
    };

    /** True se algum caminho de render 3D ainda está vivo (ModelWidget ou fallback direto). */
    static boolean modelAvailable() {
        return !(widgetBroken && directBroken);
    }

    static void drawModel(
            class_332 g,
            int x,
            int y,
            int w,
            int h,
            String speciesId,
            String formName,
            Set<String> aspects,
            float partialTicks) {
        // An empty species id, or both paths broken, draws nothing.
        if (speciesId.isEmpty() || !modelAvailable()) return;
        // An id without a namespace gets "cobblemon", so "pikachu" becomes cobblemon:pikachu; an
        // unparseable id gives null and returns.
        class_2960 id =
                speciesId.contains(":") ? class_2960.method_12829(speciesId) : class_2960.method_60655("cobblemon", speciesId);
        if (id == null) return;
        Species species = PokemonSpecies.INSTANCE.getByIdentifier(id);
        if (species == null) return;
        // A null or empty form name uses the standard form; the aspects used are the form's
        // aspects plus the caller's.
        FormData form = (formName != null && !formName.isEmpty()) ? species.getFormByName(formName) : species.getStandardForm();
        Set<String> allAspects = new HashSet<>(form.getAspects());
        allAspects.addAll(aspects);

        if (!widgetBroken) {
            try {
                // The TreeSet sorts the aspects so the same set always yields the same key. The
                // bounds are part of the key because the widget is built with a fixed position and
                // size, so moving or resizing the preview builds a new widget.
                String key = id + "|" + form.getName() + "|" + new TreeSet<>(allAspects) + "|" + x + "," + y + "," + w + "," + h;
                class_339 widget = WIDGETS.get(key);
                if (widget == null) {
                    widget = createWidget(species, allAspects, x, y, w, h);
                    WIDGETS.put(key, widget);
                }
                // Mouse coordinates of -10000 lie outside any on-screen bounds.
                widget.method_25394(g, -10000, -10000, partialTicks);
                return;
            } catch (Throwable t) {
                // Any Throwable, linkage errors included, switches to the direct path for good;
                // the cache is emptied because its widgets will no longer be drawn.
                widgetBroken = true;
                WIDGETS.clear();
                Gts.LOGGER.warn("Cobblemon ModelWidget preview failed, trying the direct draw call", t);
            }
        }
        drawDirect(g, id, allAspects, x, y, w, h, partialTicks);
    }

    private static class_339 createWidget(
            Species species, Set<String> aspects, int x, int y, int w, int h) throws Exception {
        Class<?> widgetClass = Class.forName("com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget");
        Class<?> renderableClass = Class.forName("com.cobblemon.mod.common.pokemon.RenderablePokemon");

        // Match RenderablePokemon's constructor by shape (Species, Set, ...), skipping the Kotlin
        // synthetic one. Arg 1 carries our aspects; the rest are ItemStack.EMPTY for ItemStacks
        // and null otherwise.
        Object renderable = null;
        for (Constructor<?> ctor : renderableClass.getConstructors()) {
            Class<?>[] params = ctor.getParameterTypes();
            // Takes the first public constructor whose first two parameters are a Species and a
            // Set.
            if (params.length < 2 || params[0] != Species.class || !Set.class.isAssignableFrom(params[1])) continue;
            if (params[params.length - 1].getSimpleName().equals("DefaultConstructorMarker")) continue;
            Object[] args = new Object[params.length];
            args[0] = species;
            args[1] = new HashSet<>(aspects);
            for (int i = 2; i < params.length; i++) args[i] = params[i] == class_1799.class ? class_1799.field_8037 : null;
            renderable = ctor.newInstance(args);
            break;
        }
        if (renderable == null) throw new NoSuchMethodException("RenderablePokemon(Species, Set, ...) not found");

        // For h 66 the scale is 1, so the widget gets scale 2 and offset -10.
        float scale = h / REF_SIZE;
        // Pick the positional ModelWidget constructor (not the Kotlin synthetic one).
        Constructor<?> ctor = null;
        for (Constructor<?> c : widgetClass.getConstructors()) {
            Class<?>[] params = c.getParameterTypes();
            // The widget constructor must take the renderable at index 4.
            if (params.length < 5 || params[4] != renderableClass) continue;
            if (params[params.length - 1].getSimpleName().equals("DefaultConstructorMarker")) continue;
            ctor = c;
            break;
        }
        if (ctor == null) throw new NoSuchMethodException("ModelWidget constructor not found");

        Class<?>[] params = ctor.getParameterTypes();
        Object[] args = new Object[params.length];
        // Map primitives by order: x, y, width, height are the first four ints.
        float[] floats = new float[] {REF_SCALE * scale, ROTATION_Y};
        int fi = 0;
        int ii = 0;
        int[] ints = new int[] {x, y, w, h};
        for (int i = 0; i < params.length; i++) {
            Class<?> p = params[i];
            if (p == renderableClass) {
                args[i] = renderable;
            } else if (p == int.class) {
                // Int parameters beyond the first four all receive 13.
                args[i] = (ii < ints.length) ? ints[ii++] : 13;
            } else if (p == float.class) {
                args[i] = floats[fi++];
            } else if (p == double.class) {
                // Every double parameter receives the same scaled offset.
                args[i] = (double) (REF_OFFSET_Y * scale);
            } else if (p == boolean.class) {
                args[i] = false;
            } else {
                // Any other parameter type aborts construction, and drawModel's catch then
                // disables the widget path.
                throw new IllegalStateException("unexpected ModelWidget parameter: " + p);
            }
        }
        return (class_339) ctor.newInstance(args);
    }

    // ----- fallback direto -------------------------------------------------------------------

    private static FloatingState state;
    /**
     * Resolved once and reused; the FloatingState above is also created once and shared by every
     * species drawn.
     */
    private static Method drawMethod;

    private static void drawDirect(
            class_332 g,
            class_2960 id,
            Set<String> aspects,
            int x,
            int y,
            int w,
            int h,
            float partialTicks) {
        if (directBroken) return;
        try {
            if (state == null) state = new FloatingState();
            try {
                state.setCurrentAspects(new HashSet<>(aspects));
            } catch (Throwable ignored) {
                // Falha ao aplicar aspects não impede o desenho.
            }
            if (drawMethod == null) drawMethod = resolveDraw();

            float scale = h / REF_SIZE;
            class_4587 pose = g.method_51448();
            pose.method_22903();
            // The pivot is the horizontal center, 62% of the way down: for y 20 and h 100 it is
            // 82.
            pose.method_22904(x + w / 2.0, y + h * 0.62, 150.0);
            // A fixed tilt of 13° about X and 35° about Y.
            Quaternionf spinFlip = new Quaternionf().rotateXYZ((float) Math.toRadians(13), (float) Math.toRadians(35), 0f);
            try {
                // The model scale is 13 * h / 66, so h 66 gives 13; finally pops the pose even
                // when the call throws.
                invokeDraw(id, pose, spinFlip, state, partialTicks, 13f * scale);
            } finally {
                pose.method_22909();
            }
        } catch (Throwable t) {
            // Any failure, including a failed resolveDraw, disables the direct path permanently.
            directBroken = true;
            Gts.LOGGER.warn("3D preview disabled (Cobblemon rendering call failed)", t);
        }
    }

    private static void invokeDraw(
            class_2960 id,
            class_4587 pose,
            Quaternionf spinFlip,
            PosableState state,
            float partialTicks,
            float scale) throws Exception {
        // Arguments are filled by type and position; a ProfileTransformType parameter selects
        // the boolean values for the newer signature.
        Class<?>[] params = drawMethod.getParameterTypes();
        boolean isNewSig = false;
        for (Class<?> p : params) if (p.getSimpleName().equals("ProfileTransformType")) isNewSig = true;
        // Boolean parameters take these values in order; one more boolean than the array holds
        // throws and ends in directBroken.
        boolean[] bools = isNewSig ? new boolean[] {false, false} : new boolean[] {true, false, false};
        // Floats are consumed as partialTicks, scale, then four 1s and two 0s.
        float[] floats = new float[] {partialTicks, scale, 1f, 1f, 1f, 1f, 0f, 0f};
        int bi = 0;
        int fi = 0;
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            Class<?> p = params[i];
            // Only a first parameter of type Identifier receives the id.
            if (i == 0 && p == class_2960.class) {
                args[i] = id;
            } else if (p == class_4587.class) {
                args[i] = pose;
            } else if (p == Quaternionf.class) {
                args[i] = spinFlip;
            } else if (p == PoseType.class) {
                args[i] = PoseType.PROFILE;
            } else if (PosableState.class.isAssignableFrom(p)) {
                args[i] = state;
            } else if (p.isEnum()) {
                // Any other enum parameter gets its PROFILE constant; if it has none, valueOf
                // throws and the direct path is disabled.
                args[i] = enumConstant((Class<? extends Enum<?>>) p, "PROFILE");
            } else if (p == boolean.class) {
                args[i] = bools[bi++];
            } else if (p == float.class) {
                args[i] = floats[fi++];
            } else if (p == int.class) {
                args[i] = 13;
            } else {
                throw new IllegalStateException("unexpected drawProfilePokemon parameter: " + p);
            }
        }
        // Invoked with a null receiver, so the resolved method has to be static.
        drawMethod.invoke(null, args);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumConstant(Class<? extends Enum<?>> enumClass, String name) {
        return Enum.valueOf((Class) enumClass, name);
    }

    private static Method resolveDraw() throws ClassNotFoundException, NoSuchMethodException {
        Class<?> utils = Class.forName("com.cobblemon.mod.common.client.gui.PokemonGuiUtilsKt");
        for (Method m : utils.getMethods()) {
            // Returns the first public drawProfilePokemon whose first parameter is an Identifier;
            // getMethods has no guaranteed order, so with several such overloads the pick is not
            // fixed.
            if (m.getName().equals("drawProfilePokemon")
                    && m.getParameterTypes().length > 0
                    && m.getParameterTypes()[0] == class_2960.class) {
                return m;
            }
        }
        throw new NoSuchMethodException("PokemonGuiUtilsKt.drawProfilePokemon(Identifier, ...) not found");
    }
}
