package com.aldeto.mod.core.skill.impl.leadership;

/**
 * KinControlCommand - Enumeration of available kin control commands.
 * Each command represents a different behavior mode for controlled kin.
 */
public enum KinControlCommand {
    /**
     * Declaration order sets each constant's ordinal(), so reordering changes any value derived
     * from it.
     */
    RALLY("Rally", "§a"),
    
    RETREAT("Retreat", "§c"),
    
    FOCUS("Focus", "§e"),
    
    SCATTER("Scatter", "§b"),
    
    GUARD("Guard", "§9"),
    
    HUNT("Hunt", "§6"),

    PASSIVE("Passive", "§7");
    
    private final String displayName;
    /**
     * A § formatting code meant to be prefixed to displayName for UI display.
     */
    private final String color;
    
    KinControlCommand(String displayName, String color) {
        this.displayName = displayName;
        this.color = color;
    }
    
    /**
     * Get the display name of this command.
     * 
     * @return The human-readable command name
     */
    public String getDisplayName() {
        return displayName;
    }
    
    /**
     * Get the color code for this command (for UI display).
     * 
     * @return Minecraft color code (e.g., "§a" for green)
     */
    public String getColor() {
        return color;
    }
}
