// Stand-in for Minecraft's net.minecraft.world.level.block.ChestBlock: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class ChestBlock extends Block {
    public static final DirectionProperty f_51478_ = BlockStateProperties.f_61374_;

    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
