/*
 * Stand-in for Minecraft 1.21.1's ItemRenderer (intermediary class_918): every item gets a flat
 * model, and rendering one records the stack on the DrawContext the vertex consumers belong to,
 * at the point the matrices were translated to.
 */
package net.minecraft;

public final class class_918 {
    private static final class_1087 FLAT = new FlatModel();

    /** getModel */
    public class_1087 method_4019(class_1799 stack, class_1937 world, class_1309 entity, int seed) {
        return FLAT;
    }

    /** renderItem */
    public void method_23179(class_1799 stack, class_811 mode, boolean leftHanded, class_4587 matrices,
                             class_4597 vertexConsumers, int light, int overlay, class_1087 model) {
        if (stack.method_7960()) return;
        ((class_4597.class_4598) vertexConsumers).context.record("item",
                stack.method_7964().getString() + " x" + stack.method_7947(), 0, 0);
    }

    /** A generated (flat, front-lit) item model. */
    private static final class FlatModel implements class_1087 {
        @Override
        public boolean method_4712() {
            return false;
        }

        @Override
        public boolean method_4713() {
            return false;
        }

        @Override
        public boolean method_24304() {
            return false;
        }
    }
}
