// Stand-in for brigadier's LiteralCommandNode (plain behaviour, not the real library).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(literal, command, requirement);
    }

    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Literals with characters outside unquoted words never match here, while brigadier
        // compares the raw text.
        if (!reader.readUnquotedString().equals(getName())) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Expected '" + getName() + "'");
        }
        return null;
    }
}
