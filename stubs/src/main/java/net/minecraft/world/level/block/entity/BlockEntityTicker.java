// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityTicker: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.block.entity;

public class BlockEntityTicker<T> {
}
