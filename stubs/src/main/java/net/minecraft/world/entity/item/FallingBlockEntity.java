// Stand-in for Minecraft's net.minecraft.world.entity.item.FallingBlockEntity: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft, the factory leaves the block at pos in place instead of replacing it with its
 * fluid or air.
 */
public class FallingBlockEntity extends Entity {
    private BlockState blockState;
    public int f_31942_;
    public boolean f_31943_ = true;
    private boolean cancelDrop;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    private FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        this(null, level);
        this.blockState = state;
        this.m_6034_(x, y, z);
    }

    public static FallingBlockEntity m_201971_(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(null, level);
        entity.blockState = state;
        entity.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        level.m_7967_(entity);
        return entity;
    }

    public void m_149650_() {
        this.cancelDrop = true;
    }
}
