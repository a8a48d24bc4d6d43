/*
 * Stand-in for Minecraft 1.21.1's PlayerInventory (intermediary class_1661): the 36 main slots,
 * 0 to 8 being the hotbar.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class class_1661 {
    private final List<class_1799> main = new ArrayList<>(Collections.nCopies(36, class_1799.field_8037));

    /** getStack */
    public class_1799 method_5438(int slot) {
        return slot >= 0 && slot < main.size() ? main.get(slot) : class_1799.field_8037;
    }

    /** setStack */
    public void method_5447(int slot, class_1799 stack) {
        main.set(slot, stack);
    }

    /**
     * insertStack: fills stacks of the same item and components first, then empty slots, taking
     * the inserted count out of the given stack; true when any of it went in.
     */
    public boolean method_7394(class_1799 stack) {
        int before = stack.method_7947();
        for (int pass = 0; pass < 2 && !stack.method_7960(); pass++) {
            for (int slot = 0; slot < main.size() && !stack.method_7960(); slot++) {
                class_1799 held = main.get(slot);
                if (pass == 0 && !held.method_7960() && class_1799.method_31577(held, stack)) {
                    int moved = Math.min(stack.method_7947(), held.method_7914() - held.method_7947());
                    held.method_7939(held.method_7947() + Math.max(0, moved));
                    stack.method_7934(Math.max(0, moved));
                } else if (pass == 1 && held.method_7960()) {
                    int moved = Math.min(stack.method_7947(), stack.method_7914());
                    main.set(slot, stack.method_46651(moved));
                    stack.method_7934(moved);
                }
            }
        }
        return stack.method_7947() < before;
    }
}
