// Stand-in for Brigadier's com.mojang.brigadier.arguments.DoubleArgumentType: not the real code; only what this project uses, with plain bodies.
package com.mojang.brigadier.arguments;

public class DoubleArgumentType {
}
