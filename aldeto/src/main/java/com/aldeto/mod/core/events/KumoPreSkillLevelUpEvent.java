package com.aldeto.mod.core.events;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
/**
 * Fired before a skill's level-up from experience is applied to a player.
 * Cancel to roll the level and experience back.
 */
public class KumoPreSkillLevelUpEvent extends PlayerEvent {
    /**
     * The skill id and both levels are final. A listener can block the level-up but cannot change
     * the levels.
     */
    private final String skillId;
    private final int oldLevel;
    private final int newLevel;

    public KumoPreSkillLevelUpEvent(Player player, String skillId, int oldLevel, int newLevel) {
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
