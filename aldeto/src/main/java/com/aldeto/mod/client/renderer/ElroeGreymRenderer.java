/*
 * Draws this monster through the generic evolution-based renderer, overriding only f_114477_ with
 * 0.1f.
 */
package com.aldeto.mod.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class ElroeGreymRenderer extends GenericAldetoMonsterRenderer {

    public ElroeGreymRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.1f;
    }
}
