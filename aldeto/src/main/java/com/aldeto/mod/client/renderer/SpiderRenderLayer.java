/*
 * Draws a spider-form model on top of a player, and skips players whose PlayerSpiderData marks
 * them as a human or vampire race. That data decides whether anything is drawn and which Evolution
 * is used. Per-player SpiderGeoAnimatable instances live in a static map keyed by UUID that all
 * layer instances share. The render path replaces stale entries in that map, while onPlayerLeave
 * and cleanupAnimatables trim it from outside. Each frame the render method picks the evolution,
 * refreshes the cached animatable, applies scale and flip transforms inside its own pose entry,
 * and hands the draw to one shared SpiderGeoHelper.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.client.renderer.model.SpiderGeoAnimatable;
import com.aldeto.mod.client.renderer.model.SpiderModelConfig;
import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.player.Player;

/**
 * 蜘蛛渲染层 - 为玩家渲染蜘蛛形态的模型
 * 
 * 当玩家不是人类/吸血鬼种族且需要渲染种族模型时，在玩家模型上渲染对应的蜘蛛模型。
 * 
 */
public class SpiderRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * One helper is shared across all layers and players; per-player data reaches it on each call
     * through the animatable passed in.
     */
    private static final SpiderGeoHelper HELPER = new SpiderGeoHelper();
    
    /** 每个玩家对应一个GeoAnimatable实例 */
    private static final Map<UUID, SpiderGeoAnimatable> ANIMATABLES = new HashMap<>();
    
    /** 最大缓存数量，防止内存泄漏 */
    private static final int MAX_ANIMATABLES = 64;

    public SpiderRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    /**
     * 获取或创建GeoAnimatable实例
     */
    private static SpiderGeoAnimatable getOrCreateAnimatable(Player player) {
        // An instance is created only when the UUID has no entry; an existing entry is returned
        // unchanged even if it holds an older player object, so callers that need a fresh one
        // remove the entry first.
        return ANIMATABLES.computeIfAbsent(
            player.m_20148_(),
            uuid -> new SpiderGeoAnimatable(player)
        );
    }
    
    /**
     * 玩家离开游戏时清理对应的GeoAnimatable
     */
    public static void onPlayerLeave(UUID playerId) {
        // Removing a UUID that has no entry leaves the map unchanged, so repeated calls do no
        // harm.
        ANIMATABLES.remove(playerId);
    }
    
    /**
     * 清理无效的GeoAnimatable缓存
     */
    public static void cleanupAnimatables() {
        // 清理实体已失效的实例
        ANIMATABLES.entrySet().removeIf(e -> 
            e.getValue() == null || !e.getValue().isEntityValid());

        // 如果还是太多，清理多余的
        if (ANIMATABLES.size() > MAX_ANIMATABLES) {
            // Entries whose entity is invalid are dropped first; if, say, 70 remain, 70 - 64 = 6
            // more are removed in HashMap iteration order, which follows neither age nor use.
            int toRemove = ANIMATABLES.size() - MAX_ANIMATABLES;
            Iterator<Map.Entry<UUID, SpiderGeoAnimatable>> iter =
                ANIMATABLES.entrySet().iterator();
            for (int i = 0; i < toRemove && iter.hasNext(); i++) {
                iter.next();
                iter.remove();
            }
        }
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                      AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                      float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {

        // A null result does not end the method; it sends it down the fallback path below.
        PlayerSpiderData data = SpiderCapability.get(player);

        // 种族为 HUMAN 或 VAMPIRE 时不渲染蜘蛛模型
        if (data != null && (data.isHumanRace() || data.isVampireRace())) return;

        Evolution fallbackEvo = null;
        // The fallback applies when there is no data or it is not initialized; if the fallback
        // evolution is not found or is itself a human or vampire race, nothing is drawn.
        if (data == null || !data.isInitialized()) {
            fallbackEvo = Evolution.fromId("human");
            if (fallbackEvo == null || fallbackEvo.isHumanRace() || fallbackEvo.isVampireRace()) return;
        }

        Evolution currEvolution = null;
        boolean humanForm = false;
        if (data != null) {
            currEvolution = data.getCurrentEvolution();
            humanForm = data.isHumanForm();
        }

        // True only when the player is in human form, has an evolution, and the config has a
        // human-form model for it; this flag also selects the transform branch below.
        boolean isHumanFormAraba = humanForm && currEvolution != null && 
                                    SpiderModelConfig.getModelResourceHumanForm(currEvolution) != null;
                                    
        // Drawing goes ahead when a fallback was chosen, when the data asks for the race model, or
        // in the human-form case even with the race-model flag off.
        boolean shouldRenderModel = (fallbackEvo != null) || (data != null && data.isRenderRaceModel()) || isHumanFormAraba;
        if (!shouldRenderModel) return;

        // 渲染使用的进化，人形态走人形模型，其他走蜘蛛模型
        Evolution renderEvo = data != null ? data.getCurrentEvolution() : fallbackEvo;

        // 获取或创建GeoAnimatable实例
        SpiderGeoAnimatable animatable = ANIMATABLES.get(player.m_20148_());
        // The cached instance is rebuilt when its evolution is a different object, when its
        // dimension check reports a change, or when it holds a different player object for the
        // same UUID; the checks stop at the first hit.
        boolean needsRecreate = false;
        if (animatable != null) {
            // 检查进化形态或维度是否发生变化，若变化则重建模型实例
            if (animatable.getEvolution() != null && animatable.getEvolution() != renderEvo) {
                needsRecreate = true;
            }
            // 使用 SpiderGeoAnimatable 的维度检测方法
            if (!needsRecreate && animatable.hasDimensionChanged(animatable.getPlayer())) {
                needsRecreate = true;
            }
            // 检查 entity 引用是否有效（防止 entity 对象过期）
            if (!needsRecreate && animatable.getPlayer() != player) {
                needsRecreate = true;
            }
            if (needsRecreate) {
                ANIMATABLES.remove(player.m_20148_());
                animatable = null;
            }
        }
        // 获取或创建新的 Animatable
        animatable = getOrCreateAnimatable(player);
        animatable.setEvolution(renderEvo);
        animatable.setHumanFormOverride(isHumanFormAraba);

        poseStack.m_85836_();

        // 应用蜘蛛模型变换
        if (isHumanFormAraba) {
            poseStack.m_85841_(1.0F, -1.0F, 1.0F);
            poseStack.m_252880_(0.0F, -1.5F, 0.0F);
        } else {
            // Worked example for scale 2: ankleOffset is -0.75, so the shift is -(1.5 - 0.75) =
            // -0.75 in scaled units, i.e. -1.5 unscaled; at scale 1 the shift is 0. The Y flip and
            // -1.5 shift that follow match the human-form branch.
            float spiderScale = GenericAldetoMob.getScaleForEvolution(renderEvo);
            poseStack.m_85841_(spiderScale, spiderScale, spiderScale);
            // 蜘蛛放大后rootFinal子骨骼缩放，导致脚踝y偏移补正
            float ankleOffset = -1.5f / spiderScale;
            poseStack.m_252880_(0, -(1.5f + ankleOffset), 0);
            poseStack.m_85841_(1.0F, -1.0F, 1.0F);
            poseStack.m_252880_(0.0F, -1.5F, 0.0F);
        }

        // 渲染蜘蛛模型
        PoseStack.Pose layerPose = poseStack.m_85850_();
        try {
            // If the helper throws, the dimension sync after it is skipped and the recorded
            // dimension stays as it was; the error is logged and the frame goes on.
            HELPER.render(animatable, animatable.getSpiderModel(), poseStack, bufferSource,
                         limbSwing, limbSwingAmount, netHeadYaw, partialTick, packedLight);
            // 同步维度信息
            animatable.syncDimension(player);
        } catch (Throwable t) {
            // Entries left pushed by the helper are popped back to this layer's own entry.
            while (poseStack.m_85850_() != layerPose) {
                poseStack.m_85849_();
            }
            AldeToMod.LOGGER.error("[SpiderRenderLayer] Render failed", t);
        }

        // Closes the entry opened before the transforms on both the success and failure paths, so
        // later layers get the pose stack back as it was.
        poseStack.m_85849_();
    }
}
