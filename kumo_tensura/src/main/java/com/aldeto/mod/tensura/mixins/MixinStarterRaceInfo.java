package com.aldeto.mod.tensura.mixins;

import com.aldeto.mod.client.StarterRaceInfo;
import com.aldeto.mod.tensura.evolution.slime.SlimeEvolution;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to inject Tensura starter races into StarterRaceInfo.
 * <p>
 * Inject at TAIL of static initializer to add Tensura races to the list.
 */
@Mixin(value = StarterRaceInfo.class, remap = false)
public abstract class MixinStarterRaceInfo
{
    @Shadow(remap = false)
    @Mutable
    @Final
    private static List<StarterRaceInfo> STARTER_RACES;

    /**
     * Add Tensura races to STARTER_RACES after all base races are loaded.
     * <p>
     * Inserts Slime just before the last entry.
     */
    @SuppressWarnings("unused") // Called by Mixin via @Inject
    @Inject(method = "<clinit>", remap = false, at = @At("TAIL"))
    private static void onStaticInitTail(CallbackInfo ci)
    {
        // Work on a mutable copy of STARTER_RACES
        List<StarterRaceInfo> mutableList = new ArrayList<>(STARTER_RACES);

        // Insert Slime just before the last entry (at size-1)
        int insertPosition = mutableList.size() - 1;

        // The insert index is size-1, so the base list must have at least one entry. On an empty
        // list the index is -1 and ArrayList.add throws IndexOutOfBoundsException.
        StarterRaceInfo slime = new StarterRaceInfo(
            SlimeEvolution.SLIME,
            SlimeEvolution.SLIME.getId(),
            "Slime",
            "F",
            "Easy",
            0x33CC33,  // Green color for slime
            List.of("Physical Resistance LV1", "HP Auto Recovery LV1", "Acid Resistance LV1"),  // Starting skills
            "A simple slime with basic resistance skills. Can absorb physical damage and has natural HP recovery. A common slime found in Tensura's worlds."
        );

        // Example: with 4 base races, Slime goes to index 3 and the former last race moves to
        // index 4.
        mutableList.add(insertPosition, slime);

        // Replace with mutable list
        STARTER_RACES = mutableList;
    }
}
