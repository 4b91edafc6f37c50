/*
 * Holds one shared, time-limited client-side glitch modifier: activateGlitch records a modifier
 * and an end time, while isActive and getModifier check the current clock against that end time
 * and fall back to 1.0 once it has passed.
 */
package com.aldeto.mod.client.gui;

import java.util.UUID;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class StatGlitchOverlay {

    private static GlitchState state = new GlitchState();
    
    public static void activateGlitch(UUID targetUUID, float modifier, int duration) {
        state.setActive(true);
        // Each duration unit is 50 ms, so a duration of 40 ends 2000 ms from now; a later call
        // replaces the earlier end time and modifier.
        state.setEndTime(System.currentTimeMillis() + (duration * 50L));
        state.setModifier(modifier);
    }
    
    public static boolean isActive() {
        // Expiry is decided only by this clock comparison, since nothing here sets the flag back
        // to false.
        return state.isActive() && System.currentTimeMillis() < state.getEndTime();
    }
    
    public static float getModifier() {
        if (isActive()) {
            return state.getModifier();
        }
        return 1.0f;
    }
    
    private static class GlitchState {
        private boolean active = false;
        private long endTime = 0;
        private float modifier = 1.0f;
        
        void setActive(boolean value) { this.active = value; }
        boolean isActive() { return active; }
        
        long getEndTime() { return endTime; }
        void setEndTime(long time) { this.endTime = time; }
        
        float getModifier() { return modifier; }
        void setModifier(float mod) { this.modifier = mod; }
    }
}
