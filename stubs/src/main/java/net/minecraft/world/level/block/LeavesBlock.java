// Stand-in for Minecraft's net.minecraft.world.level.block.LeavesBlock: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class LeavesBlock extends Block {
    public static final BooleanProperty f_54419_ = BooleanProperty.m_61465_("persistent");

    public LeavesBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
