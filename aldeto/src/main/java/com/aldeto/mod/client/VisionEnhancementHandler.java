/*
 * Client-only static flag and distance multiplier. setActive keeps an active multiplier at 1.0 or
 * above, and both clear and inactive calls reset it to 1.0.
 */
package com.aldeto.mod.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class VisionEnhancementHandler {
    private static boolean isActive = false;
    private static float distanceMultiplier = 1.0f;

    public static void setActive(boolean active, float multiplier) {
        isActive = active;
        // Example: 0.5 becomes 1.0, and 2.5 is kept.
        distanceMultiplier = active ? Math.max(1.0f, multiplier) : 1.0f;
    }

    public static void clear() {
        isActive = false;
        distanceMultiplier = 1.0f;
    }

    public static boolean isActive() { return isActive; }
    public static float getDistanceMultiplier() { return distanceMultiplier; }
}
