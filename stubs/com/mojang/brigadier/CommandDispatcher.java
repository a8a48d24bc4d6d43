/*
 * Stand-in for brigadier's CommandDispatcher: a small working dispatcher of literal nodes and
 * single-word arguments. A typed line is split on spaces and walked from the root; a node whose
 * requirement fails for the source does not exist for it.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new HashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.strip().split(" +");
        List<ArgumentBuilder<S, ?>> level = new ArrayList<>(roots.values());
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = null;
        for (String word : words) {
            node = match(level, word, source, arguments);
            if (node == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            level = node.getArguments();
        }
        if (node == null || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** A literal of that name first, then an argument that parses the word. */
    private ArgumentBuilder<S, ?> match(List<ArgumentBuilder<S, ?>> level, String word, S source,
                                        Map<String, Object> arguments) throws CommandSyntaxException {
        for (ArgumentBuilder<S, ?> node : level) {
            if (node instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)
                    && node.getRequirement().test(source)) return node;
        }
        for (ArgumentBuilder<S, ?> node : level) {
            if (node instanceof RequiredArgumentBuilder<?, ?> argument && node.getRequirement().test(source)) {
                arguments.put(argument.getName(), argument.getType().parse(word));
                return node;
            }
        }
        return null;
    }
}
