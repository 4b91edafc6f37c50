package com.aldeto.mod.core.events;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Fired after a skill of a player has levelled up from experience.
 */
public class KumoSkillLevelUpEvent extends PlayerEvent {
    /**
     * Not cancelable. The skill id and both levels describe the completed level-up and cannot be
     * changed.
     */
    private final String skillId;
    private final int oldLevel;
    private final int newLevel;

    public KumoSkillLevelUpEvent(Player player, String skillId, int oldLevel, int newLevel) {
        super(player);
        this.skillId = skillId;
        this.oldLevel = oldLevel;
        this.newLevel = newLevel;
    }

    public String getSkillId() {
        return skillId;
    }

    public int getOldLevel() {
        return oldLevel;
    }

    public int getNewLevel() {
        return newLevel;
    }
}
