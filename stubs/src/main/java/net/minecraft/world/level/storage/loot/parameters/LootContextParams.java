// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParams: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LootContextParams {
    public static final LootContextParam<BlockEntity> f_81462_ = new LootContextParam<>(new ResourceLocation("block_entity"));
}
