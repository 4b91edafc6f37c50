package com.aldeto.mod.core.events;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
/**
 * Fired before a granted skill level is applied to a player.
 * Cancel to block the skill level increase.
 */
public class KumoPreSkillAcquiredEvent extends PlayerEvent {
    /**
     * The level is stored exactly as given, with no range check, so zero or negative values reach
     * listeners unchanged.
     */
    private final String skillId;
    private final int skillLevel;

    public KumoPreSkillAcquiredEvent(Player player, String skillId, int skillLevel) {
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
