/* Stand-in for brigadier's CommandSyntaxException: a command line or a syntax that cannot be parsed. */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
