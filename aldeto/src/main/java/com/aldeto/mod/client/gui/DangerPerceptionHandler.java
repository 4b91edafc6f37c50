/*
 * Registered as a client-side Forge event subscriber for the aldeto mod id; clearTracking has an
 * empty body.
 */
package com.aldeto.mod.client.gui;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class DangerPerceptionHandler {

    public static void clearTracking() {
    }
}
