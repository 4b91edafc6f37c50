// Stand-in for Minecraft's net.minecraft.nbt.FloatTag: not the real code; only what this project uses, with plain bodies.
package net.minecraft.nbt;

public class FloatTag {
}
