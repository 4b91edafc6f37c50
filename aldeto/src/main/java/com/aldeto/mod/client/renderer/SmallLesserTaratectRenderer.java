package com.aldeto.mod.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/** タラテクト種のレンダラー。 */
public class SmallLesserTaratectRenderer extends GenericAldetoMonsterRenderer {

    /**
     * Replaces the f_114477_ value set by the GenericAldetoMonsterRenderer constructor.
     */
    public SmallLesserTaratectRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.10F;
    }
}
