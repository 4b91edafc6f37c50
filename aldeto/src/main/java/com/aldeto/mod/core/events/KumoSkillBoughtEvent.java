/*
 * Reports a completed purchase as the skill id and its cost, both fixed at construction. It has no
 * cancellation; the @Cancelable KumoPreSkillBoughtEvent covers the step before the purchase.
 */
package com.aldeto.mod.core.events;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Fired after a skill purchase has been applied to a player.
 */
public class KumoSkillBoughtEvent extends PlayerEvent {
    private final String skillId;
    private final int cost;

    public KumoSkillBoughtEvent(Player player, String skillId, int cost) {
        super(player);
        this.skillId = skillId;
        this.cost = cost;
    }

    public String getSkillId() {
        return skillId;
    }

    public int getCost() {
        return cost;
    }
}
