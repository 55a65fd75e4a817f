// Stand-in for brigadier's CommandSyntaxException (plain behaviour, not the real library).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Brigadier builds this from an exception type and a Message, not from a plain string.
     */
    public CommandSyntaxException(String message) {
        super(message, null, false, false);
    }
}
