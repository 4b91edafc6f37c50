/*
 * Uses the generic monster renderer for model, scale and head tracking, and only sets f_114477_ to
 * 0.2f.
 */
package com.aldeto.mod.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class ElroeGunesevenRenderer extends GenericAldetoMonsterRenderer {

    public ElroeGunesevenRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.2f;
    }
}
