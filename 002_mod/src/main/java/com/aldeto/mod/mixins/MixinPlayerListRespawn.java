package com.aldeto.mod.mixins;

import com.aldeto.mod.core.spawn.RaceSpawnConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerList.class)
public abstract class MixinPlayerListRespawn {

    /**
     * Override race-specific respawn if the player lost their bed/anchor
     */
    @Inject(method = "respawn(Lnet/minecraft/server/level/ServerPlayer;Z)Lnet/minecraft/server/level/ServerPlayer;", at = @At("HEAD"))
    private void aldeto$overrideRaceRespawn(ServerPlayer oldPlayer, boolean isEndConquered, CallbackInfoReturnable<ServerPlayer> cir) {
        CompoundTag persistent = oldPlayer.getPersistentData();
        // An empty race id is treated like human, and no race spawn applies.
        String raceId = persistent.m_128461_("KumoRace");

        if (raceId.isEmpty() || "human".equals(raceId)) {
            return; // human or non-modded players don't have specific spawn
        }

        RaceSpawnConfig.SpawnLocation spawn = RaceSpawnConfig.getSpawnLocation(raceId);
        // Races without a configured spawn location keep the vanilla respawn.
        if (spawn == null) return;

        // Check if player still has a valid respawn point (bed or anchor)
        ResourceKey<Level> respawnDim = oldPlayer.m_8963_();
        BlockPos respawnPos = oldPlayer.m_8961_();

        boolean hasValidRespawn = false;

        // The player keeps their own respawn point only if a bed, or a respawn anchor with charge
        // left, is still at the stored position. Any other block, or an unloadable level, falls
        // through to the race spawn.
        if (respawnPos != null && respawnDim != null) {
            ServerLevel respawnLevel = oldPlayer.m_20194_().m_129880_(respawnDim);
            if (respawnLevel != null) {
                BlockState state = respawnLevel.m_8055_(respawnPos);
                // If it's a bed or anchor, they have a valid respawn point
                if (state.m_60734_() instanceof BedBlock || (state.m_60734_() instanceof RespawnAnchorBlock
                        && state.m_61143_(RespawnAnchorBlock.f_55833_) > 0)) {
                    hasValidRespawn = true;
                }
            }
        }

        if (hasValidRespawn) return;

        // If no valid respawn point, teleport them to their race's spawn
        ServerLevel raceLevel = oldPlayer.m_20194_().m_129880_(spawn.dimension());
        // If the race dimension cannot be resolved, vanilla respawn proceeds unchanged.
        if (raceLevel == null) return;

        BlockPos raceSpawnPos;
        // Goblins use a dedicated search. Other races search using the configured spawn.y().
        if ("goblin".equals(raceId)) {
            raceSpawnPos = RaceSpawnConfig.findMysticMountainsSpawn(raceLevel, raceLevel.m_220360_());
        } else {
            raceSpawnPos = RaceSpawnConfig.findValidSpawnPosition(raceLevel, raceLevel.m_220360_(), spawn.y());
        }

        if (raceSpawnPos != null) {
            // This runs at the HEAD of respawn, so it acts on oldPlayer before vanilla reads it. A
            // null search result leaves vanilla behaviour in place.
            oldPlayer.m_9158_(spawn.dimension(), raceSpawnPos, oldPlayer.m_146908_(), true, false);
        }
    }
}
