/*
 * Stand-in for Minecraft 1.21.1's VertexConsumerProvider (intermediary class_4597) and its
 * Immediate (class_4598). The Immediate belongs to one DrawContext, which records what reaches it.
 */
package net.minecraft;

public interface class_4597 {
    final class class_4598 implements class_4597 {
        public final class_332 context;

        class_4598(class_332 context) {
            this.context = context;
        }
    }
}
