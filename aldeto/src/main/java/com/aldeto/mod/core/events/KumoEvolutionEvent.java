/*
 * Carries the player plus the previous and new evolution ids, both final and set once in the
 * constructor. It is not @Cancelable, unlike KumoPreEvolutionEvent, so listeners can only observe
 * the change.
 */
package com.aldeto.mod.core.events;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Fired after a player's evolution has been changed.
 */
public class KumoEvolutionEvent extends PlayerEvent {
    private final String fromEvolution;
    private final String toEvolution;

    public KumoEvolutionEvent(Player player, String fromEvolution, String toEvolution) {
        super(player);
        this.fromEvolution = fromEvolution;
        this.toEvolution = toEvolution;
    }

    public String getFromEvolution() {
        return fromEvolution;
    }

    public String getToEvolution() {
        return toEvolution;
    }
}
