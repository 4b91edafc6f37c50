// Stand-in for Brigadier's com.mojang.brigadier.arguments.IntegerArgumentType: not the real code; only what this project uses, with plain bodies.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A whole number within an inclusive range. */
public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // A leading plus is read here, so +5 gives 5; Brigadier's reader takes only digits, '.'
        // and '-', and reports an expected integer.
        String text = reader.readNumberText("integer");
        int value;
        try {
            value = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw reader.error("Invalid integer '" + text + "'", start);
        }
        if (value < minimum) {
            throw reader.error("Integer must not be less than " + minimum + ", found " + value, start);
        }
        if (value > maximum) {
            throw reader.error("Integer must not be more than " + maximum + ", found " + value, start);
        }
        return value;
    }
}
