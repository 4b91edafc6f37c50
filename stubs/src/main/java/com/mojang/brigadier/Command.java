// Stand-in for Brigadier's com.mojang.brigadier.Command: not the real code; only what this project uses, with plain bodies.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** The action run by a command node; returns the command's result count. */
@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
