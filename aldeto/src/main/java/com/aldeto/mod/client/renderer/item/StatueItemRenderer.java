/*
 * Draws a statue item as a miniature living entity. It reads the entity type id and entity data
 * from the stack's BlockEntityTag compound, builds a fresh entity in the client level, and has the
 * entity render dispatcher draw it scaled down. Around that draw it turns off debug drawing, hides
 * the entity's custom name, flushes the buffer before and after, and marks the draw with
 * StatueRenderContext; afterwards it restores the name and the dispatcher flags.
 */
package com.aldeto.mod.client.renderer.item;

import com.aldeto.mod.client.StatueRenderContext;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class StatueItemRenderer extends BlockEntityWithoutLevelRenderer {

    public StatueItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        CompoundTag tag = stack.m_41783_();
        // This early return and those below all happen before the pose stack is touched, so a
        // stack without usable statue data draws nothing and leaves no unbalanced pose.
        if (tag == null || !tag.m_128441_("BlockEntityTag")) return;

        CompoundTag beTag = tag.m_128469_("BlockEntityTag");
        String entityTypeStr = beTag.m_128461_("EntityType");
        if (entityTypeStr.isEmpty()) return;

        // An id that does not resolve to a registered type gives an empty result, and rendering
        // stops.
        EntityType<?> entityType = EntityType.m_20632_(entityTypeStr).orElse(null);
        if (entityType == null) return;

        CompoundTag entityData = beTag.m_128469_("EntityData");

        // Create entity instance for rendering
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;

        Entity entity = entityType.m_20615_(level);

        // Only living entities are drawn; a type that builds a non-living entity, or none at all,
        // is skipped.
        if (!(entity instanceof LivingEntity living)) return;

        living.m_20258_(entityData);

        // Scale entity down to statue size
        poseStack.m_85836_();
        
        // 居中渲染
        poseStack.m_85837_(0.5, 0.0, 0.5); // 将原点移到物品中心
        
        // 根据显示模式调整位置
        if (displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND || 
            displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            // 第三人称视角
            poseStack.m_85837_(0.0, 0.5, 0.0); // 稍微上移
        } else if (displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND || 
                   displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) {
            // 第一人称视角
            poseStack.m_85837_(0.0, 0.4, 0.0);
        }
        
        // The scale is applied after the translations, so the offsets are in unscaled item units.
        // For example, a third-person stack puts the origin at (0.5, 0.5, 0.5), and a
        // one-block-tall entity then renders 0.2 units tall. Contexts other than the four hand
        // views keep the origin at (0.5, 0, 0.5).
        poseStack.m_85841_(0.2F, 0.2F, 0.2F);

        // Disable debug rendering
        EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();

        // Save debug rendering settings
        boolean renderHitBoxes = dispatcher.m_114377_();
        dispatcher.m_114468_(false);
        dispatcher.m_114473_(false);

        // Save custom name state
        Component customName = living.m_7770_();
        boolean customNameVisible = living.m_20151_();

        // Remove custom name temporarily to avoid rendering it in item form
        living.m_6593_(null);
        living.m_20340_(false);

        // Flush buffer before rendering entity to avoid conflicts
        if (bufferSource instanceof MultiBufferSource.BufferSource) {
            ((MultiBufferSource.BufferSource) bufferSource).m_109911_();
        }

        // Mark statue rendering as in progress
        StatueRenderContext.push();
        // The finally block pops the context even if the dispatcher throws, so the statue mark
        // never carries over into later renders.
        try {
            // Render entity at origin
            dispatcher.m_114384_(living, 0.0, 0.0, 0.0, 0.0F, 0.0F, poseStack, bufferSource, packedLight);

            // Flush buffer after rendering entity
            if (bufferSource instanceof MultiBufferSource.BufferSource) {
                ((MultiBufferSource.BufferSource) bufferSource).m_109911_();
            }
        } finally {
            // Always clear render flag
            StatueRenderContext.pop();
        }

        // Restore settings
        living.m_6593_(customName);
        living.m_20340_(customNameVisible);
        dispatcher.m_114468_(true);
        dispatcher.m_114473_(renderHitBoxes);

        poseStack.m_85849_();
    }
}
