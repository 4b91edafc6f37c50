/*
 * Registers one ModRegion with TerraBlender, at weight 5, whenever registerRegions is called.
 */
package com.aldeto.mod.core.worldgen;

import terrablender.api.Regions;

public class TerraBlenderSetup {
    public static void registerRegions() {
        Regions.register(new ModRegion(5));
    }
}
