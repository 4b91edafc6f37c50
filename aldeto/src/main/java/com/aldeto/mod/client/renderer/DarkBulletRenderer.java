/*
 * Draws the dark bullet entity as a pulsing black wool block item instead of using a texture of
 * its own. Each frame the pose is pushed and scaled by a sine of the entity's tick count. The
 * block is then drawn in the GUI display context with light sampled at the entity's block, and the
 * pose is popped.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.others.DarkBulletEntity;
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

public class DarkBulletRenderer extends EntityRenderer<DarkBulletEntity> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("minecraft", "textures/block/black_wool.png");

    public DarkBulletRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void m_7392_(DarkBulletEntity entity, float entityYaw,
                        float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        // Pushed here and popped at the end so the scale does not carry over into later draws.
        poseStack.m_85836_();

        // 脉动效果：基于存活时间做简单缩放动画
        float scale = 0.5f + 0.05f * (float) Math.sin(entity.f_19797_ * 0.2f);
        // The scale swings between 0.45 and 0.55, since the sine lies in -1 to 1, times 0.05,
        // around 0.5. At 0.2 radians per tick, one full pulse takes about 31.4 ticks.
        poseStack.m_85841_(scale, scale, scale);

        // 使用 ItemRenderer 以 GUI 方式渲染黑色羊毛方块
        ItemStack itemStack = new ItemStack(Blocks.f_50109_);
        ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();
        Level level = entity.m_9236_();
        BlockPos pos = entity.m_20183_();
        // Light is read from the level at the entity's block position; the packedLight argument is
        // not used.
        int light = LevelRenderer.m_109541_(level, pos);
        itemRenderer.m_269128_(itemStack, ItemDisplayContext.GUI,
                light, OverlayTexture.f_118083_, poseStack, bufferSource, level, 0);

        poseStack.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(DarkBulletEntity entity) {
        // Returned to satisfy the renderer; the drawing itself goes through the item renderer.
        return TEXTURE;
    }
}
