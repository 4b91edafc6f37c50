/*
 * Keeps the client's copy of the tactile skill level and the enabled flag, which update always
 * replaces together, and answers which features are unlocked.
 */
package com.aldeto.mod.client.gui.tactile;

public class TactileClientState {
    private static int skillLevel = 0;
    private static boolean enabled = false;

    public static void update(int level, boolean isEnabled) {
        skillLevel = level;
        enabled = isEnabled;
    }

    public static int getSkillLevel() { return skillLevel; }
    public static boolean isEnabled() { return enabled; }

    /**
     * Each feature needs the flag on plus a minimum level: sort at 1, hotbar swap at 3, auto tool
     * switch at 6, quick transfer at 9. For example, level 5 unlocks the first two.
     */
    public static boolean hasSort() { return enabled && skillLevel >= 1; }
    public static boolean hasHotbarSwap() { return enabled && skillLevel >= 3; }
    public static boolean hasAutoToolSwitch() { return enabled && skillLevel >= 6; }
    public static boolean hasQuickTransfer() { return enabled && skillLevel >= 9; }
}
