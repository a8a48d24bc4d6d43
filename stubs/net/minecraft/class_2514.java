/* Stand-in for Minecraft 1.21.1's AbstractNbtNumber (intermediary class_2514). */
package net.minecraft;

public abstract class class_2514 implements class_2520 {
    /** numberValue */
    public abstract Number method_10702();

    /** byteValue */
    public byte method_10698() {
        return method_10702().byteValue();
    }

    @Override
    public boolean equals(Object other) {
        // Number.equals here: NaN matches NaN, unlike Minecraft's ==.
        return other != null && other.getClass() == getClass() && ((class_2514) other).method_10702().equals(method_10702());
    }

    @Override
    public int hashCode() {
        return method_10702().hashCode();
    }
}
