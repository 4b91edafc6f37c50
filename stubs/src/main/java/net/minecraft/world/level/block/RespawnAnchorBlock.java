// Stand-in for Minecraft's net.minecraft.world.level.block.RespawnAnchorBlock: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class RespawnAnchorBlock extends Block {
    public static final IntegerProperty f_55833_ = IntegerProperty.m_61631_("charges", 0, 4);

    public RespawnAnchorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
