/*
 * Draws a hook's thread as a flat white band from the owning player's hand to the anchor. The
 * anchor is a hooked entity when there is one, otherwise the hook itself. The culling check and
 * the render both resolve the owner through the same three-step lookup and take the hooked entity
 * into account when there is one. The render interpolates owner, target and hook by partialTicks
 * and expresses both ends relative to the hook. It then passes them to the quad builder, which
 * widens the segment sideways into four strip vertices.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.others.ThreadHookEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * 丝线钩环渲染器
 * 渲染从玩家手到钩挂点的丝线
 */
public class ThreadHookRenderer extends EntityRenderer<ThreadHookEntity> {

    // 不需要纹理贴图，使用纯色线条
    public ThreadHookRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * The hook's box grown by 2.0 on each side is joined with the owner's and the hooked entity's
     * boxes, so the thread stays drawn while either end is in view even when the hook is not.
     */
    @Override
    public boolean m_5523_(ThreadHookEntity entity, Frustum frustum, double x, double y, double z) {
        // 扩展边界框，确保丝线不会被过早剔除
        AABB bounds = entity.m_20191_().m_82400_(2.0);
        
        // 尝试获取拥有者并扩展边界框
        Player owner = getOwner(entity);
        if (owner != null) {
            bounds = bounds.m_82367_(owner.m_20191_());
        }
        
        // 如果钩挂到实体，也扩展边界框
        Entity target = entity.getHookedEntity();
        if (target != null) {
            bounds = bounds.m_82367_(target.m_20191_());
        }
        
        return frustum.m_113029_(bounds);
    }
    
    /**
     * 获取玩家拥有者
     */
    private Player getOwner(ThreadHookEntity entity) {
        // 通过 getOwnerFromData() 获取拥有者（服务端同步）
        Entity ownerEntity = entity.getOwnerFromData();
        // Tries the synced owner entity, then the shooter, then a player looked up by the hook's
        // owner UUID; the first Player found is returned.
        if (ownerEntity instanceof Player) {
            return (Player) ownerEntity;
        }
        // 尝试从 shooter 获取
        if (entity.m_19749_() instanceof Player shooter) {
            return shooter;
        }
        // 尝试从 hookOwner UUID 获取（客户端同步）
        if (entity.getHookOwner() != null) {
            // The level lookup result is returned as is, so the caller's null check also covers a
            // player not found in this level.
            return entity.m_9236_().m_46003_(entity.getHookOwner());
        }
        return null;
    }

    @Override
    public void m_7392_(ThreadHookEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {

        // The base renderer always runs; without an owner nothing more is drawn.
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);

        // 获取拥有者玩家
        Player owner = getOwner(entity);
        if (owner == null) {
            return;
        }

        // 计算丝线起点（手部位置）
        // 根据玩家的主手确定起始位置偏移
        int side = owner.m_5737_() == HumanoidArm.RIGHT ? 1 : -1;
        // 在右侧0.35米，略微往下，前方0.8米处（手部位置）
        double armHeightOffset = -0.45; // 手臂高度偏移（比头部低）
        double handSideOffset = side * 0.35; // 手部侧向偏移
        double handForwardOffset = 0.8; // 手部前方偏移
        // 手部起始位置（相对于眼睛位置）

        // 计算玩家身体朝向
        float bodyYaw = Mth.m_14179_(partialTicks, owner.f_20884_, owner.f_20883_);
        // Body yaw is interpolated between its old and current values, then 0.017453292 turns
        // degrees into radians.
        double yawRad = bodyYaw * 0.017453292F;

        // 计算手部在世界坐标系中的位置
        // 身体朝向的左右方向（垂直于朝向）
        double sideX = Mth.m_14031_((float) yawRad);
        double sideZ = Mth.m_14089_((float) yawRad);

        // 计算手部位置（考虑蹲下等姿态）
        double crouchOffset = owner.m_6047_() ? -0.1875d : 0.0d;

        // 插值玩家位置
        double ownerX = Mth.m_14139_(partialTicks, owner.f_19854_, owner.m_20185_()) - sideZ * handSideOffset - sideX * handForwardOffset;
        // Y is interpolated by hand as old + (new - old) * partialTicks; for an unmoved player at
        // y 64 whose m_20192_ is 1.5, it gives 64 + 1.5 - 0.45 = 65.05.
        double ownerY = owner.f_19855_ + owner.m_20192_() + crouchOffset +
                (owner.m_20186_() - owner.f_19855_) * partialTicks + armHeightOffset;
        double ownerZ = Mth.m_14139_(partialTicks, owner.f_19856_, owner.m_20189_()) - sideX * handSideOffset + sideZ * handForwardOffset;

        // 获取钩挂点位置（插值）
        double targetX, targetY, targetZ;
        Entity hookedEntity = entity.getHookedEntity();
        // A hooked entity puts the end at its interpolated position raised by its m_20192_ value;
        // otherwise the end is the hook's own interpolated position.
        if (hookedEntity != null) {
            // 如果钩挂到实体，获取实体的插值位置（丝线连接到眼睛高度）
            targetX = Mth.m_14139_(partialTicks, hookedEntity.f_19854_, hookedEntity.m_20185_());
            targetY = Mth.m_14139_(partialTicks, hookedEntity.f_19855_, hookedEntity.m_20186_()) + (double) hookedEntity.m_20192_();
            targetZ = Mth.m_14139_(partialTicks, hookedEntity.f_19856_, hookedEntity.m_20189_());
        } else {
            // 如果钩挂到方块，使用钩环的插值位置
            targetX = Mth.m_14139_(partialTicks, entity.f_19854_, entity.m_20185_());
            targetY = Mth.m_14139_(partialTicks, entity.f_19855_, entity.m_20186_());
            targetZ = Mth.m_14139_(partialTicks, entity.f_19856_, entity.m_20189_());
        }

        // 统一使用插值过的实体渲染位置作为相对起点计算向量，避免快速移动时丝线断裂
        double renderEntityX = Mth.m_14139_(partialTicks, entity.f_19854_, entity.m_20185_());
        double renderEntityY = Mth.m_14139_(partialTicks, entity.f_19855_, entity.m_20186_());
        double renderEntityZ = Mth.m_14139_(partialTicks, entity.f_19856_, entity.m_20189_());

        Vec3 start = new Vec3(
                ownerX - renderEntityX, // 手部位置
                ownerY - renderEntityY,
                ownerZ - renderEntityZ
        );

        Vec3 end = new Vec3(
                targetX - renderEntityX, // 钩挂点位置（相对于钩环）
                targetY - renderEntityY,
                targetZ - renderEntityZ
        );

        // 获取丝线使用的渲染类型
        RenderType renderType = RenderType.m_110475_();
        VertexConsumer vertexConsumer = buffer.m_6299_(renderType);

        poseStack.m_85836_();
        // 渲染丝线
        renderThreadLine(poseStack, vertexConsumer, start, end, 0xF000F0);
        poseStack.m_85849_();
    }

    /**
     * 渲染丝线
     */
    private void renderThreadLine(PoseStack poseStack, VertexConsumer buffer,
                                  Vec3 start, Vec3 end, int lightOverride) {
        // 计算方向和长度
        double dx = end.f_82479_ - start.f_82479_;
        double dy = end.f_82480_ - start.f_82480_;
        double dz = end.f_82481_ - start.f_82481_;
        // Normalizing first means the cross product below has a size set only by the angle between
        // the thread and the up axis.
        Vec3 direction = new Vec3(dx, dy, dz).m_82541_();

        // 计算垂直于方向的向量用于生成丝线的宽度
        Vec3 perpendicular = direction.m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(0.025D);
        // Scaling to 0.025 gives a half-width, so the band is 0.05 wide; a vertical thread such as
        // direction (0,1,0) makes the cross with up zero, so the X axis is crossed instead.
        if (perpendicular.m_82556_() == 0) {
            perpendicular = direction.m_82537_(new Vec3(1, 0, 0)).m_82541_().m_82490_(0.025D);
        }

        float perpX = (float) perpendicular.f_82479_;
        float perpY = (float) perpendicular.f_82480_;
        float perpZ = (float) perpendicular.f_82481_;

        // 起点两侧
        float startX1 = (float) start.f_82479_ + perpX;
        float startY1 = (float) start.f_82480_ + perpY;
        float startZ1 = (float) start.f_82481_ + perpZ;

        float startX2 = (float) start.f_82479_ - perpX;
        float startY2 = (float) start.f_82480_ - perpY;
        float startZ2 = (float) start.f_82481_ - perpZ;

        // 终点两侧
        // Each end corner is on the same side as the start corner of the same number, so the
        // strip's corners zigzag and its two triangles fill the band.
        float endX1 = (float) end.f_82479_ + perpX;
        float endY1 = (float) end.f_82480_ + perpY;
        float endZ1 = (float) end.f_82481_ + perpZ;

        float endX2 = (float) end.f_82479_ - perpX;
        float endY2 = (float) end.f_82480_ - perpY;
        float endZ2 = (float) end.f_82481_ - perpZ;

        // All four corners use the current pose matrix and are each written white at alpha 240
        // with the same light.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // 渲染四边形
        buffer.m_252986_(matrix, startX1, startY1, startZ1)
                .m_6122_(255, 255, 255, 240)
                .m_85969_(lightOverride)
                .m_5752_();

        buffer.m_252986_(matrix, startX2, startY2, startZ2)
                .m_6122_(255, 255, 255, 240)
                .m_85969_(lightOverride)
                .m_5752_();

        buffer.m_252986_(matrix, endX1, endY1, endZ1)
                .m_6122_(255, 255, 255, 240)
                .m_85969_(lightOverride)
                .m_5752_();

        buffer.m_252986_(matrix, endX2, endY2, endZ2)
                .m_6122_(255, 255, 255, 240)
                .m_85969_(lightOverride)
                .m_5752_();

    }

    @Override
    public ResourceLocation m_5478_(ThreadHookEntity entity) {
        // No texture is returned; the thread is built from plain colored vertices.
        return null; // 丝线不使用纹理
    }
}
