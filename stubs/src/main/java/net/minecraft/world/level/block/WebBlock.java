// Stand-in for Minecraft's net.minecraft.world.level.block.WebBlock: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class WebBlock extends Block {
    public WebBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
