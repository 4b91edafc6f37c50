package com.aldeto.mod.tensura.mixins;

import com.aldeto.mod.core.evolution.Evolution;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Mixin into the Evolution interface in aldeto core.
 * Adds a default method for identifying Slime evolutions.
 */
@Mixin(value = Evolution.class, remap = false)
public interface MixinEvolution {

    /**
     * Case-sensitive match on the lowercase id "slime". A null race id gives false.
     */
    default boolean isSlimeRace() {
        return "slime".equals(((Evolution)(Object) this).getRaceId());
    }

}
