// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.block;

public class SoundType {
}
