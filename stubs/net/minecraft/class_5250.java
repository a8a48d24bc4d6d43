/*
 * Stand-in for Minecraft 1.21.1's MutableText (intermediary class_5250): a literal string or a
 * translation key with arguments, and a formatting.
 */
package net.minecraft;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds a literal or a translation key with arguments; unlike the game's MutableText, toString
 * here returns the plain getString result rather than a debug form of content, siblings and style.
 */
public final class class_5250 implements class_2561 {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?s|%%");

    private final String literal;
    private final String key;
    private final Object[] args;
    private final String fallback;
    private class_124 formatting;

    class_5250(String literal, String key, Object[] args) {
        this(literal, key, args, null);
    }

    class_5250(String literal, String key, Object[] args, String fallback) {
        this.literal = literal;
        this.key = key;
        this.args = args;
        this.fallback = fallback;
    }

    /** formatted */
    public class_5250 method_27692(class_124 formatting) {
        this.formatting = formatting;
        return this;
    }

    @Override
    public String getString() {
        if (literal != null) return literal;
        class_2477 language = class_2477.method_10517();
        String pattern = fallback != null && !language.method_4678(key) ? fallback : language.method_48307(key);
        Matcher m = ARG.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String replacement;
            if (m.group().equals("%%")) {
                replacement = "%";
            } else {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                Object arg = index < args.length ? args[index] : "";
                replacement = arg instanceof class_2561 text ? text.getString() : String.valueOf(arg);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
