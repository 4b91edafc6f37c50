package com.aldeto.mod.core.events;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Fired after a granted skill level has been applied to a player.
 */
public class KumoSkillAcquiredEvent extends PlayerEvent {
    /**
     * Not cancelable. The level is already applied when this fires, so listeners can only react.
     */
    private final String skillId;
    private final int skillLevel;

    public KumoSkillAcquiredEvent(Player player, String skillId, int skillLevel) {
        super(player);
        this.skillId = skillId;
        this.skillLevel = skillLevel;
    }

    public String getSkillId() {
        return skillId;
    }

    public int getSkillLevel() {
        return skillLevel;
    }
}
