/*
 * Holds client-wide state for auditory expansion: an on/off flag plus a level and a radius, both
 * reset to zero whenever the effect is off.
 */
package com.aldeto.mod.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class AuditoryExpansionHandler {
    private static boolean isActive = false;
    private static int level = 0;
    private static float radius = 0.0f;

    public static void setActive(boolean active, int level, float radius) {
        isActive = active;
        // Values passed with active set to false are discarded, so setActive(false, 3, 8f) leaves
        // level 0 and radius 0. Level and radius are not clamped when active.
        AuditoryExpansionHandler.level = active ? level : 0;
        AuditoryExpansionHandler.radius = active ? radius : 0.0f;
    }

    public static void clear() {
        isActive = false;
        level = 0;
        radius = 0.0f;
    }

    public static boolean isActive() {
        return isActive;
    }

    public static int getLevel() {
        return level;
    }

    public static float getRadius() {
        return radius;
    }
}
