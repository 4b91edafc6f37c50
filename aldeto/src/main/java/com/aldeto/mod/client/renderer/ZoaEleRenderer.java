/*
 * Renders this mob with the generic Aldeto monster renderer, setting f_114477_ to 0.15F.
 */
package com.aldeto.mod.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class ZoaEleRenderer extends GenericAldetoMonsterRenderer {

    public ZoaEleRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.15F;
    }

}
