/*
 * Draws the missile as a block item stack passed to the item renderer. The stack is scaled by a
 * factor that pulses around 0.4, and it is lit by a light value sampled from the level at the
 * entity's block position. The render override applies the scale to poseStack before drawing, and
 * builds a fresh ItemStack on every call.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.others.BlackMagicMissileEntity;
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

public class BlackMagicMissileRenderer extends EntityRenderer<BlackMagicMissileEntity> {
    /**
     * The texture override returns this fixed location for every missile.
     */
    private static final ResourceLocation TEXTURE = new ResourceLocation("minecraft", "textures/block/black_wool.png");

    public BlackMagicMissileRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void m_7392_(BlackMagicMissileEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();

        // partialTick is not mixed into this value, so the pulse changes only when the entity's
        // value changes.
        float time = entity.f_19797_;
        // Gives 0.4 + 0.05·sin(0.3·time), so the scale stays between 0.35 and 0.45 and repeats
        // every 2π/0.3 ≈ 20.9 units of time; for example, time 5 gives sin(1.5) ≈ 0.997, a scale
        // of about 0.45.
        float scale = 0.4f + 0.05f * (float) Math.sin(time * 0.3f);
        poseStack.m_85841_(scale, scale, scale);

        // The stack is rebuilt on each frame and holds no per-entity state.
        ItemStack stack = new ItemStack(Blocks.f_50109_);
        ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();
        Level level = entity.m_9236_();
        BlockPos blockPos = entity.m_20183_();

        // Usa a luz do mundo na posição do projétil
        int light = LevelRenderer.m_109541_(level, blockPos);
        // Drawn in the GUI display context, with the light computed above and the constant overlay
        // value.
        itemRenderer.m_269128_(stack, ItemDisplayContext.GUI, light, OverlayTexture.f_118083_, poseStack, buffer,
                level, 0);

        poseStack.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(BlackMagicMissileEntity e) {
        return TEXTURE;
    }
}
