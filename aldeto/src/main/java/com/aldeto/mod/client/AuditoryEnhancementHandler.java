/*
 * Holds client-wide state for auditory enhancement: an on/off flag and a volume multiplier that is
 * 1.0 whenever the effect is off.
 */
package com.aldeto.mod.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class AuditoryEnhancementHandler {
    private static boolean isActive = false;
    private static float volumeMultiplier = 1.0f;

    public static void setActive(boolean active, float multiplier) {
        isActive = active;
        // The multiplier never drops below 1.0: a value of 0.5 becomes 1.0, and an inactive call
        // always stores 1.0.
        volumeMultiplier = active ? Math.max(1.0f, multiplier) : 1.0f;
    }

    public static void clear() {
        isActive = false;
        volumeMultiplier = 1.0f;
    }

    public static boolean isActive() {
        return isActive;
    }

    public static float getVolumeMultiplier() {
        return volumeMultiplier;
    }
}
