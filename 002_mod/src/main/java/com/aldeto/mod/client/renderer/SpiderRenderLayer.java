/*
 * Draws a GeckoLib race model for a player when their spider data allows it, in place of the
 * normal player body. Each render call reads the player's capability data and returns early unless
 * the data is initialized, not human race, and either race-model rendering is on or the player is
 * in human form as EARTH_DRAGON_ARABA. It then takes a per-player animatable from a static
 * UUID-keyed map, building a new one after a dimension change. It sets the evolution and override
 * on it and scales and offsets the pose for the current evolution. Last, it hands everything to
 * one shared helper and model. onPlayerLeave and cleanupAnimatables prune that map.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.client.renderer.model.SpiderGeoAnimatable;
import com.aldeto.mod.client.renderer.model.SpiderModel;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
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
 * 玩家蜘蛛形态渲染层
 * 在第三人称渲染时替换玩家模型为蜘蛛模型
 */
public class SpiderRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * One model and one helper are static, so every instance of this layer and every player draws
     * through the same pair.
     */
    private static final SpiderModel   SPIDER_MODEL = new SpiderModel();
    private static final SpiderGeoHelper HELPER      = new SpiderGeoHelper();

    /**
     * Keyed by player UUID and static, so all instances of the layer share one cache, capped by
     * MAX_ANIMATABLES.
     */
    private static final Map<UUID, SpiderGeoAnimatable> ANIMATABLES   = new HashMap<>();
    private static final int                             MAX_ANIMATABLES = 64;

    public SpiderRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * computeIfAbsent builds an entry only when the UUID has none, so an existing entry keeps the
     * Player object it was built with.
     */
    private static SpiderGeoAnimatable getOrCreateAnimatable(Player player) {
        return ANIMATABLES.computeIfAbsent(player.m_20148_(), uuid -> new SpiderGeoAnimatable(player));
    }

    public static void onPlayerLeave(UUID playerId) {
        ANIMATABLES.remove(playerId);
    }

    /**
     * Dead or null entries go first. If the map still holds more than 64, the surplus is removed
     * in HashMap iteration order, not by age: with 70 left, the first 6 iterated entries are
     * dropped.
     */
    public static void cleanupAnimatables() {
        ANIMATABLES.entrySet().removeIf(e -> e.getValue() == null || !e.getValue().isPlayerValid());

        if (ANIMATABLES.size() > MAX_ANIMATABLES) {
            int toRemove = ANIMATABLES.size() - MAX_ANIMATABLES;
            Iterator<Map.Entry<UUID, SpiderGeoAnimatable>> iterator = ANIMATABLES.entrySet().iterator();
            int removed = 0;
            while (iterator.hasNext() && removed < toRemove) {
                iterator.next();
                iterator.remove();
                removed++;
            }
        }
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource,
                       int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {

        PlayerSpiderData data = SpiderCapability.get(player);
        // Returning here happens before the push, so no pop is owed.
        if (data == null || !data.isInitialized() || data.isHumanRace()) return;

        // 人形形态且当前进化为 EARTH_DRAGON_ARABA 时，同样渲染种族模型
        boolean isHumanFormAraba = data.isHumanForm()
                && data.getCurrentEvolution() instanceof EarthDragonEvolution ed
                && ed == EarthDragonEvolution.EARTH_DRAGON_ARABA;
        if (!data.isRenderRaceModel() && !isHumanFormAraba) return;

        // The dimension check runs on the Player cached inside the animatable; on a change the
        // entry is removed so the next step builds a fresh one.
        SpiderGeoAnimatable animatable = ANIMATABLES.get(player.m_20148_());
        boolean needsRecreate = false;
        if (animatable != null) {
            Player cachedPlayer = animatable.getPlayer();
            if (animatable.hasDimensionChanged(cachedPlayer)) {
                needsRecreate = true;
                ANIMATABLES.remove(player.m_20148_());
            }
        }

        if (needsRecreate) animatable = null;
        // Builds a new animatable bound to the current player object when the entry was removed or
        // never existed.
        animatable = getOrCreateAnimatable(player);
        // Evolution and override are written every frame, so a change of form shows on the next
        // render.
        animatable.setEvolution(data.getCurrentEvolution());
        animatable.setHumanFormOverride(isHumanFormAraba);

        poseStack.m_85836_();
        if (isHumanFormAraba) {
            // Araba only flips Y and lowers by 1.5; after the flip that -1.5 translate raises the
            // model by 1.5 in the incoming space.
            poseStack.m_85841_(1.0f, -1.0f, 1.0f);
            poseStack.m_252880_(0.0f, -1.5f, 0.0f);
        } else {
            // The scale comes before the common flip and translate, so those later moves are
            // scaled too. Net rise is 3.33 × (1.5 − 1.05) ≈ 1.50, the same as the unscaled case.
            if (data.getCurrentEvolution() == EarthDragonEvolution.ELROE_KOLIFT
                    || data.getCurrentEvolution() == EarthDragonEvolution.ELROE_KOBALT
                    || data.getCurrentEvolution() == EarthDragonEvolution.ELROE_KOVASH
            ) {
                poseStack.m_85841_(3.33f, 3.33f, 3.33f);
                poseStack.m_252880_(0.0f, -1.05f, 0.0f);
            }

            // At 2× the net rise is 2 × (1.5 − 0.75) = 1.5. The three evolution checks are
            // independent ifs, and an evolution matching none gets only the common transform.
            if (data.getCurrentEvolution() == RandanelEvolution.ELROE_RANDANEL) {
                poseStack.m_85841_(2f, 2f, 2f);
                poseStack.m_252880_(0.0f, -0.75f, 0.0f);
            }

            if (data.getCurrentEvolution() == SpiderEvolution.SMALL_LESSER_TARATECT
                    || data.getCurrentEvolution() == SpiderEvolution.SMALL_TARATECT) {
                poseStack.m_85841_(2f, 2f, 2f);
                poseStack.m_252880_(0.0f, -0.75f, 0.0f);

            }
            poseStack.m_85841_(1.0f, -1.0f, 1.0f);
            poseStack.m_252880_(0.0f, -1.5f, 0.0f);
        }

        // syncDimension runs only after a successful render. Throwable is caught so the pop below
        // always balances the push.
        try {
            HELPER.render(animatable, SPIDER_MODEL, poseStack, bufferSource,
                    limbSwing, limbSwingAmount, netHeadYaw, partialTick, packedLight);
            animatable.syncDimension(player);
        } catch (Throwable t) {
            AldeToMod.LOGGER.error("[SpiderRenderLayer] Render failed", t);
        }

        poseStack.m_85849_();
    }
}
