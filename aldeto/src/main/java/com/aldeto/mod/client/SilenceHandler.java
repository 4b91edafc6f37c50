/*
 * Holds a client-side silence state as three statics: an active flag, a level and a volume
 * multiplier, set together by setActive and reset by clear.
 */
package com.aldeto.mod.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class SilenceHandler {
    private static boolean isActive = false;
    private static int level = 0;
    private static float volumeMultiplier = 1.0F;

    /**
     * When active is false, the given level and multiplier are ignored and 0 and 1.0F are stored,
     * so setActive(false, ...) leaves the same state as clear().
     */
    public static void setActive(boolean active, int level, float volumeMultiplier) {
        SilenceHandler.isActive = active;
        SilenceHandler.level = active ? level : 0;
        SilenceHandler.volumeMultiplier = active ? volumeMultiplier : 1.0F;
    }

    public static void clear() {
        isActive = false;
        level = 0;
        volumeMultiplier = 1.0F;
    }

    public static boolean isActive() {
        return isActive;
    }

    public static int getLevel() {
        return level;
    }

    public static float getVolumeMultiplier() {
        return volumeMultiplier;
    }

}
