// Stand-in for Minecraft's net.minecraft.world.level.block.RespawnAnchorBlock: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class RespawnAnchorBlock extends Block {
    public RespawnAnchorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
