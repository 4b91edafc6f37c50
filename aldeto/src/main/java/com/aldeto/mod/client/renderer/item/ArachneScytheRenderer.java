/*
 * Draws the Arachne scythe item with GeckoLib. Before each render call, the stack being drawn is
 * handed to the same ArachneScytheModel the renderer was built with.
 */
package com.aldeto.mod.client.renderer.item;

import com.aldeto.mod.core.item.ArachneScytheItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * 阿剌克涅镰刀 GeckoLib 渲染器
 */
public class ArachneScytheRenderer extends GeoItemRenderer<ArachneScytheItem> {

    /**
     * This is the same instance given to the superclass, kept under its own type so setRenderStack
     * can be called on it.
     */
    private final ArachneScytheModel scytheModel;

    public ArachneScytheRenderer() {
        this(new ArachneScytheModel());
    }

    /**
     * The model is created in the public constructor and passed in here, so one object can go to
     * super and also be stored in the field.
     */
    private ArachneScytheRenderer(ArachneScytheModel model) {
        super(model);
        this.scytheModel = model;
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // The model picks the empowered geo and texture from the stack, so it is set before each render.
        this.scytheModel.setRenderStack(stack);
        super.m_108829_(stack, displayContext, poseStack, bufferSource, packedLight, packedOverlay);
    }
}
