/*
 * Carries the player plus the current and target evolution ids to listeners before the change.
 * Because it is @Cancelable, a listener can cancel it, and the change is blocked only where the
 * posting code checks that cancellation.
 */
package com.aldeto.mod.core.events;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
/**
 * Fired before a player's evolution is changed.
 * Cancel to block the evolution change.
 */
public class KumoPreEvolutionEvent extends PlayerEvent {
    private final String fromEvolution;
    private final String toEvolution;

    public KumoPreEvolutionEvent(Player player, String fromEvolution, String toEvolution) {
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
