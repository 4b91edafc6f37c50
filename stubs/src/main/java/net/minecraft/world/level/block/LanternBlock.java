// Stand-in for Minecraft's net.minecraft.world.level.block.LanternBlock: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class LanternBlock extends Block {
    public static final BooleanProperty f_153459_ = BooleanProperty.m_61465_("hanging");

    public LanternBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
