// Stand-in for Minecraft's net.minecraft.world.level.block.StairBlock: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;

public class StairBlock extends Block {
    public static final DirectionProperty f_56841_ = BlockStateProperties.f_61374_;
    public static final EnumProperty<Half> f_56842_ = EnumProperty.m_61598_("half", Half.class, Half.BOTTOM, Half.TOP);

    public StairBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
