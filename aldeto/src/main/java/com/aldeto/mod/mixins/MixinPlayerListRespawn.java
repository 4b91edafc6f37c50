package com.aldeto.mod.mixins;

import com.aldeto.mod.core.spawn.RaceSpawnConfig;

import net.minecraft.core.BlockPos;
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
     * Prima che PlayerList.respawn() faccia qualsiasi cosa, impostiamo
     * la posizione di respawn per le razze non-human.
     *
     * Se bed/anchor è valido, lascia che il respawn naturale avvenga.
     * Altrimenti, imposta la posizione di respawn del player alla posizione della razza.
     */
    @Inject(method = "respawn(Lnet/minecraft/server/level/ServerPlayer;Z)Lnet/minecraft/server/level/ServerPlayer;", at = @At("HEAD"))
    private void aldeto$overrideRaceRespawn(ServerPlayer oldPlayer, boolean isEndConquered, CallbackInfoReturnable<ServerPlayer> cir) {
        var tag = oldPlayer.getPersistentData();
        var serverData = tag.m_128469_("KumoServerData");
        String raceId = serverData.m_128461_("KumoRace");

        // Se non c'è una razza custom, non fare nulla
        if (raceId.isEmpty() || "human".equals(raceId)) return;

        // Races without a configured spawn keep vanilla respawn.
        RaceSpawnConfig.SpawnLocation spawn = RaceSpawnConfig.getSpawnLocation(raceId);
        if (spawn == null) return;

        // Controlla se il player ha un bed/anchor VALIDO
        // Se sì, NON facciamo override - lasciamo che il respawn naturale usi quel bed
        ResourceKey<Level> respawnDim = oldPlayer.m_8963_();
        BlockPos respawnPos = oldPlayer.m_8961_();
        
        // Only the block at the saved position is checked. Any bed, or an anchor with charge left,
        // keeps the saved spawn.
        if (respawnPos != null && respawnDim != null) {
            ServerLevel respawnLevel = oldPlayer.m_20194_().m_129880_(respawnDim);
            if (respawnLevel != null) {
                BlockState state = respawnLevel.m_8055_(respawnPos);
                boolean hasValidBlock = state.m_60734_() instanceof BedBlock || 
                                       (state.m_60734_() instanceof RespawnAnchorBlock &&
                                        state.m_61143_(RespawnAnchorBlock.f_55833_) > 0);
                
                if (hasValidBlock) {
                    // Player ha bed/anchor valido: lascia che il gioco lo usi.
                    return;
                }
            }
        }

        // Player NON ha bed/anchor valido
        // Imposta la posizione di respawn per forzare il respawn alla posizione della razza
        ServerLevel raceLevel = oldPlayer.m_20194_().m_129880_(spawn.dimension());
        // If the race dimension is not available, the saved respawn point is left as it is.
        if (raceLevel == null) return;

        BlockPos raceSpawnPos;
        // Goblins use the mountain search. Other races search from the same level position using
        // the configured y.
        if ("goblin".equals(raceId)) {
            raceSpawnPos = RaceSpawnConfig.findMysticMountainsSpawn(raceLevel, raceLevel.m_220360_());
        } else {
            raceSpawnPos = RaceSpawnConfig.findValidSpawnPosition(raceLevel, raceLevel.m_220360_(), spawn.y());
        }
        
        // When no position is found, the old respawn point stays. Because this runs at HEAD on the
        // old player, respawn then reads the forced point as the saved one.
        if (raceSpawnPos != null) {
            // Imposta la posizione di respawn (forzata, senza messaggio) sul vecchio player
            oldPlayer.m_9158_(spawn.dimension(), raceSpawnPos, oldPlayer.m_146908_(), true, false);
        }
    }
}
