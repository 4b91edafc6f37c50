/*
 * After EvolutionRenderRegistry.registerAllScales runs, adds inventory and preview scale factors
 * for slime and wolf forms, keyed by evolution id.
 */
package com.aldeto.mod.tensura.mixins;

import com.aldeto.mod.data.EvolutionRenderRegistry;
import com.aldeto.mod.tensura.evolution.slime.SlimeEvolution;
import com.aldeto.mod.tensura.evolution.wolf.WolfEvolution;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EvolutionRenderRegistry.class, remap = false)
public abstract class MixinEvolutionRenderRegistry {

    /**
     * These static shadows point to the registry's own maps, so puts here show up in its lookups.
     */
    @Shadow(remap = false) private static Map<String, Float> INVENTORY_SCALES;
    @Shadow(remap = false) private static Map<String, Float> PREVIEW_SCALES;

    @Inject(method = "registerAllScales", remap = false, at = @At("TAIL"))
    private static void injectRegisterAllScales(CallbackInfo ci) {
        // 1. 注册史莱姆族子体型
        for (SlimeEvolution ev : SlimeEvolution.values()) {
            // A switch expression over the enum must cover every constant, so a new SlimeEvolution
            // constant fails to compile until it gets a case here. Larger forms get smaller
            // factors; for example, LORD_SLIME uses 0.35f.
            float scale = switch (ev) {
                case SLIME         -> 1.0f;
                case MASSIVE_SLIME -> 0.7f;
                case DEVIL_SLIME   -> 0.5f;
                case LORD_SLIME    -> 0.35f;
            };
            // Inventory and preview use the same value, and put overwrites any scale already
            // registered for that id.
            INVENTORY_SCALES.put(ev.getId(), scale);
            PREVIEW_SCALES.put(ev.getId(), scale);
        }

        // 2. 注册狼族（当前仅Direwolf，规模为1.0）
        for (WolfEvolution we : WolfEvolution.values()) {
            float scale = 1.0f;                         // 默认使用基础大小

            INVENTORY_SCALES.put(we.getId(), scale);
            PREVIEW_SCALES.put(we.getId(), scale);
        }
    }
}
