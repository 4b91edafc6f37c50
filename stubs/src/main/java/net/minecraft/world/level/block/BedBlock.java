// Stand-in for Minecraft's net.minecraft.world.level.block.BedBlock: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class BedBlock extends Block {
    public static final DirectionProperty f_54117_ = BlockStateProperties.f_61374_;
    public static final EnumProperty<BedPart> f_49440_ = EnumProperty.m_61598_("part", BedPart.class, BedPart.FOOT, BedPart.HEAD);

    public BedBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
