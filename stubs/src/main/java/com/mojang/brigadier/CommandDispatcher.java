// Stand-in for brigadier's CommandDispatcher (plain behaviour, not the real library).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers command trees and runs a command line through them: tokens are separated by single
 * spaces, literals are tried before arguments, and a branch that fails further on is backtracked.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new LinkedHashMap<>();
        Command<S> command = parse(root, new StringReader(input), source, arguments);
        return command.run(new CommandContext<>(source, arguments));
    }

    /** The command at the end of a path through node's children that takes the whole input. */
    private Command<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command");
            return node.getCommand();
        }
        List<CommandNode<S>> order = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) if (child instanceof LiteralCommandNode) order.add(child);
        for (CommandNode<S> child : node.getChildren()) if (!(child instanceof LiteralCommandNode)) order.add(child);
        int start = reader.getCursor();
        CommandSyntaxException failure = null;
        // Each child is tried in turn, and a later one still gets its chance when an earlier
        // branch fails deeper in the input. Brigadier instead takes only the literal that matches
        // the next word when there is one, and otherwise parses every argument child and keeps the
        // best result.
        for (CommandNode<S> child : order) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            try {
                Object value = child.parse(reader);
                if (reader.canRead()) {
                    if (reader.getString().charAt(reader.getCursor()) != ' ') {
                        throw new CommandSyntaxException("Expected whitespace at position " + reader.getCursor());
                    }
                    reader.skip();
                }
                if (value != null) arguments.put(child.getName(), value);
                return parse(child, reader, source, arguments);
            } catch (CommandSyntaxException next) {
                // A literal that does not match says nothing; any other failure is the one reported.
                if (!next.getMessage().startsWith("Expected '")) failure = next;
                arguments.remove(child.getName());
            }
        }
        throw failure != null ? failure : new CommandSyntaxException("Unknown or incomplete command: " + reader.getString());
    }
}
