// Stand-in for Brigadier's com.mojang.brigadier.arguments.DoubleArgumentType: not the real code; only what this project uses, with plain bodies.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A decimal number within an inclusive range. */
public class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg(double min, double max) {
        return new DoubleArgumentType(min, max);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Exponents and plus signs are read here, so 1e3 parses as 1000.0; Brigadier's reader
        // takes only digits, '.' and '-', and stops before the e.
        String text = reader.readNumberText("double");
        double value;
        try {
            value = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw reader.error("Invalid double '" + text + "'", start);
        }
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw reader.error("Invalid double '" + text + "'", start);
        }
        if (value < minimum) {
            throw reader.error("Double must not be less than " + minimum + ", found " + value, start);
        }
        if (value > maximum) {
            throw reader.error("Double must not be more than " + maximum + ", found " + value, start);
        }
        return value;
    }
}
