// Stand-in for Minecraft's net.minecraft.nbt.NumericTag: not the real code; only what this project uses, with plain bodies.
package net.minecraft.nbt;

public interface NumericTag {
}
