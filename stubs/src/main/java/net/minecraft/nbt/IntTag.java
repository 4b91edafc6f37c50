// Stand-in for Minecraft's net.minecraft.nbt.IntTag: not the real code; only what this project uses, with plain bodies.
package net.minecraft.nbt;

public class IntTag {
}
