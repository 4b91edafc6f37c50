/*
 * Draws the fireball projectile by handing an item stack to the game's item renderer, scaled by
 * the entity's own fireball size. The lighting comes from the level at the entity's block
 * position. The m_85836_/m_85849_ pair keeps the scale local to this draw.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.others.FireballProjectileEntity;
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
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class FireballProjectileRenderer extends EntityRenderer<FireballProjectileEntity> {
    private static final ResourceLocation FIREBALL_LOCATION = new ResourceLocation("minecraft", "textures/item/fire_charge.png");

    public FireballProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(FireballProjectileEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        // The size is tripled, so a fireball size of 0.5 gives a scale of 1.5 in all three
        // positions.
        float scale = entity.getFireballSize() * 3.0F;
        poseStack.m_85841_(scale, scale, scale);

        // A new stack is built on every call, and its item comes from Items.f_42613_.
        ItemStack stack = new ItemStack(Items.f_42613_);
        ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();
        Level level = entity.m_9236_();
        BlockPos blockPos = entity.m_20183_();
        // The light value comes from the level and block position through LevelRenderer.m_109541_,
        // rather than from the packedLight argument.
        int light = LevelRenderer.m_109541_(level, blockPos);

        // This uses the GUI display context, and the trailing 0 is passed as the last argument.
        itemRenderer.m_269128_(stack, ItemDisplayContext.GUI, light, OverlayTexture.f_118083_, poseStack, buffer, level, 0);

        poseStack.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(FireballProjectileEntity entity) {
        // The vanilla fire_charge texture path is returned here, while the drawing itself goes
        // through the item renderer above.
        return FIREBALL_LOCATION;
    }
}
