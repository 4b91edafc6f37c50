/*
 * Extends BboxCommand.getAllEvolutionIds so its returned list also names every slime and wolf
 * evolution.
 */
package com.aldeto.mod.tensura.mixins;

import com.aldeto.mod.command.BboxCommand;
import com.aldeto.mod.tensura.evolution.slime.SlimeEvolution;
import com.aldeto.mod.tensura.evolution.wolf.WolfEvolution;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BboxCommand.class, remap = false)
public abstract class MixinBboxCommand {

    /**
     * Appends at RETURN directly into the list the original method built, which therefore has to
     * accept add. Ids go in quoted, slime forms first and then wolf forms, each in enum order.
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
