package com.aldeto.mod.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/** タラテクト種のレンダラー。 */
public class SmallTaratectRenderer extends GenericAldetoMonsterRenderer {

    /**
     * Replaces the f_114477_ value set by the GenericAldetoMonsterRenderer constructor.
     */
    public SmallTaratectRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.15F;
    }
}
