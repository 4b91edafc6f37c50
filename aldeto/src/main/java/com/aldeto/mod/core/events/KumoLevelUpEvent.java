package com.aldeto.mod.core.events;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Fired after a player's level has been raised.
 */
public class KumoLevelUpEvent extends PlayerEvent {
    /**
     * Not cancelable. The level is the one the player has reached and cannot be changed.
     */
    private final int newLevel;

    public KumoLevelUpEvent(Player player, int newLevel) {
        super(player);
        this.newLevel = newLevel;
    }

    public int getNewLevel() {
        return newLevel;
    }
}
