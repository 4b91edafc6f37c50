// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: not the real code; only what this project uses, with plain bodies.
package net.minecraft.nbt;

public interface CompoundTag {
}
