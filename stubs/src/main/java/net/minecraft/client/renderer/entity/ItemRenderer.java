// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ItemRenderer: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    public void m_269128_(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay,
                          PoseStack poseStack, MultiBufferSource buffer, Level level, int seed) { }

    public void m_115143_(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack poseStack,
                          MultiBufferSource buffer, int packedLight, int packedOverlay, BakedModel model) { }

    /**
     * Gives null, unlike Minecraft, which always returns a baked model; the render methods here
     * draw nothing.
     */
    public BakedModel m_174264_(ItemStack stack, Level level, net.minecraft.world.entity.LivingEntity entity, int seed) { return null; }
}
