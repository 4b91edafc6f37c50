package com.aldeto.mod.tensura.mixins;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceTitles;
import com.aldeto.mod.tensura.evolution.slime.SlimeTitles;

import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin to inject Tensura evolution requirements into RaceTitles.
 * <p>
 * Allows slime evolutions to specify what titles are required for evolution.
 * <p>
 * Inject at HEAD of getEvolutionRequirements() to delegate to SlimeTitles.
 */
@Mixin(value = RaceTitles.class, remap = false)
public abstract class MixinRaceTitles
{
    /**
     * Override evolution requirements for Tensura evolutions.
     * Returns custom title requirements when SlimeTitles has any.
     */
    @SuppressWarnings("unused")
    @Inject(method = "getEvolutionRequirements(Lcom/aldeto/mod/core/evolution/Evolution;)Ljava/util/Set;",
            remap = false,
            at = @At("HEAD"),
            cancellable = true)
    private static void injectGetEvolutionRequirements(Evolution evolution,CallbackInfoReturnable<Set<String>> cir) {
        // Delegate to SlimeTitles
        Set<String> requirements = SlimeTitles.getEvolutionRequirements(evolution);
        // An empty set lets the base method decide, so SlimeTitles cannot use it to mean "no
        // requirements". isEmpty is called directly, so SlimeTitles must not return null.
        if (!requirements.isEmpty()) cir.setReturnValue(requirements);
    }

    /**
     * Override evolution requirements (with current evolution) for Tensura evolutions.
     * The current evolution is not used.
     */
    @SuppressWarnings("unused")
    @Inject(method = "getEvolutionRequirements(Lcom/aldeto/mod/core/evolution/Evolution;Lcom/aldeto/mod/core/evolution/Evolution;)Ljava/util/Set;",
            remap = false,
            at = @At("HEAD"),
            cancellable = true)
    private static void injectGetEvolutionRequirementsWithCurrent(Evolution evolution, Evolution current,CallbackInfoReturnable<Set<String>> cir) {
        // Delegate to SlimeTitles
        Set<String> requirements = SlimeTitles.getEvolutionRequirements(evolution);
        // Same lookup as the single-argument overload, so both give identical results for a given
        // evolution.
        if (!requirements.isEmpty()) cir.setReturnValue(requirements);
    }
}
