package com.aldeto.mod.core.events;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
/**
 * Fired before a skill purchase is applied to a player.
 * Cancel to block the purchase.
 */
public class KumoPreSkillBoughtEvent extends PlayerEvent {
    /**
     * The cost is final and unchecked. A listener can block the purchase but cannot alter its
     * price.
     */
    private final String skillId;
    private final int cost;

    public KumoPreSkillBoughtEvent(Player player, String skillId, int cost) {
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
