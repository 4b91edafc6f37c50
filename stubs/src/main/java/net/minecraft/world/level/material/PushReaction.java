// Stand-in for Minecraft's net.minecraft.world.level.material.PushReaction: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL,
    DESTROY,
    BLOCK
}
