package com.aldeto.mod.tensura.mixins;

import com.aldeto.mod.core.evolution.RaceStats;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Mixin for RaceStats. Adds no members.
 */
@Mixin(value = RaceStats.class, remap = false)
public interface MixinRaceStats
{
}
