/*
 * Extends AldetoCommand.getAllEvolutionIds so that its result also lists every slime and wolf
 * evolution id.
 */
package com.aldeto.mod.tensura.mixins;

import com.aldeto.mod.command.AldetoCommand;
import com.aldeto.mod.tensura.evolution.slime.SlimeEvolution;
import com.aldeto.mod.tensura.evolution.wolf.WolfEvolution;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AldetoCommand.class, remap = false)
public abstract class MixinAldetoCommand {

    /**
     * Runs at RETURN and appends to the returned list in place, so that list must be mutable or
     * add throws. Each id is wrapped in double quotes; for example, direwolf becomes "direwolf".
     */
    @Inject(method = "getAllEvolutionIds", remap = false, at = @At("RETURN"))
    private static void injectGetAllEvolutionIds(CallbackInfoReturnable<List<String>> cir) {
        for (SlimeEvolution se : SlimeEvolution.values()) {
            cir.getReturnValue().add("\"" + se.getId() + "\"");
        }
        for (WolfEvolution we : WolfEvolution.values()) {
            cir.getReturnValue().add("\"" + we.getId() + "\"");
        }
    }
}
