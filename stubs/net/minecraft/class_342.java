/*
 * Stand-in for Minecraft 1.21.1's TextFieldWidget (intermediary class_342): a one-line text box
 * with a cursor, a length limit and an acceptance predicate. Typing and editing keys work while
 * it is focused; it draws its text (with '_' at the cursor when focused), or its placeholder when
 * empty and unfocused, scrolled so the cursor stays in view.
 */
package net.minecraft;

import java.util.function.Predicate;

public class class_342 extends class_339 {
    private final class_327 font;
    private String text = "";
    private int maxLength = 32;
    private boolean drawsBackground = true;
    private Predicate<String> predicate = s -> true;
    private class_2561 placeholder;
    private int cursor;
    /** Index of the first character shown, as of the last render. */
    private int first;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
        this.font = font;
    }

    /** setMaxLength: cuts the current text to it */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            cursor = Math.min(cursor, text.length());
        }
    }

    /** setDrawsBackground */
    public void method_1858(boolean drawsBackground) {
        this.drawsBackground = drawsBackground;
    }

    /** setTextPredicate */
    public void method_1890(Predicate<String> predicate) {
        this.predicate = predicate;
    }

    /** setPlaceholder */
    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    /** setText: ignored when the predicate rejects it; cut to the max length; cursor to the end */
    public void method_1852(String text) {
        if (!predicate.test(text)) return;
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = this.text.length();
    }

    /** getText */
    public String method_1882() {
        return text;
    }

    /** setCursorToEnd */
    public void method_1872(boolean shiftKeyPressed) {
        cursor = text.length();
    }

    /** charTyped: inserts a printable character at the cursor while focused */
    public boolean method_25400(char chr, int modifiers) {
        if (!method_25370() || chr < ' ' || chr == 127 || chr == '§') return false;
        String next = text.substring(0, cursor) + chr + text.substring(cursor);
        if (next.length() <= maxLength && predicate.test(next)) {
            text = next;
            cursor++;
        }
        return true;
    }

    /** keyPressed: backspace, delete, left, right, home and end while focused */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_25370()) return false;
        switch (keyCode) {
            case 259 -> {
                if (cursor > 0) edit(text.substring(0, cursor - 1) + text.substring(cursor), cursor - 1);
            }
            case 261 -> {
                if (cursor < text.length()) edit(text.substring(0, cursor) + text.substring(cursor + 1), cursor);
            }
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 262 -> cursor = Math.min(text.length(), cursor + 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = text.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    private void edit(String next, int nextCursor) {
        if (!predicate.test(next)) return;
        text = next;
        cursor = nextCursor;
    }

    /** mouseClicked: a left click inside puts the cursor at the character under the pointer */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button != 0 || !method_25405(mouseX, mouseY)) return false;
        first = Math.min(first, text.length());
        int offset = (int) Math.floor(mouseX - textX());
        cursor = first + font.method_27523(text.substring(first), Math.max(0, offset)).length();
        return true;
    }

    private int textX() {
        return drawsBackground ? method_46426() + 4 : method_46426();
    }

    private int innerWidth() {
        return drawsBackground ? method_25368() - 8 : method_25368();
    }

    /** renderWidget */
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = textX();
        int y = drawsBackground ? method_46427() + (method_25364() - 8) / 2 : method_46427();
        int inner = innerWidth();
        if (drawsBackground) {
            context.method_25294(method_46426(), method_46427(), method_46426() + method_25368(),
                    method_46427() + method_25364(), 0xFF000000);
        }
        cursor = Math.min(cursor, text.length());
        first = Math.min(first, cursor);
        while (first < cursor && font.method_1727(text.substring(first, cursor) + "_") > inner) first++;
        String shown;
        if (method_25370()) {
            shown = text.substring(first, cursor) + "_" + text.substring(cursor);
        } else if (text.isEmpty() && placeholder != null) {
            shown = placeholder.getString();
        } else {
            shown = text.substring(first);
        }
        context.method_51433(font, font.method_27523(shown, inner), x, y, 0xFFE0E0E0, true);
    }
}
