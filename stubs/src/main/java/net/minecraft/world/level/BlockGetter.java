// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;

public interface BlockGetter extends LevelHeightAccessor {
    default BlockState m_8055_(BlockPos pos) {
        return Blocks.f_50016_.m_49966_();
    }

    default BlockEntity m_7702_(BlockPos pos) {
        return null;
    }

    default FluidState m_6425_(BlockPos pos) {
        return Fluids.f_76191_.m_76145_();
    }

    /**
     * Gives a hit at the ray's end facing up; Minecraft traces the blocks along the ray.
     */
    default BlockHitResult m_45547_(ClipContext context) {
        return BlockHitResult.m_82426_(context.m_45693_(), Direction.UP, BlockPos.m_274446_(context.m_45693_()));
    }
}
