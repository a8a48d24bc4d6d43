/*
 * Stand-in for Minecraft 1.21.1's TextRenderer (intermediary class_327): a monospaced font where
 * every character is 6 pixels wide; measures, trims and word-wraps text.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_327 {
    /**
     * Every code point counts as 6 pixels here, whereas the game's font gives each glyph its own
     * width, so widths, trims and wraps differ.
     */
    private static final int CHAR_WIDTH = 6;

    /** getWidth */
    public int method_1727(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    /** getWidth */
    public int method_27525(class_5348 text) {
        return method_1727(text.getString());
    }

    /** getWidth */
    public int method_30880(class_5481 text) {
        return method_1727(text.string());
    }

    /** trimToWidth: the longest prefix that fits */
    public String method_27523(String text, int width) {
        int fits = Math.max(0, width) / CHAR_WIDTH;
        if (text.codePointCount(0, text.length()) <= fits) return text;
        return text.substring(0, text.offsetByCodePoints(0, fits));
    }

    /** wrapLines: word wrap on spaces, hard-splitting words longer than the width */
    public List<class_5481> method_1728(class_5348 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            int before = lines.size();
            String line = "";
            for (String word : paragraph.split(" ")) {
                if (word.isEmpty()) continue;
                String joined = line.isEmpty() ? word : line + " " + word;
                if (method_1727(joined) <= width) {
                    line = joined;
                    continue;
                }
                if (!line.isEmpty()) add(lines, line);
                while (method_1727(word) > width) {
                    String head = method_27523(word, width);
                    if (head.isEmpty()) head = word.substring(0, word.offsetByCodePoints(0, 1));
                    add(lines, head);
                    word = word.substring(head.length());
                }
                line = word;
            }
            if (!line.isEmpty() || lines.size() == before) add(lines, line);
        }
        return lines;
    }

    private static void add(List<class_5481> lines, String line) {
        lines.add(() -> line);
    }
}
