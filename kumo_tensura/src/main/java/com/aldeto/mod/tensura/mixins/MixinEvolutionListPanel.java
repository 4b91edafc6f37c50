/*
 * Adds Slime and Wolf groups to the evolution list panel and gives each a fixed colour. After
 * loadEvolutions fills the map and order list, the injection appends both races. getRaceColor is
 * answered early for those two names.
 */
package com.aldeto.mod.tensura.mixins;

import com.aldeto.mod.client.gui.systemaccess.EvolutionListPanel;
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
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EvolutionListPanel.class, remap = false)
public abstract class MixinEvolutionListPanel {

    /**
     * These shadowed fields alias the panel's own map and list, so writes here change the panel's
     * state directly.
     */
    @Shadow(remap = false) private Map<String, List<Evolution>> evolutionsByRace;
    @Shadow(remap = false) private List<String> raceOrder;

    /**
     * Runs at TAIL, so these races come after whatever the original method put in raceOrder. put
     * replaces any earlier entry under the same key.
     */
    @Inject(method = "loadEvolutions", remap = false, at = @At("TAIL"))
    private void injectLoadEvolutions(CallbackInfo ci) {
        // 添加史莱姆族
        evolutionsByRace.put("Slime", Arrays.asList(SlimeEvolution.values()));
        raceOrder.add("Slime");
        evolutionsByRace.put("Wolf", Arrays.asList(WolfEvolution.values()));
        raceOrder.add("Wolf");
    }

    // 史莱姆族与狼族的颜色
    @Inject(method = "getRaceColor", remap = false, at = @At("HEAD"), cancellable = true)
    private void injectGetRaceColor(String race, CallbackInfoReturnable<Integer> cir) {
        // Colours are 32-bit ints whose high byte is 0xFF. Any other race name falls through to
        // the original method.
        if ("Slime".equals(race)) { cir.setReturnValue(0xFF66CC66); }
        if ("Wolf".equals(race)) { cir.setReturnValue(0xFF888888); }
    }
}
