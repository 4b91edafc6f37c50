/*
 * Gives MagicBookItem stacks a custom item renderer that draws the baked model whose location
 * MagicBookItem.getIconResourceLocation picks for that stack, in place of the stack's own model.
 * getCustomRenderer builds a new MagicBookBEWR on each call. Its render method adjusts the pose
 * for the display context, renders the icon model, then restores the pose, and it falls back to
 * the parent for any other item.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.item.MagicBookItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class MagicBookItemStackRenderer implements IClientItemExtensions {

    @Override
    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return new MagicBookBEWR();
    }

    public static class MagicBookBEWR extends BlockEntityWithoutLevelRenderer {
        public MagicBookBEWR() {
            // Both constructor arguments come from the client's Minecraft instance, so this
            // renderer can only be created once the client is running.
            super(net.minecraft.client.Minecraft.m_91087_().m_167982_(),
                    net.minecraft.client.Minecraft.m_91087_().m_167973_());
        }

        @Override
        public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
                                 MultiBufferSource buffer, int packedLight, int packedOverlay) {
            if (stack.m_41720_() instanceof MagicBookItem) {
                // 获取图标纹理
                ResourceLocation icon = MagicBookItem.getIconResourceLocation(stack);

                Minecraft mc = Minecraft.m_91087_();
                ItemRenderer itemRenderer = mc.m_91291_();
                poseStack.m_85836_();
                // 按显示场景调整位置和缩放
                if (displayContext == ItemDisplayContext.GUI || displayContext == ItemDisplayContext.FIXED) {
                    poseStack.m_85837_(0, 0, 100);
                    poseStack.m_85841_(16, 16, 1);
                } else if (displayContext == ItemDisplayContext.GROUND) {
                    poseStack.m_85837_(0.5, 0.125, 0.5);
                    poseStack.m_85841_(0.5f, 0.5f, 0.5f);
                } else if (displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND || displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) {
                    poseStack.m_85837_(0.5, 0.25, 0);
                    poseStack.m_85841_(0.5f, 0.5f, 0.5f);
                } else if (displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
                    poseStack.m_85837_(0.5, 0.25, 0.5);
                    poseStack.m_85841_(0.5f, 0.5f, 0.5f);
                } else {
                    poseStack.m_85837_(0, 0, 100);
                    poseStack.m_85841_(16, 16, 1);
                }
                // The icon's own model, not the stack's: the stack's model is the one that hands
                // drawing to this renderer, so drawing with it would come straight back here.
                BakedModel bakedmodel = mc.m_91304_().getModel(icon);
                // 渲染模型
                itemRenderer.m_115143_(stack, displayContext, false, poseStack, buffer, packedLight, packedOverlay, bakedmodel);

                // 恢复姿态栈
                poseStack.m_85849_();
            } else {
                super.m_108829_(stack, displayContext, poseStack, buffer, packedLight, packedOverlay);
            }
        }
    }
}
