/*
 * Draws the earth-ball projectile as a shrunken block item instead of a model. Each render builds
 * an ItemStack of Blocks.f_50069_ and lights it from the world at the projectile's block position.
 * It then draws the stack through the client's item renderer at 0.3 scale. m_5478_ returns a stone
 * texture path, which this render method does not read.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.others.EarthBallProjectileEntity;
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

public class EarthBallProjectileRenderer extends EntityRenderer<EarthBallProjectileEntity> {

    private static final ResourceLocation STONE_LOCATION = new ResourceLocation("minecraft", "textures/block/stone.png");

    public EarthBallProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(EarthBallProjectileEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Paired with m_85849_ at the end of the method, so the 0.3 scale stays inside this call
        // and does not carry into later draws.
        poseStack.m_85836_();
        poseStack.m_85841_(0.3F, 0.3F, 0.3F);  // Render the block item at 30% size

        // A new ItemStack is created on every frame rather than kept in a field.
        ItemStack stack = new ItemStack(Blocks.f_50069_);
        ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();

        Level level = entity.m_9236_();
        BlockPos blockPos = entity.m_20183_();

        // Light is sampled from the level at the block the entity currently occupies, so it
        // changes as the projectile moves between blocks.
        int light = LevelRenderer.m_109541_(level, blockPos);

        // Drawn with the GUI display context and a seed of 0, using the light computed above and
        // the same buffer the entity renderer received.
        itemRenderer.m_269128_(stack, ItemDisplayContext.GUI, light, OverlayTexture.f_118083_, poseStack, buffer, level, 0);

        poseStack.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(EarthBallProjectileEntity entity) {
        // A vanilla block texture path; the item draw in m_7392_ gets its look from the ItemStack,
        // not from this value.
        return STONE_LOCATION;
    }
}
