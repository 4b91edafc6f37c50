/*
 * Draws a sand breath effect model at the player's head while either the earth_wyrm or the
 * earth_dragon skill is channeling in mode 3. Each render call reads the capability data, works
 * out that flag, and writes it into a per-player animatable cached by UUID, even when the effect
 * is off. Only while breathing does it place the pose at head height, flip it, turn it by the head
 * yaw and pitch, and hand off to SandBreathGeoHelper.
 */
package com.aldeto.mod.client.renderer.layer;

import com.aldeto.mod.client.renderer.model.SandBreathGeoAnimatable;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/**
 * 吐沙效果渲染层
 *
 * 仅在吐沙技能激活时，渲染吐沙效果模型（SandBreathModel + SandBreathGeoAnimatable）
 */
public class SandBreathRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Entries leave this map only through onPlayerLeave; getOrCreate replaces an entry in place
     * when its player object differs.
     */
    private static final Map<UUID, SandBreathGeoAnimatable> ANIMATABLES = new HashMap<>();

    public SandBreathRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    private static SandBreathGeoAnimatable getOrCreate(AbstractClientPlayer player) {
        SandBreathGeoAnimatable animatable = ANIMATABLES.get(player.m_20148_());
        // A respawned or re-tracked player is a new client entity with the same id, so its
        // animatable is made anew.
        if (animatable == null || animatable.getEntity() != player) {
            animatable = new SandBreathGeoAnimatable(player);
            ANIMATABLES.put(player.m_20148_(), animatable);
        }
        return animatable;
    }

    /** 清理下线玩家的 animatable 缓存 */
    public static void onPlayerLeave(java.util.UUID playerId) {
        ANIMATABLES.remove(playerId);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource,
                       int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null || !data.isInitialized()) return;

        // 检查 earth_wyrm 或 earth_dragon 的吐沙是否正在激活
        SkillInstance earthWyrmInstance = data.getSkillInstance("earth_wyrm");
        SkillInstance earthDragonInstance = data.getSkillInstance("earth_dragon");
        // Either skill is enough. The earth_dragon skill counts only while earth dragon mode is
        // off, but the earth_wyrm skill has no such condition.
        boolean isSandBreathing =
                (earthWyrmInstance != null && earthWyrmInstance.isChannelingActive() && earthWyrmInstance.getPendingModeIndex() == 3)
                || (earthDragonInstance != null && earthDragonInstance.isChannelingActive() && earthDragonInstance.getPendingModeIndex() == 3
                        && !data.isEarthDragonModeActive());

        // setActive runs before the early return, so the animatable is told false as soon as
        // breathing stops.
        SandBreathGeoAnimatable animatable = getOrCreate(player);
        animatable.setActive(isSandBreathing);

        if (!isSandBreathing) return;

        animatable.setPartialTick(partialTick);

        poseStack.m_85836_();

        // 抬高到 1.5 格
        poseStack.m_85837_(0.0, 1.5, 0.0);

        // 上下翻转模型
        poseStack.m_85841_(1.0f, -1.0f, 1.0f);

        // 按头部朝向旋转
        poseStack.m_252781_(Axis.f_252436_.m_252977_(netHeadYaw+180f));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(headPitch));

        // The helper draws with the pose built above, and the pop that follows restores it.
        SandBreathGeoHelper.render(animatable, poseStack, bufferSource, packedLight, partialTick);

        poseStack.m_85849_();
    }
}
