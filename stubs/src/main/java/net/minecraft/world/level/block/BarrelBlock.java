// Stand-in for Minecraft's net.minecraft.world.level.block.BarrelBlock: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class BarrelBlock extends Block {
    public static final DirectionProperty f_49042_ = BlockStateProperties.f_61372_;

    public BarrelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
