/*
 * Takes over RaceGrowth's stat-growth lookups for slime and wolf evolutions. Both injections set
 * the return value at the head of the target, returning the delta from SlimeGrowth or WolfGrowth,
 * while any other evolution falls through to the original method. The per-level delta is drawn
 * from a Random seeded only by level, the evolution's name and the player's UUID, so the same
 * inputs always produce the same delta.
 */
package com.aldeto.mod.tensura.mixins;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.tensura.evolution.slime.SlimeEvolution;
import com.aldeto.mod.tensura.evolution.slime.SlimeGrowth;
import com.aldeto.mod.tensura.evolution.wolf.WolfEvolution;
import com.aldeto.mod.tensura.evolution.wolf.WolfGrowth;

import java.util.Random;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RaceGrowth.class, remap = false)
public abstract class MixinRaceGrowth {

    /**
     * Подменяет прирост статов на level-м уровне для слизи и волка.
     */
    @Inject(method = "getGrowthDelta(Lcom/aldeto/mod/core/evolution/Evolution;ILjava/lang/String;ZLjava/util/UUID;)Lcom/aldeto/mod/core/evolution/RaceGrowth$StatDelta;",
            remap = false, at = @At("HEAD"), cancellable = true)
    private static void injectGetGrowthDelta(Evolution evolution, int level, String className, boolean ogreMagicCapable, UUID playerUuid, CallbackInfoReturnable<RaceGrowth.StatDelta> cir) {
        if (evolution instanceof SlimeEvolution slimeEvolution) {
            // Level 5 gives 155 plus name().hashCode(), and the 31L literal makes the multiply
            // happen in long.
            long seed = level * 31L + slimeEvolution.name().hashCode();
            // A null UUID leaves the seed unmixed, so every such call gets the same rolls for a
            // given level and evolution.
            if (playerUuid != null) {
                seed ^= playerUuid.getMostSignificantBits();
            }
            // A fresh Random per call keeps the result independent of how often or in what order
            // deltas are requested.
            Random rand = new Random(seed);

            // Перехватываем расчёт и отдаём результат SlimeGrowth вместо дефолтной логики
            cir.setReturnValue(com.aldeto.mod.tensura.evolution.slime.SlimeGrowth.getGrowthDeltaInternal(slimeEvolution, level, rand));
        }
        if (evolution instanceof WolfEvolution wolfEvolution) {
            long seed = level * 31L + wolfEvolution.name().hashCode();
            if (playerUuid != null) {
                seed ^= playerUuid.getMostSignificantBits();
            }
            Random rand = new Random(seed);
            cir.setReturnValue(WolfGrowth.getGrowthDeltaInternal(wolfEvolution, level, rand));
        }
    }

    /**
     * Подменяет прирост статов первого уровня для слизи и волка.
     */
    @Inject(method = "getDelta1(Lcom/aldeto/mod/core/evolution/Evolution;Ljava/lang/String;Z)Lcom/aldeto/mod/core/evolution/RaceGrowth$StatDelta;",
            remap = false, at = @At("HEAD"), cancellable = true)
    private static void injectGetDelta1(Evolution evolution, String className, boolean ogreMagicCapable, CallbackInfoReturnable<RaceGrowth.StatDelta> cir) {
        // The level-one delta uses no randomness, and both injections ignore className and
        // ogreMagicCapable for these races.
        if (evolution instanceof SlimeEvolution slimeEvolution) {
            cir.setReturnValue(SlimeGrowth.getDelta1(slimeEvolution));
        }
        if (evolution instanceof WolfEvolution wolfEvolution) {
            cir.setReturnValue(WolfGrowth.getDelta1(wolfEvolution));
        }
    }
}
