// Stand-in for Minecraft's net.minecraft.util.RandomSource: not the real code; only what this project uses, with plain bodies.
package net.minecraft.util;

public class RandomSource {
}
