// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParams: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParams {
}
