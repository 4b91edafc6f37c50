/*
 * Draws a pebble projectile as a scaled cobblestone item rather than with a custom model. The
 * render method reads an optional size from the entity's persistent data and scales the pose. It
 * then hands a fresh cobblestone ItemStack to the item renderer, with light taken from the block
 * at the entity's position. m_5478_ reports the vanilla cobblestone texture.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.others.PebbleProjectileEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public class PebbleProjectileRenderer extends EntityRenderer<PebbleProjectileEntity> {
    private static final ResourceLocation COBBLESTONE_LOCATION = new ResourceLocation("minecraft", "textures/block/cobblestone.png");

    public PebbleProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(PebbleProjectileEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();

        // 缩放近似圆球的大小
        float scale = 0.3F;
        // Without a PebbleSize entry the default 0.3F is used. The value is doubled on every axis,
        // so the default draws at 0.6 and a stored 0.5 draws at 1.0.
        if (entity.getPersistentData().m_128441_("PebbleSize")) {
            scale = entity.getPersistentData().m_128457_("PebbleSize");
        }
        poseStack.m_85841_(scale * 2, scale * 2, scale * 2);

        // 渲染圆石方块（近似球体）
        ItemStack cobblestone = new ItemStack(Blocks.f_50652_);
        ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();
        Level level = entity.m_9236_();
        BlockPos blockPos = entity.m_20183_();
        int lightLevel = LevelRenderer.m_109541_(level, blockPos);
        // Uses the light level computed from the entity's block position above, not the
        // packedLight passed into this method.
        itemRenderer.m_269128_(
                cobblestone,
                ItemDisplayContext.GUI,
                lightLevel,
                OverlayTexture.f_118083_,
                poseStack,
                buffer,
                level,
                0
        );

        poseStack.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(PebbleProjectileEntity entity) {
        return COBBLESTONE_LOCATION;
    }
}
