// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: not the real code; only what this project uses, with plain bodies.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the command tree and runs command lines against it: the line is split at single spaces,
 * each word is matched against the children of the current node (literals before arguments,
 * nodes whose requirement fails are refused), argument values are collected, and the command of
 * the last node is run.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        CommandNode<S> registered = root.getChild(node.getName());
        return registered instanceof LiteralCommandNode<S> literal ? literal : node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Parses and runs one command line (a leading '/' is allowed); returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.startsWith("/") ? input.substring(1) : input;
        Parse<S> parse = new Parse<>(line, source);
        Match<S> match = parse.walk(root, 0, new HashMap<>());
        if (match == null) {
            throw parse.bestError != null ? parse.bestError
                    : new CommandSyntaxException("Unknown or incomplete command", line, 0);
        }
        return match.command.run(new CommandContext<>(source, line, match.arguments));
    }

    private record Match<S>(Command<S> command, Map<String, Object> arguments) {
    }

    /** One parse of a line; keeps the error that got furthest into the line. */
    private static final class Parse<S> {
        private final String input;
        private final S source;
        private CommandSyntaxException bestError;

        Parse(String input, S source) {
            this.input = input;
            this.source = source;
        }

        private void fail(CommandSyntaxException error) {
            if (bestError == null || error.getCursor() > bestError.getCursor()) {
                bestError = error;
            }
        }

        /** {@code pos} is just after the node's own token. */
        Match<S> walk(CommandNode<S> node, int pos, Map<String, Object> arguments) {
            boolean isRoot = node instanceof RootCommandNode;
            if (pos == input.length() && !isRoot) {
                if (node.getCommand() != null) {
                    return new Match<>(node.getCommand(), arguments);
                }
                fail(new CommandSyntaxException("Unknown or incomplete command", input, pos));
                return null;
            }
            int start = pos;
            if (!isRoot) {
                if (input.charAt(pos) != ' ') {
                    fail(new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", input, pos));
                    return null;
                }
                start = pos + 1;
            }
            boolean matched = false;
            for (CommandNode<S> child : node.getChildren()) {
                StringReader reader = new StringReader(input);
                reader.setCursor(start);
                Map<String, Object> childArguments = new HashMap<>(arguments);
                try {
                    if (!child.parse(reader, childArguments)) {
                        continue;
                    }
                } catch (CommandSyntaxException e) {
                    matched = true;
                    fail(e);
                    continue;
                }
                matched = true;
                if (!child.canUse(source)) {
                    fail(new CommandSyntaxException("You do not have permission to use '" + child.getName() + "'", input, start));
                    continue;
                }
                Match<S> match = walk(child, reader.getCursor(), childArguments);
                if (match != null) {
                    return match;
                }
            }
            if (!matched) {
                String message = !isRoot && node.getCommand() != null && node.getChildren().isEmpty()
                        ? "Incorrect argument for command" : "Unknown or incomplete command";
                fail(new CommandSyntaxException(message, input, start));
            }
            return null;
        }
    }
}
