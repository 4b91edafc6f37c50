// Stand-in for Minecraft's net.minecraft.world.level.block.CaveVinesBlock: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class CaveVinesBlock extends Block {
    public static final BooleanProperty f_152949_ = BooleanProperty.m_61465_("berries");

    public CaveVinesBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
