/*
 * Client-only static zoom state. setZoom writes it and clearZoom resets it; an active multiplier
 * is clamped to 0.1–1.0, and the inactive state always holds 1.0.
 */
package com.aldeto.mod.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class TelescopicSightHandler {
    private static boolean isZooming = false;
    private static float zoomMultiplier = 1.0f;

    public static void setZoom(boolean active, float multiplier) {
        isZooming = active;
        // Example: 0.05 becomes 0.1, 2.0 becomes 1.0, and 0.5 is kept as is.
        zoomMultiplier = active ? Math.max(0.1f, Math.min(1.0f, multiplier)) : 1.0f;
    }

    public static void clearZoom() {
        isZooming = false;
        zoomMultiplier = 1.0f;
    }

    public static boolean isZooming() { return isZooming; }
    public static float getZoomMultiplier() { return zoomMultiplier; }
}
