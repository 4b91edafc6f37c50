/*
 * Routes EvolutionRegistry lookups for slime and wolf evolutions to their own race classes. Each
 * injection runs at HEAD and can cancel: a matching race sets the return value and the original
 * method is skipped. Otherwise the registry's own logic runs unchanged. The four hooks cover id
 * lookup, stat blocks, base skills and evolution bonus skills.
 */
package com.aldeto.mod.tensura.mixins;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.EvolutionRegistry;
import com.aldeto.mod.core.evolution.RaceSkillInstances;
import com.aldeto.mod.core.evolution.RaceStats;
import com.aldeto.mod.tensura.evolution.slime.SlimeEvolution;
import com.aldeto.mod.tensura.evolution.slime.SlimeSkillInstances;
import com.aldeto.mod.tensura.evolution.slime.SlimeStats;
import com.aldeto.mod.tensura.evolution.wolf.WolfEvolution;
import com.aldeto.mod.tensura.evolution.wolf.WolfSkillInstances;
import com.aldeto.mod.tensura.evolution.wolf.WolfStats;

import java.util.List;

import net.minecraft.util.RandomSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EvolutionRegistry.class)
public class MixinEvolutionRegistry {

    /**
     * Slime is tried first, so an id that both enums accept resolves to the slime form. If neither
     * matches, the original fromId handles it.
     */
    @Inject(method = "fromId", at = @At("HEAD"), cancellable = true, remap = false)
    private static void onFromId(String id, CallbackInfoReturnable<Evolution> ci) {
        SlimeEvolution result = SlimeEvolution.fromId(id);
        if (result != null) {
            ci.setReturnValue(result);
            return;
        }
        // WolfEvolution.fromId returns null for a null or unknown id, which leaves ci unset.
        WolfEvolution wolfResult = WolfEvolution.fromId(id);
        if (wolfResult != null) {
            ci.setReturnValue(wolfResult);
        }
    }

    /**
     * Slime stats get the RandomSource, but wolf stats take only the form, so rand, className and
     * ogreMagicCapable don't affect wolves.
     */
    @Inject(method = "getStatsForEvolution", at = @At("HEAD"), cancellable = true, remap = false)
    private static void onGetStatsForEvolution(Evolution evolution, RandomSource rand, String className, boolean ogreMagicCapable, CallbackInfoReturnable<RaceStats> ci) {
        if (evolution instanceof SlimeEvolution slimeEvolution) {
            ci.setReturnValue(SlimeStats.getStatsForEvolution(slimeEvolution, rand));
            return;
        }
        if (evolution instanceof WolfEvolution wolfEvolution) {
            ci.setReturnValue(WolfStats.getStatsForEvolution(wolfEvolution));
        }
    }

    /**
     * For wolves the returned list is immutable, so callers of getBaseSkills must not change it.
     */
    @Inject(method = "getBaseSkills", at = @At("HEAD"), cancellable = true, remap = false)
    private static void onGetBaseSkills(Evolution evolution, CallbackInfoReturnable<List<RaceSkillInstances.SkillEntry>> ci) {
        if (evolution instanceof SlimeEvolution slimeEvolution) {
            ci.setReturnValue(SlimeSkillInstances.getBaseSkills(slimeEvolution));
            return;
        }
        if (evolution instanceof WolfEvolution wolfEvolution) {
            ci.setReturnValue(WolfSkillInstances.getBaseSkills(wolfEvolution));
        }
    }

    /**
     * For wolves this is always an immutable empty list.
     */
    @Inject(method = "getEvolutionBonuses", at = @At("HEAD"), cancellable = true, remap = false)
    private static void onGetEvolutionBonuses(Evolution evolution, CallbackInfoReturnable<List<RaceSkillInstances.SkillEntry>> ci) {
        if (evolution instanceof SlimeEvolution slimeEvolution) {
            ci.setReturnValue(SlimeSkillInstances.getEvolutionBonusSkills(slimeEvolution));
            return;
        }
        if (evolution instanceof WolfEvolution wolfEvolution) {
            ci.setReturnValue(WolfSkillInstances.getEvolutionBonusSkills(wolfEvolution));
        }
    }
}
