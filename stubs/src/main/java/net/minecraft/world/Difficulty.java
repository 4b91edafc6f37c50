// Stand-in for Minecraft's net.minecraft.world.Difficulty: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
