// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.WalkNodeEvaluator: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class WalkNodeEvaluator {
    public BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z) {
        return level.m_8055_(new BlockPos(x, y, z)).m_60795_() ? BlockPathTypes.OPEN : BlockPathTypes.BLOCKED;
    }
}
