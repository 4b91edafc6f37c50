/*
 * Draws this monster through the generic evolution-based renderer, overriding only f_114477_ with
 * 0.3f.
 */
package com.aldeto.mod.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class ElroeKoliftRenderer extends GenericAldetoMonsterRenderer {

    public ElroeKoliftRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.3f;
    }
}
