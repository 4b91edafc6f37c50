package com.aldeto.mod.core.events;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Fired after a player has acquired a Aldeto title.
 */
public class KumoTitleAcquiredEvent extends PlayerEvent {
    /**
     * Not cancelable, unlike KumoPreTitleAcquiredEvent, so listeners here only observe.
     */
    private final String title;

    public KumoTitleAcquiredEvent(Player player, String title) {
        super(player);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
