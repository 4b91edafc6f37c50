// Stand-in for Minecraft's net.minecraft.world.entity.MobSpawnType: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL, CHUNK_GENERATION, STRUCTURE
}
