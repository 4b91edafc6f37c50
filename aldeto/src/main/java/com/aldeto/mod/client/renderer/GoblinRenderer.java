/*
 * Draws goblins with the generic evolution-based monster renderer, changing only f_114477_, set to
 * 0.4f.
 */
package com.aldeto.mod.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class GoblinRenderer extends GenericAldetoMonsterRenderer {
    public GoblinRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.4f;
    }
}
