/*
 * Turns a square of ground around a point into Blocks.f_220864_ for a set number of server ticks,
 * then puts the old blocks back. createSwamp picks one surface block per column, records its prior
 * state in a MudBlock, replaces it, and registers the batch through addSwamp into the shared
 * ACTIVE_SWAMPS list. At the end phase of each server tick, onServerTick counts every swamp down;
 * at zero it restores the recorded blocks and drops the swamp. clear empties the list without
 * restoring anything.
 */
package com.aldeto.mod.core.logic;

import com.aldeto.mod.data.BlockRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MudSwampHandler {

    /**
     * Copy-on-write, so the tick loop can iterate while addSwamp appends; removals are collected
     * and applied after the loop through removeAll.
     */
    public static final List<ActiveSwamp> ACTIVE_SWAMPS = new CopyOnWriteArrayList<>();

    public static class ActiveSwamp {
        public final List<MudBlock> blocks;
        public int remainingTicks;
        public final UUID casterId; // 记录施法者 ID
        /**
         * Set by addSwamp after construction; onServerTick skips a swamp, without counting it
         * down, while the server returns no level for this key.
         */
        public ResourceKey<Level> dimension;

        public ActiveSwamp(List<MudBlock> blocks, int duration, UUID casterId) {
            this.blocks = blocks;
            this.remainingTicks = duration;
            this.casterId = casterId;
        }
    }

    public static class MudBlock {
        public final BlockPos pos;
        public final BlockState originalState;
        public MudBlock(BlockPos pos, BlockState originalState) {
            this.pos = pos;
            this.originalState = originalState;
        }
    }

    public static void addSwamp(List<MudBlock> blocks, int duration, UUID casterId, ResourceKey<Level> dimension) {
        // Copied into a new list so later changes to the caller's list don't change what gets
        // restored.
        ActiveSwamp swamp = new ActiveSwamp(new ArrayList<>(blocks), duration, casterId);
        swamp.dimension = dimension;
        ACTIVE_SWAMPS.add(swamp);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE_SWAMPS.isEmpty()) return;
        // Restoring reads and writes the level of the dimension each swamp was created in.
        List<ActiveSwamp> toRemove = new ArrayList<>();
        for (ActiveSwamp swamp : ACTIVE_SWAMPS) {
            ServerLevel swampLevel = ServerLifecycleHooks.getCurrentServer().m_129880_(swamp.dimension);
            if (swampLevel == null) continue;
            // A swamp with duration 100 restores on the hundredth end-phase tick; a duration of
            // zero or less restores on the first, since the test is <= 0.
            swamp.remainingTicks--;
            if (swamp.remainingTicks <= 0) {
                // 到期后只还原仍为泥地的方块
                for (MudBlock mb : swamp.blocks) {
                    // Positions that changed to some other block in the meantime keep whatever
                    // replaced them.
                    if (swampLevel.m_8055_(mb.pos).m_60713_(Blocks.f_220864_)) {
                        swampLevel.m_7731_(mb.pos, mb.originalState, 3);
                    }
                }
                toRemove.add(swamp);
            }
        }
        ACTIVE_SWAMPS.removeAll(toRemove);
    }

    /**
     * Converted blocks stay converted, because the swamps are dropped without being restored.
     */
    public static void clear() { ACTIVE_SWAMPS.clear(); }

    public static void createSwamp(Level level, BlockPos centerPos, int radius, int duration, LivingEntity caster) {
        if (!(level instanceof ServerLevel serverLevel)) return;

        List<MudBlock> mudBlocks = new ArrayList<>();

        // Covers a (2*radius+1) square: radius 2 gives 25 columns, and a negative radius gives
        // none, so nothing is registered.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                BlockPos pos = centerPos.m_7918_(x, 0, z);

                // Each column is probed from five blocks above centerPos's height to five below
                // it.
                BlockPos surfacePos = findSurface(serverLevel, pos);
                if (surfacePos == null) continue;

                BlockState currentState = serverLevel.m_8055_(surfacePos);

                // ==========================================
                // 【方块过滤】
                // ==========================================
                // 1. 跳过黑名单方块
                if (currentState.m_60713_(Blocks.f_50752_) ||
                        currentState.m_60713_(BlockRegistry.ELROE_LABYRINTH_ENTRANCE.get()) ||
                        currentState.m_60713_(BlockRegistry.ELROE_LABYRINTH_EXIT.get())) {
                    continue;
                }

                // 2. 防冲突：跳过已经是泥地本身或其他特殊方块的地面
                if (currentState.m_60713_(Blocks.f_220864_) || currentState.m_60713_(Blocks.f_49990_)) {
                    continue;
                }

                // 3. 地面必须是完整方块
                boolean isSafeMudSurface = currentState.m_60838_(serverLevel, surfacePos);

                if (!isSafeMudSurface) {
                    continue;
                }

                // The state is recorded before the block is replaced, so restore gets the
                // pre-swamp block.
                mudBlocks.add(new MudBlock(surfacePos, currentState));
                serverLevel.m_7731_(surfacePos, Blocks.f_220864_.m_49966_(), 3);
            }
        }

        // A swamp is registered only if at least one block changed; caster is dereferenced here
        // for its id.
        if (!mudBlocks.isEmpty()) {
            addSwamp(mudBlocks, duration, caster.m_20148_(), serverLevel.m_46472_());
        }
    }

    // 在上下 5 格范围内自上而下寻找地面
    private static BlockPos findSurface(ServerLevel level, BlockPos pos) {
        // Eleven heights, checked top down, so the highest block passing m_60838_ wins; null means
        // no block in range passed.
        for (int y = pos.m_123342_() + 5; y >= pos.m_123342_() - 5; y--) {
            BlockPos checkPos = new BlockPos(pos.m_123341_(), y, pos.m_123343_());
            if (level.m_8055_(checkPos).m_60838_(level, checkPos)) {
                return checkPos;
            }
        }
        return null;
    }
}
