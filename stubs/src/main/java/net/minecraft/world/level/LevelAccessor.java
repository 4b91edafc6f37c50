// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public interface LevelAccessor extends LevelReader {
    default MinecraftServer m_7654_() {
        return null;
    }

    RandomSource m_213780_();

    default boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return false;
    }

    default boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    /**
     * Always sets air and ignores isMoving; Minecraft keeps the position's fluid as its new block.
     */
    default boolean m_7471_(BlockPos pos, boolean isMoving) {
        return m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
    }

    /**
     * dropBlock is ignored: no drops, particles or sounds, unlike Minecraft.
     */
    default boolean m_46961_(BlockPos pos, boolean dropBlock) {
        return m_7471_(pos, false);
    }

    default boolean m_7967_(Entity entity) {
        return false;
    }

    default <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> filter) {
        return Collections.emptyList();
    }

    default <T extends Entity> List<T> m_45976_(Class<T> type, AABB area) {
        return m_6443_(type, area, entity -> true);
    }

    default List<Entity> m_6249_(Entity except, AABB area, Predicate<? super Entity> filter) {
        return Collections.emptyList();
    }

    default List<Entity> m_45933_(Entity except, AABB area) {
        return m_6249_(except, area, entity -> true);
    }

    default List<? extends Player> m_6907_() {
        return Collections.emptyList();
    }

    default void m_186460_(BlockPos pos, Block block, int delay) {
    }
}
