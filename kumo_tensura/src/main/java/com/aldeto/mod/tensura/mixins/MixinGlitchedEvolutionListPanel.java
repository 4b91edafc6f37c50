/*
 * Appends Slime and Wolf race groups to the glitched evolution list panel once loadEvolutions
 * finishes. It matches MixinEvolutionListPanel's list injection but has no colour hook.
 */
package com.aldeto.mod.tensura.mixins;

import com.aldeto.mod.client.gui.glitched.GlitchedEvolutionListPanel;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.tensura.evolution.slime.SlimeEvolution;
import com.aldeto.mod.tensura.evolution.wolf.WolfEvolution;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GlitchedEvolutionListPanel.class, remap = false)
public abstract class MixinGlitchedEvolutionListPanel {

    /**
     * These shadows alias the panel's map and order list, and both must be mutable for put and add
     * to work.
     */
    @Shadow(remap = false) private Map<String, List<Evolution>> evolutionsByRace;
    @Shadow(remap = false) private List<String> raceOrder;

    /**
     * Runs at TAIL, so the two races land after the original entries in raceOrder, with Slime
     * before Wolf.
     */
    @Inject(method = "loadEvolutions", remap = false, at = @At("TAIL"))
    private void injectLoadEvolutions(CallbackInfo ci) {
        // 添加史莱姆族
        evolutionsByRace.put("Slime", Arrays.asList(SlimeEvolution.values()));
        raceOrder.add("Slime");
        evolutionsByRace.put("Wolf", Arrays.asList(WolfEvolution.values()));
        raceOrder.add("Wolf");
    }
}
