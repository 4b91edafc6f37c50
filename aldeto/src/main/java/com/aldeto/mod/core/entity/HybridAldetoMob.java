package com.aldeto.mod.core.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The "human_body" mob: a GenericAldetoMob that stands in for a player's body (statues, petrified
 * corpses, possession). It carries the player's evolution, stats, skills and skin UUID, and is drawn
 * with the player's skin by HybridAldetoMobRenderer. Attributes come from
 * GenericAldetoMob.createAttributes.
 */
public class HybridAldetoMob extends GenericAldetoMob {

    public HybridAldetoMob(EntityType<? extends HybridAldetoMob> type, Level level) {
        super(type, level);
    }
}
