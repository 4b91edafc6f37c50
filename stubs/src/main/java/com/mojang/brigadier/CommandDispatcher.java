// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: not the real code; only what this project uses, with plain bodies.
package com.mojang.brigadier;

public class CommandDispatcher<T> {
}
