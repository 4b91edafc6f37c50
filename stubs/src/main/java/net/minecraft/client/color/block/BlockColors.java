// Stand-in for Minecraft's net.minecraft.client.color.block.BlockColors: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    public int m_92577_(BlockState state, Level level, BlockPos pos, int tintIndex) { return -1; }
}
