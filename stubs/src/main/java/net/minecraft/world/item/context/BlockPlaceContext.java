// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item.context;

public class BlockPlaceContext {
}
