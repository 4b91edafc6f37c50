package com.aldeto.mod.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/** カタツムリ種のレンダラー。 */
public class SmallLesserSnailRenderer extends GenericAldetoMonsterRenderer {

    /**
     * Replaces the f_114477_ value set by the GenericAldetoMonsterRenderer constructor.
     */
    public SmallLesserSnailRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.05F;
    }
}
