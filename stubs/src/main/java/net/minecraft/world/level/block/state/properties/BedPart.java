// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BedPart: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD,
    FOOT
}
