package com.aldeto.mod.core.logic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Per-UUID stat multipliers with an expiry tick. Lookups remove expired entries, and a periodic
 * sweep removes those never looked up again.
 */
@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class StatGlitchManager {

    private static class GlitchData {
        final float modifier;
        final int expirationTick;
        final long sweepTick;

        GlitchData(float modifier, int expirationTick, long sweepTick) {
            this.modifier = modifier;
            this.expirationTick = expirationTick;
            this.sweepTick = sweepTick;
        }
    }

    // UUID -> GlitchData
    private static final Map<UUID, GlitchData> ACTIVE_GLITCHES = new HashMap<>();

    private static long lastCleanupTick = 0;

    private static long lastServerTick = 0;

    /**
     * Applies a multiplicative glitch to a mob's base stats.
     * 
     * @param entity         The mob to glitch.
     * @param modifier       Multiplier.
     * @param expirationTick The tick at which the glitch effect expires.
     */
    public static void applyGlitch(LivingEntity entity, float modifier, int expirationTick) {
        if (entity == null)
            return;
        // A new glitch replaces any earlier one for the same UUID.
        ACTIVE_GLITCHES.put(entity.m_20148_(), new GlitchData(modifier, expirationTick,
                lastServerTick + ((long) expirationTick - entity.f_19797_)));
    }

    public static boolean isGlitched(net.minecraft.world.entity.LivingEntity entity) {
        if (entity == null)
            return false;
        GlitchData data = ACTIVE_GLITCHES.get(entity.m_20148_());
        if (data == null)
            return false;

        // Expiry is inclusive: once f_19797_ reaches expirationTick, the glitch is gone.
        if (data.expirationTick <= entity.f_19797_) {
            ACTIVE_GLITCHES.remove(entity.m_20148_());
            return false;
        }

        return true;
    }

    /**
     * An absent or expired glitch yields 1.0, which leaves stats unchanged when multiplied.
     */
    public static float getModifier(net.minecraft.world.entity.LivingEntity entity) {
        if (entity == null)
            return 1.0f;
        GlitchData data = ACTIVE_GLITCHES.get(entity.m_20148_());
        if (data == null)
            return 1.0f;

        // Auto-cleanup if expired
        if (data.expirationTick <= entity.f_19797_) {
            ACTIVE_GLITCHES.remove(entity.m_20148_());
            return 1.0f;
        }

        return data.modifier;
    }

    public static void removeGlitch(net.minecraft.world.entity.LivingEntity entity) {
        if (entity == null)
            return;
        ACTIVE_GLITCHES.remove(entity.m_20148_());
    }

    /**
     * Removes a specific entity's glitch if it has expired.
     */
    public static void tickCleanup(net.minecraft.world.entity.LivingEntity entity) {
        if (entity == null)
            return;
        GlitchData data = ACTIVE_GLITCHES.get(entity.m_20148_());
        if (data != null && data.expirationTick <= entity.f_19797_) {
            ACTIVE_GLITCHES.remove(entity.m_20148_());
        }
    }

    /**
     * Periodically clean up the map to prevent memory leaks from entities
     * that were unloaded before their glitch could be manually cleared.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END)
            return;

        long currentTick = event.getServer().m_129921_();
        lastServerTick = currentTick;
        // The sweep runs at most once every 200 server ticks.
        if (currentTick >= lastCleanupTick && currentTick - lastCleanupTick < 200) // Cleanup every 10 seconds
            return;
        lastCleanupTick = currentTick;

        Iterator<Map.Entry<UUID, GlitchData>> it = ACTIVE_GLITCHES.entrySet().iterator();
        while (it.hasNext()) {
            // The sweep compares the server tick count against a server-tick deadline derived when the glitch was applied.
            if (it.next().getValue().sweepTick <= currentTick) {
                it.remove();
            }
        }
    }
}
