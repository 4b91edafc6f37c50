/*
 * Keeps short-lived magic traces per level and block position and shows them as particles only to
 * players whose magic_power_perception skill is enabled and in range. registerOrReinforceTrace
 * creates or strengthens a trace; tickDecayAndParticles, handling one ServerLevel per call, drops
 * traces older than DECAY_TIME_MS and emits particles for the rest.
 */
package com.aldeto.mod.core.logic;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class MagicTraceManager {

    public static class TraceData {
        public int intensity;
        public final long creationTime;

        public TraceData(int intensity, long creationTime) {
            this.intensity = intensity;
            this.creationTime = creationTime;
        }
    }

    /**
     * A level's inner map is created on first registration and afterwards only emptied, never
     * removed.
     */
    private static final Map<ResourceKey<Level>, Map<BlockPos, TraceData>> traces = new HashMap<>();
    /**
     * Wall-clock milliseconds counted from creationTime, not game ticks.
     */
    private static final long DECAY_TIME_MS = 30000;

    public static void registerOrReinforceTrace(Level level, BlockPos pos, int addedIntensity) {
        if (level.f_46443_) return;
        
        ResourceKey<Level> dimKey = level.m_46472_();
        traces.computeIfAbsent(dimKey, k -> new HashMap<>());
        
        long now = System.currentTimeMillis();
        traces.get(dimKey).compute(pos, (k, existing) -> {
            // Reinforcing keeps the old creationTime, so added intensity never extends a trace's
            // life; an expired trace is replaced with only the new intensity.
            if (existing == null || (now - existing.creationTime) > DECAY_TIME_MS) {
                return new TraceData(addedIntensity, now);
            } else {
                // Capped at 100: 90 + 25 gives 100.
                existing.intensity = Math.min(100, existing.intensity + addedIntensity);
                return existing;
            }
        });
    }

    public static void tickDecayAndParticles(ServerLevel level) {
        long now = System.currentTimeMillis();
        ResourceKey<Level> dimKey = level.m_46472_();
        Map<BlockPos, TraceData> dimTraces = traces.get(dimKey);
        
        if (dimTraces == null || dimTraces.isEmpty()) return;

        Iterator<Map.Entry<BlockPos, TraceData>> it = dimTraces.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, TraceData> entry = it.next();
            TraceData trace = entry.getValue();
            
            // Expiry is checked on every call; particles appear only on game times divisible by 4.
            if ((now - trace.creationTime) > DECAY_TIME_MS) {
                it.remove();
                continue;
            }

            if (level.m_46467_() % 4 == 0) {
                BlockPos pos = entry.getKey();
                // One particle per 20 intensity, at least one: 45 gives 2, 10 gives 1.
                int particleCount = Math.max(1, trace.intensity / 20);

                // Only players with magic power perception enabled and within its range see the trace
                for (ServerPlayer player : level.m_6907_()) {
                    SpiderCapability.getSpiderData(player).ifPresent(data -> {
                        SkillInstance instance = data.getSkillInstance("magic_power_perception");
                        if (instance != null && instance.isEnabled()) {
                            // Grows 4 blocks per skill level: level 3 gives 28.
                            double range = 16.0 + instance.getLevel() * 4.0;
                            if (player.m_20183_().m_123314_(pos, range)) {
                                // Sent to this player alone, at a random point within the block's
                                // column up to 1.5 blocks above its base.
                                level.m_8624_(player, ParticleTypes.f_123745_, false,
                                        pos.m_123341_() + level.m_213780_().m_188500_(),
                                        pos.m_123342_() + level.m_213780_().m_188500_() * 1.5,
                                        pos.m_123343_() + level.m_213780_().m_188500_(),
                                        particleCount, 0.1, 0.1, 0.1, 0.01);
                            }
                        }
                    });
                }
            }
        }
    }
}
