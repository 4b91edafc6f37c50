// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.RenderLayer: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.Entity;

public abstract class RenderLayer<T extends Entity, M extends EntityModel<T>> {
    /**
     * Protected here, unlike Minecraft, where it is private and subclasses reach the model through
     * a getter.
     */
    protected final RenderLayerParent<T, M> parent;

    public RenderLayer(RenderLayerParent<T, M> renderer) {
        this.parent = renderer;
    }

    public abstract void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing,
                                 float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch);
}
