// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelStorageSource: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.storage;

public class LevelStorageSource {
}
