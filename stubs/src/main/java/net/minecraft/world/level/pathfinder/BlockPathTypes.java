// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.BlockPathTypes: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.pathfinder;

public enum BlockPathTypes {
    BLOCKED,
    OPEN,
    WALKABLE,
    WATER,
    LAVA
}
