/*
 * Stand-in for Minecraft 1.21.1's StringNbtReader (intermediary class_2522): reads SNBT
 * compounds, lists, quoted and bare strings, and numbers (b for bytes, d for doubles, true and
 * false as bytes).
 */
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class class_2522 {
    private final String text;
    private int pos;

    private class_2522(String text) {
        this.text = text;
    }

    /** parse: the text must be one compound */
    public static class_2487 method_10718(String snbt) throws CommandSyntaxException {
        class_2522 reader = new class_2522(snbt);
        class_2520 element = reader.element();
        reader.skipWhitespace();
        if (reader.pos < snbt.length()) throw reader.error("Unexpected trailing data");
        if (!(element instanceof class_2487 compound)) throw reader.error("Expected compound tag");
        return compound;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + pos + ": " + text);
    }

    private void skipWhitespace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private boolean accept(char c) {
        skipWhitespace();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!accept(c)) throw error("Expected '" + c + "'");
    }

    private class_2520 element() throws CommandSyntaxException {
        if (accept('{')) {
            class_2487 compound = new class_2487();
            if (accept('}')) return compound;
            do {
                String key = string();
                expect(':');
                compound.method_10566(key, element());
            } while (accept(','));
            expect('}');
            return compound;
        }
        // Typed arrays such as [I;1,2] fail here at the ';', though the game reads them; a list
        // may also mix element types, which the game's reader rejects.
        if (accept('[')) {
            class_2499 list = new class_2499();
            if (accept(']')) return list;
            do {
                list.add(element());
            } while (accept(','));
            expect(']');
            return list;
        }
        skipWhitespace();
        boolean quoted = pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'');
        String token = string();
        return quoted ? class_2519.method_23256(token) : bare(token);
    }

    private String string() throws CommandSyntaxException {
        skipWhitespace();
        if (pos >= text.length()) throw error("Expected value");
        char quote = text.charAt(pos);
        StringBuilder out = new StringBuilder();
        if (quote == '"' || quote == '\'') {
            pos++;
            while (pos < text.length() && text.charAt(pos) != quote) {
                char c = text.charAt(pos++);
                if (c == '\\' && pos < text.length()) c = text.charAt(pos++);
                out.append(c);
            }
            if (pos++ >= text.length()) throw error("Unterminated string");
            return out.toString();
        }
        while (pos < text.length() && String.valueOf(text.charAt(pos)).matches("[A-Za-z0-9._+-]")) out.append(text.charAt(pos++));
        if (out.isEmpty()) throw error("Expected value");
        return out.toString();
    }

    /**
     * Only the b and d suffixes are read here, whereas the game also reads s, L and f, so 5L or
     * 1.5f stay strings in this stub but become a long or a float in the game.
     */
    private static class_2520 bare(String token) {
        if (token.equals("true") || token.equals("false")) return class_2481.method_23234(token.equals("true"));
        try {
            if (token.matches("[-+]?\\d+[bB]")) return class_2481.method_23233(Byte.parseByte(token.substring(0, token.length() - 1)));
            if (token.matches("[-+]?\\d+")) return class_2497.method_23247(Integer.parseInt(token));
            if (token.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[dD]?")) {
                return class_2489.method_23241(Double.parseDouble(token.replaceAll("[dD]$", "")));
            }
        } catch (NumberFormatException ignored) {
            // out of range: read as a string, as the game does
        }
        return class_2519.method_23256(token);
    }
}
