/*
 * Draws a statue block entity by rebuilding a living entity from its stored type id and NBT on
 * every frame and passing it to the entity render dispatcher. The entity is centred on the block
 * and turned by the block's FACING value. Around that draw the renderer clears the entity's custom
 * name and switches two dispatcher flags off. It also flushes the batched buffers before and after
 * the draw and marks the call with StatueRenderContext push and pop. The name and the flags are
 * put back afterwards.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.client.StatueRenderContext;
import com.aldeto.mod.core.block.StoneStatueBlock;
import com.aldeto.mod.core.block.StoneStatueBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * 石像方块实体渲染器
 * 渲染实体的旋转喵~
 */
public class StoneStatueBlockEntityRenderer implements BlockEntityRenderer<StoneStatueBlockEntity> {

    public StoneStatueBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(StoneStatueBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        String entityTypeStr = blockEntity.getEntityType();
        // A missing or empty type draws nothing, as do an unknown type id, missing entity data or
        // no level below.
        if (entityTypeStr == null || entityTypeStr.isEmpty()) {
            return;
        }

        // 解析实体类型
        EntityType<?> entityType = EntityType.m_20632_(entityTypeStr).orElse(null);
        if (entityType == null) {
            return;
        }

        CompoundTag entityData = blockEntity.getEntityData();
        if (entityData == null) {
            return;
        }

        // 创建实体实例用于渲染
        Level level = blockEntity.m_58904_();
        if (level == null) {
            return;
        }

        // A fresh entity is built on each frame; if the instance is not a LivingEntity, or none is
        // made, the method draws nothing.
        Entity entity = entityType.m_20615_(level);
        if (entity instanceof LivingEntity livingEntity) {
            // 应用保存的实体数据
            livingEntity.m_20258_(entityData);
            // 设置固定的面向（忽略实体原本的旋转）
            livingEntity.m_146922_(0);
            // Each rotation is written through its setter and its paired field, so any value
            // interpolated between the two is 0.
            livingEntity.f_19859_ = 0;
            livingEntity.m_146926_(0);
            livingEntity.f_19860_ = 0;

            // 渲染实体
            poseStack.m_85836_();

            // 居中
            poseStack.m_85837_(0.5, 0, 0.5);

            // 根据方块朝向旋转（Y轴）
            Direction facing = blockEntity.m_58900_().m_61143_(StoneStatueBlock.FACING);
            float yRot = facing.m_122435_();
            // Rotates about Y by the negated angle read from the block state's FACING value.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-yRot));

            // 获取实体渲染器并渲染
            EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();

            // 临时禁用阴影和碰撞箱
            boolean oldRenderHitBoxes = dispatcher.m_114377_();
            dispatcher.m_114468_(false);
            dispatcher.m_114473_(false);

            // 禁用自定义名字的渲染
            Component customName = livingEntity.m_7770_();
            // Name and its visibility are saved before being cleared so they can be put back on
            // the entity after the draw.
            boolean customNameVisible = livingEntity.m_20151_();
            livingEntity.m_6593_(null);
            livingEntity.m_20340_(false);

            // 在渲染实体之前，先刷新批量缓冲区内容
            // 防止之前渲染内容的 RenderType 被覆盖错误
            if (bufferSource instanceof MultiBufferSource.BufferSource impl) {
                // Flushing here ends batches already queued, so the entity's draw starts from
                // empty buffers.
                impl.m_109911_();
            }

            // 设置渲染上下文：标记正在渲染石像中的实体
            StatueRenderContext.push();

            // The finally block pops StatueRenderContext even if the dispatcher throws, keeping
            // push and pop paired.
            try {
                // 渲染实体
                dispatcher.m_114384_(livingEntity, 0, 0, 0, 0,
                        0, poseStack, bufferSource, packedLight);

                // 渲染完成后再次刷新批量缓冲区，确保石像内的实体与 BER 的 RenderType 不会混淆
                if (bufferSource instanceof MultiBufferSource.BufferSource impl2) {
                    impl2.m_109911_();
                }
            } finally {
                // 结束石像渲染上下文
                StatueRenderContext.pop();
            }

            // 恢复实体状态
            livingEntity.m_6593_(customName);
            livingEntity.m_20340_(customNameVisible);

            // 恢复阴影和碰撞箱渲染状态
            dispatcher.m_114468_(true);
            dispatcher.m_114473_(oldRenderHitBoxes);

            poseStack.m_85849_();
        }
    }

    @Override
    public boolean m_5932_(StoneStatueBlockEntity blockEntity) {
        // Returns true for every statue, with no check of its state.
        return true;
    }
}
