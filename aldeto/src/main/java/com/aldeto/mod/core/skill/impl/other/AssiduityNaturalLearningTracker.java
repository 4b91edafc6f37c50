/*
 * Counts per-player cycles of interacting with four distinct block types. State is kept in an
 * in-memory map keyed by UUID, and each completed count is mirrored into the player's capability.
 * onBlockInteract builds the current cycle, and each completed cycle tries to grant "assiduity"
 * with a threshold of 10. getCompletedCycles reads the in-memory count first. reset clears both
 * copies, and onPlayerLeave drops the map entry after writing a positive count back.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tracks the block-rotation cycle for Assiduity natural learning.
 * 
 * Each cycle requires interacting with 4 different blocks, with no more than
 * 100 ticks between interactions; a longer pause restarts the current cycle.
 * After completing a cycle, the counter increases by 1.
 * The cycle count is passed to the natural learning check with a threshold of 10.
 */
public class AssiduityNaturalLearningTracker {

    /**
     * This is a static HashMap shared by all players; entries stay until reset or onPlayerLeave
     * removes them.
     */
    private static final Map<UUID, PlayerBlockData> PLAYER_DATA = new HashMap<>();

    private AssiduityNaturalLearningTracker() {}

    private static class PlayerBlockData {
        List<BlockInteraction> currentCycle = new ArrayList<>();
        int completedCycles = 0;
        long lastInteractionTime = 0;
    }

    private record BlockInteraction(String blockId, long timestamp) {}

    public static void onBlockInteract(ServerPlayer player, BlockState state, BlockPos pos, Level level) {
        if (player == null || player.m_9236_().f_46443_) return;
        
        UUID playerUuid = player.m_20148_();
        long now = level.m_46467_();
        // Resume from the cycle count saved in the capability
        PlayerBlockData data = PLAYER_DATA.computeIfAbsent(playerUuid, k -> {
            PlayerBlockData created = new PlayerBlockData();
            PlayerSpiderData saved = SpiderCapability.get(player);
            if (saved != null) {
                created.completedCycles = saved.getAssiduityBlockCycles();
            }
            return created;
        });

        // A zero timestamp marks a fresh entry and skips the timeout. Example: last interaction at
        // tick 1000 and now at 1101 gives a gap of 101, which clears the partial cycle.
        if (data.lastInteractionTime > 0 && (now - data.lastInteractionTime) > 100) {
            data.currentCycle.clear();
        }

        String blockId = state.m_60734_().m_204297_().m_205785_().m_135782_().toString();
        
        // A repeated block type is not added again, but it still refreshes the timestamp below and
        // so keeps the cycle alive.
        boolean alreadyInCycle = data.currentCycle.stream()
                .anyMatch(i -> i.blockId().equals(blockId));
        
        if (!alreadyInCycle) {
            data.currentCycle.add(new BlockInteraction(blockId, now));
        }
        
        data.lastInteractionTime = now;

        // The fourth distinct type completes the cycle, and the list is emptied so the next cycle
        // starts from nothing.
        if (data.currentCycle.size() >= 4) {
            data.completedCycles++;
            data.currentCycle.clear();

            PlayerSpiderData spiderData = SpiderCapability.get(player);
            if (spiderData != null) {
                spiderData.setAssiduityBlockCycles(data.completedCycles);
                if (!spiderData.hasSkill("assiduity")) {
                    // The grant is attempted on every completed cycle until the player has the
                    // skill.
                    spiderData.tryGrantNaturalSkill("assiduity", 10, data.completedCycles);
                }
            }
        }
    }

    public static int getCompletedCycles(ServerPlayer player) {
        // The in-memory value wins; the capability is read only when no entry exists.
        if (player == null || player.m_9236_().f_46443_) return 0;
        PlayerBlockData data = PLAYER_DATA.get(player.m_20148_());
        if (data != null) {
            return data.completedCycles;
        }
        PlayerSpiderData spiderData = SpiderCapability.get(player);
        return spiderData != null ? spiderData.getAssiduityBlockCycles() : 0;
    }

    public static void reset(ServerPlayer player) {
        if (player == null) return;
        UUID playerUuid = player.m_20148_();
        PlayerBlockData data = PLAYER_DATA.remove(playerUuid);
        if (data != null) {
            data.completedCycles = 0;
            data.currentCycle.clear();
        }
        
        PlayerSpiderData spiderData = SpiderCapability.get(player);
        if (spiderData != null) {
            spiderData.resetAssiduityBlockCycles();
        }
    }

    public static void onPlayerLeave(ServerPlayer player) {
        if (player == null) return;
        UUID playerUuid = player.m_20148_();
        PlayerBlockData data = PLAYER_DATA.remove(playerUuid);
        // A zero count is not written back, so the capability keeps its previous value in that
        // case.
        if (data != null && data.completedCycles > 0) {
            PlayerSpiderData spiderData = SpiderCapability.get(player);
            if (spiderData != null) {
                spiderData.setAssiduityBlockCycles(data.completedCycles);
            }
        }
    }
}
