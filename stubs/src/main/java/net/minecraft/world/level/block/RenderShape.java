// Stand-in for Minecraft's net.minecraft.world.level.block.RenderShape: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    ENTITYBLOCK_ANIMATED,
    MODEL
}
