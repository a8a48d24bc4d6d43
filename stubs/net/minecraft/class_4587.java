/*
 * Stand-in for Minecraft 1.21.1's MatrixStack (intermediary class_4587): a stack of 2D
 * translations and scales, enough to place what is drawn in screen pixels. Depth and rotations
 * change nothing on screen here.
 */
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Quaternionf;

public final class class_4587 {
    private final Deque<float[]> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new float[] {0f, 0f, 1f, 1f});
    }

    /** push */
    public void method_22903() {
        stack.push(stack.peek().clone());
    }

    /** pop */
    public void method_22909() {
        stack.pop();
    }

    /** translate */
    public void method_46416(float x, float y, float z) {
        float[] m = stack.peek();
        m[0] += m[2] * x;
        m[1] += m[3] * y;
    }

    /** translate */
    public void method_22904(double x, double y, double z) {
        method_46416((float) x, (float) y, (float) z);
    }

    /** scale */
    public void method_22905(float x, float y, float z) {
        float[] m = stack.peek();
        m[2] *= x;
        m[3] *= y;
    }

    /** multiply */
    public void method_22907(Quaternionf rotation) {
    }

    /** Where a point drawn now lands on screen. */
    public float[] screen(float x, float y) {
        float[] m = stack.peek();
        return new float[] {m[0] + m[2] * x, m[1] + m[3] * y};
    }
}
