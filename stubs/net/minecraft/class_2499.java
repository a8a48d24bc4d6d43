/* Stand-in for Minecraft 1.21.1's NbtList (intermediary class_2499): an ordered list of elements. */
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> values = new ArrayList<>();

    @Override
    public class_2520 get(int index) {
        return values.get(index);
    }

    @Override
    public int size() {
        return values.size();
    }

    /**
     * Elements of mixed types are accepted here, whereas the game's list rejects an element unlike
     * its type.
     */
    @Override
    public void add(int index, class_2520 element) {
        values.add(index, element);
    }

    @Override
    public String toString() {
        return values.stream().map(Object::toString).collect(Collectors.joining(",", "[", "]"));
    }
}
