package com.aldeto.mod.core.events;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
/**
 * Fired before a player's level is raised by one.
 * Cancel to block the level-up.
 */
public class KumoPreLevelUpEvent extends PlayerEvent {
    /**
     * The level the player is about to reach. It is final, so a listener can block the level-up
     * but cannot change the level reached.
     */
    private final int newLevel;

    public KumoPreLevelUpEvent(Player player, int newLevel) {
        super(player);
        this.newLevel = newLevel;
    }

    public int getNewLevel() {
        return newLevel;
    }
}
