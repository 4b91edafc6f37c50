package com.aldeto.mod.tensura.mixins;

import com.aldeto.mod.core.evolution.RaceSkillInstances;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Mixin for RaceSkillInstances. Adds no members.
 */
@Mixin(value = RaceSkillInstances.class, remap = false)
public interface MixinRaceSkillInstances
{
}
