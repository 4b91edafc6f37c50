/*
 * Drains MP from players with an active Fixate box, one MP per 20 server ticks, and turns the box
 * off when MP runs out. Callers add a player's UUID with registerFixatePlayer, and the end-of-tick
 * handler walks that set. A UUID is dropped when its player is not found, m_213877_() is true, the
 * data is null or Fixate is no longer active.
 */
package com.aldeto.mod.core.logic;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Spatial Magic Tick Handler.
 * <p>
 * Server-side tick handler that manages continuous MP drain for active Fixate boxes.
 * Only tracks players with active Fixate boxes.
 */
@Mod.EventBusSubscriber(modid = "aldeto")
public class SpatialMagicTickHandler {

    /**
     * A ConcurrentHashMap key set has weakly consistent iterators, so remove(uuid) inside the
     * for-each loop does not throw.
     */
    private static final Set<UUID> ACTIVE_FIXATE_PLAYERS = ConcurrentHashMap.newKeySet();

    public static void registerFixatePlayer(UUID playerUUID) {
        ACTIVE_FIXATE_PLAYERS.add(playerUUID);
    }

    public static void unregisterFixatePlayer(UUID playerUUID) {
        ACTIVE_FIXATE_PLAYERS.remove(playerUUID);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so each server tick adds exactly 1.0 to the accumulator.
        if (event.phase != TickEvent.Phase.END) return;
        if (ACTIVE_FIXATE_PLAYERS.isEmpty()) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        for (UUID uuid : ACTIVE_FIXATE_PLAYERS) {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null && !player.m_213877_()) {
                PlayerSpiderData data = SpiderCapability.get(player);
                if (data != null && data.isFixateActive()) {
                    // MP consumption based on actual game ticks (not affected by game speed)
                    data.addFixateMpDrainAccum(1.0f);

                    // At 20.0 the accumulator drops by 20 and one MP is consumed, for example 19 +
                    // 1 = 20 consumes 1 and leaves 0. The loop also covers an accumulator already
                    // well above 20.
                    while (data.getFixateMpDrainAccum() >= 20.0f) {
                        data.drainFixateMpDrainAccum(20.0f);
                        // A failed consume clears the box, unregisters the player and marks the
                        // data dirty so the client sees the change. The break stops further drain
                        // for that player.
                        if (!data.consumeMP(1)) {
                            data.clearFixateBox();
                            ACTIVE_FIXATE_PLAYERS.remove(uuid);
                            player.m_5661_(
                                    Component.m_237113_("§c[Spatial Magic] Fixate box deactivated - Not enough MP!"), true);

                            // Force client sync
                            SpiderCapability.markDirty(player);
                            break;
                        }
                    }
                } else {
                    ACTIVE_FIXATE_PLAYERS.remove(uuid);
                }
            } else {
                ACTIVE_FIXATE_PLAYERS.remove(uuid);
            }
        }
    }
}
