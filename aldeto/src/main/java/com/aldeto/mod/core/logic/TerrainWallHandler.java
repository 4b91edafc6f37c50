/*
 * Keeps timed walls and removes their blocks when each countdown ends. addWall stores a copy of
 * the positions with a duration and a dimension key. At each server tick end every wall is
 * decremented. Walls at zero or below get matching blocks cleared in their own level and are then
 * dropped.
 */
package com.aldeto.mod.core.logic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class TerrainWallHandler {
    /**
     * One wall: the positions to clear, the level they are in and a countdown lowered once per
     * server tick.
     */
    public static class ActiveWall {
        public final List<BlockPos> blocks;
        /**
         * Mutable, lowered by one in onServerTick each tick.
         */
        public int remainingTicks;
        public final UUID casterId;
        public final ResourceKey<Level> dimension;
        public ActiveWall(List<BlockPos> blocks, int duration, UUID casterId, ResourceKey<Level> dimension) {
            this.blocks = blocks;
            this.remainingTicks = duration;
            this.casterId = casterId;
            this.dimension = dimension;
        }
    }

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so addWall or removeWall during the loop
     * never breaks it. A wall added mid-loop starts counting on the next tick.
     */
    public static final List<ActiveWall> ACTIVE_WALLS = new CopyOnWriteArrayList<>();

    public static void addWall(List<BlockPos> blocks, int duration, UUID casterId, ResourceKey<Level> dimension) {
        // The list is copied so later changes to the caller's list do not alter the wall.
        ACTIVE_WALLS.add(new ActiveWall(new ArrayList<>(blocks), duration, casterId, dimension));
    }

    public static void removeWall(ActiveWall wall) {
        ACTIVE_WALLS.remove(wall);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE_WALLS.isEmpty()) return;

        List<ActiveWall> toRemove = new ArrayList<>();

        for (ActiveWall wall : ACTIVE_WALLS) {
            wall.remainingTicks--;

            // A duration of 1, 0 or below clears on the first tick after adding.
            if (wall.remainingTicks <= 0) {
                // 时间到了，清除方块
                ServerLevel wallLevel = ServerLifecycleHooks.getCurrentServer().m_129880_(wall.dimension);
                // If the level lookup returns null, the blocks stay but the wall is still dropped
                // below.
                if (wallLevel != null) {
                    for (BlockPos pos : wall.blocks) {
                        // Only positions still holding that block type are cleared, and only in the
                        // level the wall was raised in.
                        if (wallLevel.m_8055_(pos).m_60713_(Blocks.f_152550_)) {
                            wallLevel.m_46961_(pos, false); // 变成空气
                        }
                    }
                }
                toRemove.add(wall);
            }
        }

        // Removal is batched after the loop so each expired wall is removed once.
        ACTIVE_WALLS.removeAll(toRemove);
    }

    /**
     * Drops every wall without touching any placed block.
     */
    public static void clear() {
        ACTIVE_WALLS.clear();
    }
}
