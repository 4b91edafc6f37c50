package com.aldeto.mod.core.events;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Cancelling blocks the grant. The title is final, so a listener cannot swap in a different one.
 */
@Cancelable
/**
 * Fired before a player acquires a new Aldeto title.
 * Cancel to block the title grant.
 */
public class KumoPreTitleAcquiredEvent extends PlayerEvent {
    private final String title;

    public KumoPreTitleAcquiredEvent(Player player, String title) {
        super(player);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
