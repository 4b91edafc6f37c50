/*
 * Draws a player's monster form as a GeckoLib model, then adds extra layers on top of it. The
 * shared instance is pointed at the current animatable, animations run, and the head bone is
 * turned to match the view. Overlays are drawn for status effects, wrap abilities and the
 * petrification field. For some forms, the vanilla player renderer then draws the player inside
 * the model. Static volatile flags carry the render mode between callers and this class, and must
 * be cleared with resetRenderingState when a mode ends.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.client.renderer.model.SpiderGeoAnimatable;
import com.aldeto.mod.client.renderer.model.SpiderModel;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SizeHandler;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.snail.SnailEvolution;
import com.aldeto.mod.core.logic.PetrificationFieldHandler;
import com.aldeto.mod.data.EffectRegistry;
import com.aldeto.mod.data.EvolutionRenderRegistry;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;

/**
 * Works as a GeoRenderer only so that its defaultRender and reRender can be reused; every entry
 * point is static and goes through one shared instance.
 */
public class SpiderGeoHelper implements GeoRenderer<SpiderGeoAnimatable> {
    /**
     * Shared by every static render call, so whichever animatable was passed last is the one
     * getAnimatable and getGeoModel report.
     */
    private static final SpiderGeoHelper INSTANCE = new SpiderGeoHelper();

    /**
     * Texture for the overlay shown while the thread-bind effect is active.
     */
    private static final ResourceLocation WHITE_WOOL_TEXTURE = new ResourceLocation(
            "minecraft", "textures/block/white_wool.png");
    /**
     * Per-thread marker that is true only while render is running. It is reset in a finally block,
     * so an exception inside render does not leave it set.
     */
    public static final ThreadLocal<Boolean> IS_RENDERING = ThreadLocal.withInitial(() -> false);

    /**
     * Only the first entry is read by the model overlays; renderTerraWrapOverlay cycles through
     * all five by particle index.
     */
    private static final ResourceLocation[] TERRA_WRAP_TEXTURES = {
            new ResourceLocation("minecraft", "textures/block/stone.png"),
            new ResourceLocation("minecraft", "textures/block/cobblestone.png"),
            new ResourceLocation("minecraft", "textures/block/sand.png"),
            new ResourceLocation("minecraft", "textures/block/dirt.png"),
            new ResourceLocation("minecraft", "textures/block/stone_bricks.png")
    };

    /**
     * The flame model overlay reads only the first entry, then tints it orange.
     */
    private static final ResourceLocation[] FLAME_WRAP_TEXTURES = {
            new ResourceLocation("aldeto", "textures/block/magma_static.png"),
            new ResourceLocation("minecraft", "textures/block/lava.png"),
            new ResourceLocation("minecraft", "textures/block/fire_0.png")
    };

    /**
     * Set at the start of each render and never cleared afterwards, so after a render it still
     * holds the last animatable.
     */
    private SpiderGeoAnimatable currentAnimatable;
    private int lastRenderTick = -1;

    /**
     * The model is owned by the animatable, so each form can supply its own bones and resources.
     */
    private static SpiderModel getModelForAnimatable(SpiderGeoAnimatable animatable) {
        return animatable.getSpiderModel();
    }

    /**
     * Returned by getGeoModel before any animatable has been set, so GeckoLib never receives a
     * null model.
     */
    private static final SpiderModel FALLBACK_MODEL = new SpiderModel();

    /**
     * Set only while the vanilla player renderer is drawing the player inside the model. render
     * checks it first, so a nested call made from that pass returns at once.
     */
    private static volatile boolean isRenderingPlayerTorso = false;
    private static volatile boolean isPreviewMode = false;
    private static volatile boolean isInventoryMode = false;

    /**
     * Mouse offsets in screen units, used only in inventory mode to aim the head.
     */
    private static volatile float inventoryMouseXOffset = 0f;
    private static volatile float inventoryMouseYOffset = 0f;

    public static boolean isRenderingPlayerTorso() {
        return isRenderingPlayerTorso;
    }

    /**
     * Clears every mode flag at once, so a preview, inventory or player-body state cannot carry
     * over into a later world render.
     */
    public static void resetRenderingState() {
        isRenderingPlayerTorso = false;
        isPreviewMode = false;
        isInventoryMode = false;
        inventoryMouseXOffset = 0f;
        inventoryMouseYOffset = 0f;
        isRenderingOni = false;
    }

    public static boolean isPreviewMode() {
        return isPreviewMode;
    }

    public static boolean isInventoryMode() {
        return isInventoryMode;
    }

    /**
     * Callers set this around inventory drawing; while it is true, render uses the inventory scale
     * and aims the head from the mouse offsets.
     */
    public static void setInventoryMode(boolean inventory) {
        SpiderGeoHelper.isInventoryMode = inventory;
    }

    /**
     * Read only in inventory mode, where each offset goes through an arctangent, so large offsets
     * level off instead of spinning the head.
     */
    public static void setInventoryMouseOffsets(float xOffset, float yOffset) {
        SpiderGeoHelper.inventoryMouseXOffset = xOffset;
        SpiderGeoHelper.inventoryMouseYOffset = yOffset;
    }
    
    /**
     * Set in render for the oni, final snail and human-form cases, and cleared again only by
     * resetRenderingState.
     */
    private static volatile boolean isRenderingOni = false;

    public static boolean isRenderingOni() {
        return isRenderingOni;
    }

    /**
     * NaN means no override has been set.
     */
    public static float bipedOffsetOverrideX = Float.NaN;
    public static float bipedOffsetOverrideY = Float.NaN;
    public static float bipedOffsetOverrideZ = Float.NaN;

    @Override
    public SpiderGeoAnimatable getAnimatable() {
        return this.currentAnimatable;
    }

    /**
     * Returns the animatable's own model when one is set, so defaultRender and reRender bake the
     * bones for that form.
     */
    @Override
    public GeoModel<SpiderGeoAnimatable> getGeoModel() {
        SpiderGeoAnimatable animatable = this.currentAnimatable;
        if (animatable != null) {
            return animatable.getSpiderModel();
        }
        return FALLBACK_MODEL;
    }

    /**
     * Uses the hurt/death overlay coordinates while either of the two player timers is above zero,
     * giving the red flash. Otherwise it returns the plain overlay value.
     */
    @Override
    public int getPackedOverlay(SpiderGeoAnimatable animatable, float u, float partialTick) {
        Player player = animatable.getPlayer();
        if (player != null && (player.f_20916_ > 0 || player.f_20919_ > 0)) {
            return LivingEntityRenderer.m_115338_(player, partialTick);
        }
        return OverlayTexture.f_118083_;
    }

    /**
     * Left empty, so no texture frame is advanced per render.
     */
    @Override
    public void updateAnimatedTextureFrame(SpiderGeoAnimatable animatable) { }

    /**
     * Returning true lets rendering go ahead without posting any event.
     */
    @Override
    public boolean firePreRenderEvent(PoseStack poseStack, BakedGeoModel model, MultiBufferSource bufferSource,
                                      float partialTick, int packedLight) {
        return true;
    }

    @Override
    public void firePostRenderEvent(PoseStack poseStack, BakedGeoModel model, MultiBufferSource bufferSource,
                                    float partialTick, int packedLight) { }

    @Override
    public void fireCompileRenderLayersEvent() { }

    /**
     * Uses a scale of 1.
     */
    public static void render(SpiderGeoAnimatable animatable, SpiderModel model, PoseStack poseStack,
                              MultiBufferSource bufferSource, float limbSwing, float limbSwingAmount,
                              float yaw, float partialTick, int packedLight) {
        render(animatable, model, poseStack, bufferSource, limbSwing, limbSwingAmount, yaw, partialTick, packedLight, 1.0f);
    }

    /**
     * Draws as a normal world render: preview off, preview angles zero.
     */
    public static void render(SpiderGeoAnimatable animatable, SpiderModel model, PoseStack poseStack,
                              MultiBufferSource bufferSource, float limbSwing, float limbSwingAmount,
                              float yaw, float partialTick, int packedLight, float scale) {
        render(animatable, model, poseStack, bufferSource, limbSwing, limbSwingAmount, yaw, partialTick, packedLight, scale, false, 0.0f, 0.0f);
    }

    /**
     * Main entry point. The steps run in this order: animate, aim the head, draw the base model,
     * draw the overlays, then optionally draw the player body. Each step uses the bones posed in
     * the steps before it.
     */
    public static void render(SpiderGeoAnimatable animatable, SpiderModel model, PoseStack poseStack,
                              MultiBufferSource bufferSource, float limbSwing, float limbSwingAmount,
                              float yaw, float partialTick, int packedLight, float scale,
                              boolean isPreview, float previewYaw, float previewPitch) {
        // Prevents recursion while the inner player renderer is drawing.
        if (isRenderingPlayerTorso) return;
        IS_RENDERING.set(true);
        try {
            isPreviewMode = isPreview;
            // Must be set before defaultRender, because getGeoModel and getAnimatable read it from
            // the shared instance.
            INSTANCE.currentAnimatable = animatable;

            // A small threshold separates real walking from float noise, so an idle player does
            // not count as moving.
            boolean isMoving = limbSwingAmount > 0.01f;
            AnimationState<SpiderGeoAnimatable> animState = new AnimationState<>(
                    animatable, limbSwing, limbSwingAmount, partialTick, isMoving);

            // Baking here makes sure the bones exist in the animation processor before they are
            // looked up by name.
            GeoModel cachedModel = getModelForAnimatable(animatable);
            BakedGeoModel cachedBakedModel = cachedModel.getBakedModel(cachedModel.getModelResource(animatable));

            // The head bone name is tried in three spellings, because different form models use
            // different casing.
            CoreGeoBone targetHeadBone = cachedModel.getAnimationProcessor().getBone("HEAD");
            if (targetHeadBone == null) targetHeadBone = cachedModel.getAnimationProcessor().getBone("head");
            if (targetHeadBone == null) targetHeadBone = cachedModel.getAnimationProcessor().getBone("Head");

            // Animations run before the head rotation is set, so the manual rotation below
            // overwrites what the animation gave the head.
            cachedModel.handleAnimations(animatable, 0, animState);

            Player player = animatable.getPlayer();

            // The Biped bone is always hidden in the model pass. Its rotation is still read later
            // to place the player body.
            CoreGeoBone bipedBone = cachedModel.getAnimationProcessor().getBone("Biped");
            if (bipedBone != null) {
                bipedBone.setHidden(true);
            }

            if (player != null && targetHeadBone != null) {
                float netHeadYaw;
                float headPitch;

                // Preview angles come straight from the caller. Inventory angles come from the
                // mouse. World angles use the yaw passed in and the pitch blended between the last
                // and current tick.
                if (isPreview) {
                    netHeadYaw = previewYaw;
                    headPitch = -previewPitch;
                } else if (isInventoryMode) {
                    // Example: an X offset of 40 gives atan(1) ≈ 0.785, times 40 ≈ 31.4 degrees,
                    // which becomes about 0.548 radians below. Pitch uses a factor of 20, so it
                    // turns half as far.
                    float angleX = (float) Math.atan(inventoryMouseXOffset / 40.0);
                    float angleY = (float) Math.atan(inventoryMouseYOffset / 40.0);
                    netHeadYaw = angleX * 40.0f;
                    headPitch = angleY * 20.0f;
                } else {
                    netHeadYaw = yaw;
                    headPitch = -Mth.m_14179_(partialTick, player.f_19860_, player.m_146909_());
                }

                // Converts degrees to radians, because bone rotations are in radians.
                float playerPitchRad = headPitch * 0.017453292F;
                float playerYawRad = netHeadYaw * 0.017453292F;

                targetHeadBone.setRotX(playerPitchRad);
                targetHeadBone.setRotY(playerYawRad);
            }

            // The oni and final snail checks match both the evolution class and its id, so a form
            // of another class that has the same id is not treated as either.
            Evolution evolution = animatable.getEvolution();
            boolean isOni = evolution instanceof GoblinEvolution && evolution.getId().toLowerCase().equals("oni");
            boolean isFinalSnail = evolution instanceof SnailEvolution && evolution.getId().toLowerCase().contains("corn_carapace_princess");
            boolean isHumanFormAraba = animatable.isHumanFormOverride();

            // Preview and inventory scales come from the registry for each evolution and replace
            // the scale the caller gave.
            float finalScale = scale;
            if (isPreview) {
                finalScale = EvolutionRenderRegistry.getPreviewScale(evolution);
            } else if (isInventoryMode) {
                finalScale = EvolutionRenderRegistry.getInventoryScale(evolution);
            }

            // This outer push is matched by the pop at the end of the try block, so the scale does
            // not spread to the caller's later draws.
            poseStack.m_85836_();
            poseStack.m_85841_(finalScale, finalScale, finalScale);

            // The base model is drawn for null players and in preview, and is skipped otherwise
            // while the player is invisible. The overlays that follow do not check this.
            if (player == null || isPreview || !player.m_20145_()) {
                INSTANCE.defaultRender(poseStack, animatable, bufferSource, null, null, yaw, partialTick, packedLight);
            }

            LivingEntity entityForEffect = animatable.getPlayer();
            // With the thread-bind effect active, the already posed model is drawn again with the
            // wool texture at full colour, so the body looks wrapped.
            if (entityForEffect != null && entityForEffect.m_21023_(EffectRegistry.SPIDER_THREAD_BIND.get())) {
                BakedGeoModel bakedModel = cachedBakedModel;
                RenderType whiteWoolWithCull = RenderType.m_110458_(WHITE_WOOL_TEXTURE);
                int overlay = LivingEntityRenderer.m_115338_(entityForEffect, 0.0F);
                VertexConsumer vertexConsumer = bufferSource.m_6299_(whiteWoolWithCull);
                poseStack.m_85836_();
                INSTANCE.reRender(bakedModel, poseStack, bufferSource, animatable,
                        whiteWoolWithCull, vertexConsumer, partialTick, packedLight, overlay,
                        1.0f, 1.0f, 1.0f, 1.0f);
                poseStack.m_85849_();
            }

            // Ability overlays are skipped in preview, because the data is read from the live
            // player.
            if (player != null && !isPreviewMode) {
                var data = SpiderCapability.get(player);
                if (data != null && data.isInitialized() && data.isEarthWyrmTerraWrapActive()) {
                    renderTerraWrapModelOverlay(poseStack, bufferSource, animatable, packedLight, yaw, partialTick, cachedModel, cachedBakedModel);
                }
                if (data != null && data.isInitialized() && data.isFireWyrmFlameWrapActive()) {
                    renderFlameWrapModelOverlay(poseStack, bufferSource, animatable, packedLight, yaw, partialTick, cachedModel, cachedBakedModel);
                }
                if (player != null && !isPreviewMode) {
                    // The field is shown only while it is positive. Dividing by the maximum and
                    // capping at 1 turns it into a 0–1 ratio for the overlay alpha.
                    float petrificationField = PetrificationFieldHandler.getField(player);
                    if (petrificationField > 0) {
                        float maxField = PetrificationFieldHandler.getMaxField(player);
                        float ratio = Math.min(petrificationField / maxField, 1.0f);
                        renderPetrificationModelOverlay(poseStack, bufferSource, animatable, packedLight, yaw, partialTick, ratio, cachedModel, cachedBakedModel);
                    }
                }
            }

            // Arachne is matched by substring, so any id that contains it also draws the player
            // body.
            boolean isArachne = evolution != null && evolution.getId().toLowerCase().contains("arachne");
            // Published for other renderers. It stays set after render returns until the next
            // render or reset.
            isRenderingOni = isOni || isFinalSnail || isHumanFormAraba;

            // The player body is drawn for arachne forms in any mode, but for oni and final snail
            // only in preview.
            if (player != null && (isArachne || ((isOni || isFinalSnail) && isPreviewMode))) {
                float playerRaceScale = SpiderCapability.getSpiderData(player)
                        .filter(data -> data.isInitialized())
                        .map(data -> SizeHandler.getScaleForEvolution(evolution))
                        .orElse(1.0f);

                // Undoes the form's size scaling for the player body. For example, a race scale of
                // 2 gives a counter-scale of 0.5.
                float counterScale = (playerRaceScale != 1.0f) ? (1.0f / playerRaceScale) : 1.0f;

                poseStack.m_85836_();

                float pivotX = 0.0f, pivotY = 0.0f, posZ = 0.0f;
                float rotX = 0.0f, rotY = 0.0f, rotZ = 0.0f;

                // Fixed pivot values are used only when the model has a Biped bone, and that
                // bone's animated rotation is copied so the body follows it.
                if (bipedBone != null) {
                    pivotX = 0.0f;
                    pivotY = 2.4f;
                    posZ = -0.15f;
                    rotX = bipedBone.getRotX();
                    rotY = bipedBone.getRotY();
                    rotZ = bipedBone.getRotZ();
                } else {
                    pivotX = 0.0f;
                    pivotY = 0.0f;
                    posZ = 0.0f;
                }

                poseStack.m_252880_(pivotX, pivotY, posZ);

                // Flips Z so the vanilla player model faces the same way as the monster model.
                poseStack.m_85841_(1.0f, 1.0f, -1.0f);

                if (rotX != 0) poseStack.m_252781_(Axis.f_252529_.m_252961_(rotX));
                if (rotY != 0) poseStack.m_252781_(Axis.f_252436_.m_252961_(rotY));
                if (rotZ != 0) poseStack.m_252781_(Axis.f_252403_.m_252961_(rotZ));

                poseStack.m_85841_(counterScale, counterScale, counterScale);

                // The shift is divided by the counter-scale, so the distance is measured in the
                // scaled space. With a counter-scale of 0.5 it moves 3 units.
                if (bipedBone != null) {
                    poseStack.m_252880_(0, -1.5f / counterScale, 0);
                }

                // The cast assumes that players reaching this code are client players.
                AbstractClientPlayer clientPlayer = (AbstractClientPlayer) player;
                Map<String, EntityRenderer<? extends Player>> skinMap = Minecraft.m_91087_().m_91290_().getSkinMap();
                PlayerRenderer playerRenderer = (PlayerRenderer) skinMap.get(clientPlayer.m_108564_());

                // Player rotation fields are saved here, overwritten for the inner render, and put
                // back in the finally block. Without this, the body would use the world rotation
                // and the player's real rotation would be left changed.
                if (playerRenderer != null) {
                    float oldYBodyRot = clientPlayer.f_20883_;
                    float oldYBodyRotO = clientPlayer.f_20884_;
                    float oldYRot = clientPlayer.m_146908_();
                    float oldYRotO = clientPlayer.f_19859_;
                    float oldYHeadRot = clientPlayer.f_20885_;
                    float oldYHeadRotO = clientPlayer.f_20886_;
                    float oldXRot = clientPlayer.m_146909_();
                    float oldXRotO = clientPlayer.f_19860_;

                    // Current and previous rotation values are both set to the same value, so
                    // interpolation inside the player renderer yields exactly these angles.
                    float bodyYaw = yaw;
                    float headYaw;
                    float headPitch;

                    if (isPreview) {
                        headYaw = previewYaw;
                        headPitch = previewPitch;
                    } else {
                        headYaw = yaw;
                        headPitch = Mth.m_14179_(partialTick, clientPlayer.f_19860_, clientPlayer.m_146909_());
                    }

                    clientPlayer.f_20883_ = bodyYaw;
                    clientPlayer.f_20884_ = bodyYaw;
                    clientPlayer.m_146922_(bodyYaw);
                    clientPlayer.f_19859_ = bodyYaw;
                    clientPlayer.f_20885_ = headYaw;
                    clientPlayer.f_20886_ = headYaw;
                    clientPlayer.m_146926_(headPitch);
                    clientPlayer.f_19860_ = headPitch;

                    // The flag must be set before the player renderer runs, so that any re-entry
                    // into render stops at once.
                    try {
                        isRenderingPlayerTorso = true;
                        if (isPreview || isInventoryMode) Lighting.m_166384_();
                        playerRenderer.m_7392_(clientPlayer, bodyYaw, partialTick, poseStack, bufferSource, packedLight);
                    } finally {
                        // Lighting is switched back only in the modes where it was switched,
                        // matching the call before the render.
                        if (isPreview || isInventoryMode) Lighting.m_84931_();
                        isRenderingPlayerTorso = false;

                        clientPlayer.f_20883_ = oldYBodyRot;
                        clientPlayer.f_20884_ = oldYBodyRotO;
                        clientPlayer.m_146922_(oldYRot);
                        clientPlayer.f_19859_ = oldYRotO;
                        clientPlayer.f_20885_ = oldYHeadRot;
                        clientPlayer.f_20886_ = oldYHeadRotO;
                        clientPlayer.m_146926_(oldXRot);
                        clientPlayer.f_19860_ = oldXRotO;
                    }
                }
                poseStack.m_85849_();
            }

            poseStack.m_85849_();
        } finally {
            IS_RENDERING.set(false);
        }
    }

    /**
     * Draws the posed model again with the stone texture at half alpha. The head is hidden during
     * this pass, so only the body gets the wrap.
     */
    private static void renderTerraWrapModelOverlay(PoseStack poseStack, MultiBufferSource bufferSource,
                                                    SpiderGeoAnimatable animatable, int packedLight,
                                                    float yaw, float partialTick, GeoModel cachedModel, BakedGeoModel cachedBakedModel) {

        CoreGeoBone headBone = cachedModel.getAnimationProcessor().getBone("HEAD");
        if (headBone == null) headBone = cachedModel.getAnimationProcessor().getBone("head");
        if (headBone == null) headBone = cachedModel.getAnimationProcessor().getBone("Head");
        // The head's earlier hidden state is saved and restored afterwards, so a head that was
        // already hidden stays hidden.
        boolean wasHeadHidden = false;
        if (headBone != null) {
            wasHeadHidden = headBone.isHidden();
            headBone.setHidden(true);
        }

        BakedGeoModel bakedModel = cachedBakedModel;

        // Always the first terra texture, so the wrap looks the same every frame.
        ResourceLocation texture = TERRA_WRAP_TEXTURES[0];
        RenderType renderType = RenderType.m_110473_(texture);
        int overlay = LivingEntityRenderer.m_115338_(animatable.getPlayer(), 0.0F);
        VertexConsumer vertexConsumer = bufferSource.m_6299_(renderType);

        poseStack.m_85836_();

        // reRender reuses the bone poses from the base pass, so the overlay lines up with the
        // animated model.
        INSTANCE.reRender(bakedModel, poseStack, bufferSource, animatable,
                renderType, vertexConsumer, partialTick, packedLight, overlay,
                1.0f, 1.0f, 1.0f, 0.5f);

        poseStack.m_85849_();

        if (headBone != null) {
            headBone.setHidden(wasHeadHidden);
        }
    }

    /**
     * Draws the whole model, head included, with the stone texture. Alpha rises with the field
     * ratio.
     */
    private static void renderPetrificationModelOverlay(PoseStack poseStack, MultiBufferSource bufferSource,
                                                        SpiderGeoAnimatable animatable, int packedLight,
                                                        float yaw, float partialTick, float ratio, GeoModel cachedModel, BakedGeoModel cachedBakedModel) {
        BakedGeoModel bakedModel = cachedBakedModel;

        ResourceLocation texture = TERRA_WRAP_TEXTURES[0];
        RenderType renderType = RenderType.m_110473_(texture);
        int overlay = LivingEntityRenderer.m_115338_(animatable.getPlayer(), 0.0F);
        VertexConsumer vertexConsumer = bufferSource.m_6299_(renderType);

        poseStack.m_85836_();

        // Alpha is 0.7 times the ratio and at most 0.7. A ratio of 0.5 gives 0.35, and a full
        // field gives 0.7, so the base model always shows through.
        float alpha = Math.min(ratio * 0.7f, 0.7f);

        INSTANCE.reRender(bakedModel, poseStack, bufferSource, animatable,
                renderType, vertexConsumer, partialTick, packedLight, overlay,
                1.0f, 1.0f, 1.0f, alpha);

        poseStack.m_85849_();
    }

    /**
     * Works like the terra overlay, but with the magma texture and an orange tint. The head is
     * hidden during the pass and restored afterwards.
     */
    private static void renderFlameWrapModelOverlay(PoseStack poseStack, MultiBufferSource bufferSource,
                                                    SpiderGeoAnimatable animatable, int packedLight,
                                                    float yaw, float partialTick, GeoModel cachedModel, BakedGeoModel cachedBakedModel) {

        CoreGeoBone headBone = cachedModel.getAnimationProcessor().getBone("HEAD");
        if (headBone == null) headBone = cachedModel.getAnimationProcessor().getBone("head");
        if (headBone == null) headBone = cachedModel.getAnimationProcessor().getBone("Head");
        boolean wasHeadHidden = false;
        if (headBone != null) {
            wasHeadHidden = headBone.isHidden();
            headBone.setHidden(true);
        }

        BakedGeoModel bakedModel = cachedBakedModel;

        ResourceLocation texture = FLAME_WRAP_TEXTURES[0];
        RenderType renderType = RenderType.m_110473_(texture);
        int overlay = LivingEntityRenderer.m_115338_(animatable.getPlayer(), 0.0F);
        VertexConsumer vertexConsumer = bufferSource.m_6299_(renderType);

        poseStack.m_85836_();

        // The colour 1.0, 0.6, 0.1 shifts the texture toward orange, and alpha 0.6 keeps the body
        // visible through it.
        INSTANCE.reRender(bakedModel, poseStack, bufferSource, animatable,
                renderType, vertexConsumer, partialTick, packedLight, overlay,
                1.0f, 0.6f, 0.1f, 0.6f);

        poseStack.m_85849_();

        if (headBone != null) {
            headBone.setHidden(wasHeadHidden);
        }
    }

    /**
     * Places twelve small textured quads in a ring around the model's origin. Each quad's
     * position, size and alpha follow from its index alone, so the pattern is the same every
     * frame.
     */
    private static void renderTerraWrapOverlay(PoseStack poseStack, MultiBufferSource bufferSource,
                                               int packedLight, float yaw, float partialTick) {
        float headBoneY = getHeadBoneY();
        float yThreshold = headBoneY - 0.3f;
        int numParticles = 12;
        for (int i = 0; i < numParticles; i++) {
            ResourceLocation texture = TERRA_WRAP_TEXTURES[i % TERRA_WRAP_TEXTURES.length];
            RenderType renderType = RenderType.m_110458_(texture);
            VertexConsumer buffer = bufferSource.m_6299_(renderType);

            // Adding yaw turns the ring with the body. Index 3, for example, sits a quarter turn
            // from index 0.
            float angle = (float)(i * 2 * Math.PI / numParticles) + yaw;
            // Example: index 7 gives radius 0.3 + 1 × 0.1 = 0.4 and height −0.15 − 2 × 0.12 =
            // −0.39.
            float radius = 0.3f + (i % 3) * 0.1f;
            float yBase = 0.0f;
            float yOffset = yBase - 0.15f - (i % 5) * 0.12f;
            // Particles above a cut-off 0.3 below the head height are skipped, so they do not
            // cover the head.
            if (yOffset > yThreshold) continue;
            // The wobble depends only on the index, giving a fixed jitter rather than movement.
            float wobbleX = Mth.m_14031_(i * 1.3f) * 0.05f;
            float wobbleZ = Mth.m_14089_(i * 1.3f) * 0.05f;
            float wobbleY = Mth.m_14031_(i * 2.1f) * 0.03f;

            float x = Mth.m_14089_(angle) * radius + wobbleX;
            float y = yOffset + wobbleY;
            float z = Mth.m_14031_(angle) * radius + wobbleZ;

            float size = 0.08f + (i % 4) * 0.02f;
            float alpha = 0.5f + (i % 3) * 0.1f;

            poseStack.m_85836_();
            poseStack.m_252880_(x, y, z);
            poseStack.m_252781_(Axis.f_252436_.m_252961_(i * 0.5f));
            poseStack.m_252781_(Axis.f_252529_.m_252961_(i * 0.3f));

            // Overlay coordinates are requested with no entity.
            int overlay = LivingEntityRenderer.m_115338_(null, 0.0F);
            
            float s = size;
            float r = 1.0f, g = 1.0f, b = 1.0f, a = alpha;
            renderBlockFace(poseStack, buffer, packedLight, overlay, s, r, g, b, a);

            poseStack.m_85849_();
        }
    }

    /**
     * Returns the head pivot in blocks, assuming 16 model units per block. It falls back to a body
     * bone plus 0.4, and to fixed values when neither bone exists or no animatable has been set
     * yet.
     */
    private static float getHeadBoneY() {
        SpiderGeoAnimatable animatable = INSTANCE.currentAnimatable;
        if (animatable == null) return 0.9375f;

        SpiderModel model = getModelForAnimatable(animatable);
        CoreGeoBone headBone = model.getAnimationProcessor().getBone("HEAD");
        if (headBone == null) headBone = model.getAnimationProcessor().getBone("head");
        if (headBone == null) headBone = model.getAnimationProcessor().getBone("Head");

        if (headBone != null) {
            return headBone.getPivotY() / 16.0f;
        }

        CoreGeoBone bodyBone = model.getAnimationProcessor().getBone("Biped");
        if (bodyBone == null) bodyBone = model.getAnimationProcessor().getBone("Body");
        if (bodyBone == null) bodyBone = model.getAnimationProcessor().getBone("Body2");
        if (bodyBone != null) {
            float bodyY = bodyBone.getPivotY() / 16.0f;
            return bodyY + 0.4f;
        }

        return 1.2f;
    }

    /**
     * Emits one camera-unlit square with sides of 2s in the local XY plane. The four corners are
     * given in order with UVs covering the whole texture, and the normal points along +Y.
     */
    private static void renderBlockFace(PoseStack poseStack, VertexConsumer buffer, int packedLight, int overlay,
                                        float s, float r, float g, float b, float a) {
        PoseStack.Pose pose = poseStack.m_85850_();
        buffer.m_252986_(pose.m_252922_(), -s, s, 0).m_85950_(r, g, b, a).m_7421_(0, 1).m_86008_(overlay)
                .m_85969_(packedLight).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
        buffer.m_252986_(pose.m_252922_(), s, s, 0).m_85950_(r, g, b, a).m_7421_(1, 1).m_86008_(overlay)
                .m_85969_(packedLight).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
        buffer.m_252986_(pose.m_252922_(), s, -s, 0).m_85950_(r, g, b, a).m_7421_(1, 0).m_86008_(overlay)
                .m_85969_(packedLight).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
        buffer.m_252986_(pose.m_252922_(), -s, -s, 0).m_85950_(r, g, b, a).m_7421_(0, 0).m_86008_(overlay)
                .m_85969_(packedLight).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
    }

    /**
     * Builds a temporary animatable for the player's current evolution and returns two values: the
     * vertical gap between the model's body pivot and 1.5 blocks, and the body half-width. It
     * returns null when the player has no spider data or the model has none of the body bones.
     */
    public static float[] getMonsterFormBodyOffset(Player player) {
        SpiderGeoAnimatable tempAnimatable = new SpiderGeoAnimatable(player);
        PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
        if (data == null) return null;
        tempAnimatable.setEvolution(data.getCurrentEvolution());

        SpiderModel tempModel = getModelForAnimatable(tempAnimatable);
        // Bakes the model so its bones are registered with the animation processor
        tempModel.getBakedModel(tempModel.getModelResource(tempAnimatable));

        CoreGeoBone bodyBone = tempModel.getAnimationProcessor().getBone("Biped");
        if (bodyBone == null) bodyBone = tempModel.getAnimationProcessor().getBone("Body");
        if (bodyBone == null) bodyBone = tempModel.getAnimationProcessor().getBone("Body2");

        // Callers must handle null here as well as for missing data.
        if (bodyBone == null) return null;

        float modelPivotY = bodyBone.getPivotY() / 16.0f;
        // Example: a pivot of 24 units is 1.5 blocks, giving an offset of 0. A pivot of 16 units
        // gives 0.5.
        float worldYOffset = 1.5f - modelPivotY;
        // Half-width is 0.4 blocks by default and is multiplied by the bone's X scale when that
        // scale is not 1.
        float bodyHalfWidth = 0.4f;
        if (bodyBone.getScaleX() != 1.0f) {
            bodyHalfWidth *= bodyBone.getScaleX();
        }
        return new float[]{worldYOffset, bodyHalfWidth};
    }
}
