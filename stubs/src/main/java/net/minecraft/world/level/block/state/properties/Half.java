// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Half: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.block.state.properties;

public enum Half {
    TOP,
    BOTTOM
}
