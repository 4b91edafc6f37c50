// Stand-in for Brigadier's com.mojang.brigadier.arguments.StringArgumentType: not the real code; only what this project uses, with plain bodies.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Text: one word, one word or a quoted phrase, or the rest of the line. */
public class StringArgumentType implements ArgumentType<String> {
    private enum Kind { WORD, QUOTABLE, GREEDY }

    private final Kind kind;

    private StringArgumentType(Kind kind) {
        this.kind = kind;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(Kind.WORD);
    }

    public static StringArgumentType string() {
        return new StringArgumentType(Kind.QUOTABLE);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(Kind.GREEDY);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String value;
        switch (kind) {
            case GREEDY -> {
                value = reader.getRemaining();
                reader.setCursor(reader.getString().length());
            }
            case QUOTABLE -> value = reader.readString();
            // Takes any characters up to a space, so a:b is one word; Brigadier's unquoted reading
            // stops at anything but letters, digits, '_', '-', '.' and '+'.
            default -> value = reader.readUnquotedString();
        }
        if (kind != Kind.QUOTABLE || reader.getCursor() == start) {
            if (value.isEmpty()) {
                throw reader.error("Expected string", start);
            }
        }
        return value;
    }
}
