/*
 * Draws the item held in the forging anvil's first inventory slot as a small item lying on the
 * anvil's top face, once per block-entity render; nothing is drawn while that slot is empty.
 */
package com.aldeto.mod.client.renderer.block;

import com.aldeto.mod.core.block.ForgingAnvilBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ForgingAnvilBER implements BlockEntityRenderer<ForgingAnvilBlockEntity> {
    public ForgingAnvilBER(BlockEntityRendererProvider.Context context) {
        // 不需要context，保持接口兼容
    }

    @Override
    public void m_6922_(ForgingAnvilBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        ItemStack stack = blockEntity.getInventory().getStackInSlot(0);
        if (!stack.m_41619_()) {
            // The pose changes apply only to this item and are undone by the closing pose call, so
            // later renderers get the pose stack back unchanged.
            poseStack.m_85836_();
            // Block-local coordinates: 0.5 centres the item on x and z, and 1.01 puts it just
            // above the top face at y=1.
            poseStack.m_85837_(0.5, 1.01, 0.5); // Position on top
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90));
            poseStack.m_85841_(0.5F, 0.5F, 0.5F); // Scale smaller

            Minecraft.m_91087_().m_91291_().m_269128_(stack, ItemDisplayContext.FIXED, packedLight, packedOverlay, poseStack, buffer, blockEntity.m_58904_(), 0);

            poseStack.m_85849_();
        }
    }
}
