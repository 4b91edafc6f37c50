// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootParams: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.storage.loot;

public class LootParams {
}
