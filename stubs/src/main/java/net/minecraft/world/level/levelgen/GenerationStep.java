// Stand-in for Minecraft's net.minecraft.world.level.levelgen.GenerationStep: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.levelgen;

public class GenerationStep {
    public enum Carving {
        AIR,
        LIQUID
    }
}
