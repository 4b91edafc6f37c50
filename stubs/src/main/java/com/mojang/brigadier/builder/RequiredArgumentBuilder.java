// Stand-in for Brigadier's com.mojang.brigadier.builder.RequiredArgumentBuilder: not the real code; only what this project uses, with plain bodies.
package com.mojang.brigadier.builder;

public class RequiredArgumentBuilder<T, U> {
}
