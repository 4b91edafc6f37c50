// Stand-in for Minecraft's net.minecraft.core.Holder: not the real code; only what this project uses, with plain bodies.
package net.minecraft.core;

public class Holder<T> {
}
