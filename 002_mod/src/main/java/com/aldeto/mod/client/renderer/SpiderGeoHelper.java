package com.aldeto.mod.client.renderer;

import com.aldeto.mod.client.renderer.model.SpiderGeoAnimatable;
import com.aldeto.mod.client.renderer.model.SpiderModel;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.data.EvolutionRenderRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;

/**
 * GeckoLib 모델 렌더링 헬퍼 (실제 모델 렌더링 담당)
 */
public class SpiderGeoHelper implements GeoRenderer<SpiderGeoAnimatable> {

    /**
     * One renderer and one model serve every call. The current animatable, bone rotations and
     * hidden flags set during one render carry over into the next call.
     */
    private static final SpiderGeoHelper INSTANCE = new SpiderGeoHelper();
    private static final SpiderModel CACHED_MODEL = new SpiderModel();

    // 실타래 결박 오버레이용 텍스처
    private static final ResourceLocation WHITE_WOOL_TEXTURE =
            new ResourceLocation("minecraft", "textures/block/white_wool.png");

    // 대지의 망토 오버레이용 텍스처 (블록 텍스처들)
    private static final ResourceLocation[] TERRA_WRAP_TEXTURES = {
            new ResourceLocation("minecraft", "textures/block/stone.png"),
            new ResourceLocation("minecraft", "textures/block/cobblestone.png"),
            new ResourceLocation("minecraft", "textures/block/sand.png"),
            new ResourceLocation("minecraft", "textures/block/dirt.png"),
            new ResourceLocation("minecraft", "textures/block/stone_bricks.png")
    };

    // 화염의 망토 오버레이용 텍스처 (커스텀 이펙트 텍스처 + 블록 텍스처)
    private static final ResourceLocation[] FLAME_WRAP_TEXTURES = {
            new ResourceLocation("aldeto", "textures/block/magma_static.png"),
            new ResourceLocation("minecraft", "textures/block/lava.png"),
            new ResourceLocation("minecraft", "textures/block/fire_0.png")
    };

    // 최근 렌더링 대상
    private SpiderGeoAnimatable currentAnimatable;

    private int lastRenderTick = -1;

    // 아라크네족 등 상반신에 플레이어의 바디를 합친 진화형태를 위한 플래그
    private static volatile boolean isRenderingPlayerTorso = false;

    // 프리뷰 모드 플래그
    private static volatile boolean isPreviewMode = false;

    // 인벤토리 모드 플래그 (인벤토리 플레이어 모델 렌더링 시 사용)
    private static volatile boolean isInventoryMode = false;

    // 오니 렌더링 중 플래그
    private static volatile boolean isRenderingOni = false;



    /**
     * This clears all four flags, including the re-entry guard, so a later render is not
     * suppressed.
     */
    public static void resetRenderingState() {
        isRenderingPlayerTorso = false;
        isPreviewMode = false;
        isInventoryMode = false;
        isRenderingOni = false;
    }

    public static boolean isPreviewMode() {
        return isPreviewMode;
    }

    public static boolean isInventoryMode() {
        return isInventoryMode;
    }

    /**
     * render never clears inventory mode. It stays set until changed here or by
     * resetRenderingState.
     */
    public static void setInventoryMode(boolean inventory) {
        isInventoryMode = inventory;
    }

    public static boolean isRenderingOni() {
        return isRenderingOni;
    }

    /**
     * 외부에서 현재 렌더링 대상 조회
     */
    public SpiderGeoAnimatable getAnimatable() {
        return currentAnimatable;
    }

    @Override
    public GeoModel<SpiderGeoAnimatable> getGeoModel() {
        return CACHED_MODEL;
    }

    @Override
    public void updateAnimatedTextureFrame(SpiderGeoAnimatable animatable) {
        // 빈 구현 (애니메이션 텍스처 사용 안 함)
    }

    @Override
    public boolean firePreRenderEvent(PoseStack poseStack, BakedGeoModel model, MultiBufferSource bufferSource, float partialTick, int packedLight) {
        // Returning true lets rendering continue; no event is posted.
        return true;
    }

    @Override
    public void firePostRenderEvent(PoseStack poseStack, BakedGeoModel model, MultiBufferSource bufferSource, float partialTick, int packedLight) {
    }

    @Override
    public void fireCompileRenderLayersEvent() {
    }

    /**
     * 모델 렌더링 (render)
     */
    public static void render(SpiderGeoAnimatable animatable, SpiderModel model, PoseStack poseStack,
            MultiBufferSource bufferSource, float limbSwing, float limbSwingAmount, float yaw, float partialTick, int packedLight) {
        // Default scale is 1.0.
        render(animatable, model, poseStack, bufferSource, limbSwing, limbSwingAmount, yaw, partialTick, packedLight, 1.0f);
    }

    /**
     * 모델 렌더링 (스케일 지원)
     * @param scale 모델 크기 (1.0 = 기본 크기)
     */
    public static void render(SpiderGeoAnimatable animatable, SpiderModel model, PoseStack poseStack,
            MultiBufferSource bufferSource, float limbSwing, float limbSwingAmount, float yaw, float partialTick, int packedLight, float scale) {
        // Not a preview; preview angles are zero.
        render(animatable, model, poseStack, bufferSource, limbSwing, limbSwingAmount, yaw, partialTick, packedLight, scale, false, 0f, 0f);
    }

    /**
     * 모델 렌더링 (스케일 + 프리뷰 모드 + 프리뷰 전용 회전값 지원)
     * @param scale 모델 크기 (1.0 = 기본 크기)
     * @param isPreview 프리뷰 모드 (true면 투명 상태여도 렌더링)
     * @param previewYaw 프리뷰 모드 전용 yaw
     * @param previewPitch 프리뷰 모드 전용 pitch
     */
    public static void render(SpiderGeoAnimatable animatable, SpiderModel model, PoseStack poseStack,
            MultiBufferSource bufferSource, float limbSwing, float limbSwingAmount, float yaw, float partialTick, int packedLight, float scale,
            boolean isPreview, float previewYaw, float previewPitch) {

        // 플레이어 상반신 렌더링 중 재귀 호출 방지
        if (isRenderingPlayerTorso) {
            return;
        }

        // 프리뷰 모드 상태 저장
        isPreviewMode = isPreview;

        // 현재 렌더링 대상 저장
        INSTANCE.currentAnimatable = animatable;

        // 애니메이션 활성화
        boolean isMoving = limbSwingAmount > 0.01f;
        // The animation state carries limb swing, swing amount, partial tick and movement.
        // handleAnimations below is called with instance id 0.
        software.bernie.geckolib.core.animation.AnimationState<SpiderGeoAnimatable> animState =
                new software.bernie.geckolib.core.animation.AnimationState<>(
                        animatable, limbSwing, limbSwingAmount, partialTick, isMoving);

        // 캐시 로드 보장
        CACHED_MODEL.getBakedModel(CACHED_MODEL.getModelResource(animatable));

        // 헤드 본 애니메이션 초기화 (애니메이션이 헤드를 회전시키는 경우 이전 프레임 값 초기화)
        software.bernie.geckolib.core.animatable.model.CoreGeoBone targetHeadBone = CACHED_MODEL.getAnimationProcessor().getBone("HEAD");
        // The head bone is looked up under three spellings. Its rotation is zeroed before the
        // animation runs, because the player yaw and pitch are added onto the bone's current value
        // below; without the reset, those additions would pile up every frame on any bone the
        // animation does not rewrite.
        if (targetHeadBone == null) {
            targetHeadBone = CACHED_MODEL.getAnimationProcessor().getBone("head");
        }
        if (targetHeadBone == null) {
            targetHeadBone = CACHED_MODEL.getAnimationProcessor().getBone("Head");
        }
        if (targetHeadBone != null) {
            targetHeadBone.setRotX(0);
            targetHeadBone.setRotY(0);
            targetHeadBone.setRotZ(0);
        }

        // 애니메이션 적용
        CACHED_MODEL.handleAnimations(animatable, 0L, animState);

        Player player = animatable.getPlayer();

        // ★ Biped 숨기기: 아라크네 등 플레이어 재스킨을 사용하는 형태에서 중복 렌더링 방지 ★
        software.bernie.geckolib.core.animatable.model.CoreGeoBone bipedBone = CACHED_MODEL.getAnimationProcessor().getBone("Biped");
        // Biped is hidden after the animations run and before defaultRender, so its geometry is
        // not drawn. The player model is drawn at its pivot further down.
        if (bipedBone != null) {
            bipedBone.setHidden(true);
        }
        if (player != null && targetHeadBone != null) {
            float netHeadYaw, headPitch;
            if (isPreview) {
                // 프리뷰 모드: 전달된 프리뷰 회전값 사용
                netHeadYaw = previewYaw;
                // The bone pitch is the negated view pitch, in both preview and in-game mode. The
                // player model at line 352 takes previewPitch without negation.
                headPitch = -previewPitch;
            } else {
                // 인게임 모드: 플레이어 방향 따라감
                netHeadYaw = yaw;

                // 피치: 보간된 플레이어 피치를 부호 반전하여 사용
                headPitch = -Mth.m_14179_(partialTick, player.f_19860_, player.m_146909_());
            }

            float animPitch = targetHeadBone.getRotX();  // 현재 키프레임 값 (라디안)
            float animYaw   = targetHeadBone.getRotY();
            float animRoll  = targetHeadBone.getRotZ();

            // 플레이어 회전값을 라디안으로 변환
            float playerPitchRad = headPitch * (float)(Math.PI / 180.0);
            float playerYawRad   = netHeadYaw * (float)(Math.PI / 180.0);

            // Player yaw is split between Y and Z by the animation's head pitch. For example, 30°
            // is 0.5236 rad, and with animPitch 0.5 rad, Y gets 0.5236 × 0.8776 ≈ 0.4595 and Z
            // gets 0.5236 × 0.4794 ≈ 0.2510. At animPitch 0 all of the yaw goes to Y.
            float cosPitch = (float) java.lang.Math.cos(animPitch);
            float sinPitch = (float) java.lang.Math.sin(animPitch);

            // 애니메이션 회전값에 플레이어 회전값을 더함 (yaw는 애니메이션 pitch에 따라 Y/Z로 분배)
            targetHeadBone.setRotX(animPitch + playerPitchRad);
            targetHeadBone.setRotY(animYaw + playerYawRad * cosPitch);
            targetHeadBone.setRotZ(animRoll + playerYawRad * sinPitch);
        }

        // 진화 형태별 스케일 적용 (EvolutionRenderRegistry)
        Evolution evolution = animatable.getEvolution();
        // The preview registry scale takes precedence over inventory mode, and both replace the
        // caller's scale argument. The argument is used only in plain in-game rendering.
        float finalScale = scale;
        if (isPreview) {
            finalScale = EvolutionRenderRegistry.getPreviewScale(evolution);
        } else if (isInventoryMode) {
            finalScale = EvolutionRenderRegistry.getInventoryScale(evolution);
        }

        // PoseStack 변환 및 렌더링
        poseStack.m_85836_();

        // 진화 형태별 스케일 적용
        poseStack.m_85841_(finalScale, finalScale, finalScale);

        // Only the base model is skipped for an invisible in-game player. The thread-bind and wrap
        // overlays below are still drawn.
        if (player != null && !isPreview && player.m_20145_()) {
            // 투명할 때는 렌더링 건너뜀 (프리뷰 제외)
        } else {
            // 기본 렌더링
            INSTANCE.defaultRender(poseStack, animatable, bufferSource, null, null, yaw, partialTick, packedLight);
        }

        // 실타래 결박 오버레이 렌더링 (하얀 양털 텍스처로 덮어씌우기)
        LivingEntity entityForEffect = animatable.getPlayer();
        // The thread-bind overlay redraws the same baked model at the current pose with an
        // untinted, fully opaque white wool texture.
        if (entityForEffect != null && entityForEffect.m_21023_(com.aldeto.mod.data.EffectRegistry.SPIDER_THREAD_BIND.get())) {
            software.bernie.geckolib.cache.object.BakedGeoModel bakedModel = CACHED_MODEL.getBakedModel(CACHED_MODEL.getModelResource(animatable));
            net.minecraft.client.renderer.RenderType whiteWoolWithCull = net.minecraft.client.renderer.RenderType.m_110458_(WHITE_WOOL_TEXTURE);
            int overlay = net.minecraft.client.renderer.entity.LivingEntityRenderer.m_115338_(entityForEffect, 0.0F);
            VertexConsumer vertexConsumer = bufferSource.m_6299_(whiteWoolWithCull);

            poseStack.m_85836_();
            INSTANCE.reRender(bakedModel, poseStack, bufferSource, animatable, whiteWoolWithCull, vertexConsumer,
                    partialTick, packedLight, overlay, 1.0f, 1.0f, 1.0f, 1.0f);
            poseStack.m_85849_();
        }

        // 대지의 망토 / 화염의 망토 모델 복제 오버레이 체크
        if (player != null && !isPreviewMode) {
            com.aldeto.mod.core.evolution.PlayerSpiderData data =
                    com.aldeto.mod.core.evolution.SpiderCapability.get(player);
            if (data != null && data.isInitialized() && data.isEarthWyrmTerraWrapActive()) {
                renderTerraWrapModelOverlay(poseStack, bufferSource, animatable, packedLight, yaw, partialTick);
            }
            if (data != null && data.isInitialized() && data.isFireWyrmFlameWrapActive()) {
                renderFlameWrapModelOverlay(poseStack, bufferSource, animatable, packedLight, yaw, partialTick);
            }
        }

        // 진화 형태별 플레이어 렌더링 처리
        // 아라크네는 항상, 오니는 프리뷰 모드에서만
        boolean isArachne = evolution != null && evolution.getId().toLowerCase().contains("arachne");
        // Oni requires a GoblinEvolution whose id is "oni", ignoring case. Arachne matches any id
        // containing "arachne".
        boolean isOni = evolution instanceof com.aldeto.mod.core.evolution.goblin.GoblinEvolution
                && evolution.getId().toLowerCase().equals("oni");
        // 사람 형태로 전환된 경우
        boolean isHumanFormAraba = animatable.isHumanFormOverride();

        // 오니 렌더링 중 플래그 설정
        // Oni 렌더러 또는 Human 형태 시
        isRenderingOni = isOni || isHumanFormAraba;

        // The player torso is drawn for Arachne forms always, and for Oni only in preview.
        if (player != null && (isArachne || (isOni && isPreviewMode))) {
            // 플레이어의 현재 진화 형태에 따른 스케일 가져오기
            float playerRaceScale = com.aldeto.mod.core.evolution.SpiderCapability.getSpiderData(player)
                    .filter(data -> data.isInitialized())
                    .map(data -> com.aldeto.mod.core.evolution.SizeHandler.getScaleForEvolution(data.getCurrentEvolution()))
                    .orElse(1.0f);

            // 플레이어 종족 스케일을 상쇄하는 역스케일
            float counterScale = playerRaceScale != 1.0f ? (1.0f / playerRaceScale) : 1.0f;

            poseStack.m_85836_();

            // ★ Biped 본의 월드 위치로 플레이어 렌더링 ★
            float bipedY = 0;
            float bipedX = 0, bipedZ = 0;
            float bipedRotX = 0, bipedRotY = 0, bipedRotZ = 0;
            if (bipedBone != null) {
                // 본 피벗 (16 units = 1 block)
                bipedX = bipedBone.getPivotX() / 16.0f;
                bipedY = bipedBone.getPivotY() / 16.0f;
                bipedZ = bipedBone.getPivotZ() / 16.0f;
                bipedRotX = bipedBone.getRotX();
                bipedRotY = bipedBone.getRotY();
                bipedRotZ = bipedBone.getRotZ();
            }

            // 1. Biped 피벗 위치로 이동
            poseStack.m_252880_(bipedX, bipedY, bipedZ);

            // 2. ★ Z축 반전 + Biped 본 회전 적용 ★
            poseStack.m_85841_(1.0f, 1.0f, -1.0f);  // Z축 반전
            // Rotations are applied in X, Y, Z order after the Z flip, and each is skipped when
            // zero. Changing the order changes the resulting orientation.
            if (bipedRotX != 0) poseStack.m_252781_(com.mojang.math.Axis.f_252529_.m_252961_(bipedRotX));
            if (bipedRotY != 0) poseStack.m_252781_(com.mojang.math.Axis.f_252436_.m_252961_(bipedRotY));
            if (bipedRotZ != 0) poseStack.m_252781_(com.mojang.math.Axis.f_252403_.m_252961_(bipedRotZ));

            // counterScale undoes the race scale. For example, a race scale of 2.0 gives 0.5. The
            // following -1.5 / counterScale translation is applied after this scale, so it always
            // moves 1.5 blocks in the Biped frame: with 0.5 it moves -3.0 locally, which is -1.5
            // after scaling. That shift is applied only when a Biped bone exists.
            poseStack.m_85841_(counterScale, counterScale, counterScale);

            // ★★★ 플레이어를 Biped 기준 Y만큼 내리기 ★★★
            if (bipedBone != null) {
                // Biped Y를 역산하여 플레이어 오프셋 적용 (로컬 좌표계에서 적용)
                poseStack.m_252880_(0, -1.5f / counterScale, 0);
            }

            // The cast requires a client-side player. Any other Player subclass throws
            // ClassCastException here.
            net.minecraft.client.player.AbstractClientPlayer clientPlayer = (net.minecraft.client.player.AbstractClientPlayer) player;
            java.util.Map<String, net.minecraft.client.renderer.entity.EntityRenderer<? extends net.minecraft.world.entity.player.Player>> skinMap =
                    net.minecraft.client.Minecraft.m_91087_().m_91290_().getSkinMap();
            net.minecraft.client.renderer.entity.player.PlayerRenderer playerRenderer =
                    (net.minecraft.client.renderer.entity.player.PlayerRenderer) skinMap.get(clientPlayer.m_108564_());

            // If no renderer is registered for the player's model name, the torso is skipped. The
            // push at line 297 is still popped at line 396.
            if (playerRenderer != null) {
                // ★★★ 렌더링 전 모든 관련 각도 백업 ★★★
                float oldYBodyRot = clientPlayer.f_20883_;
                float oldYBodyRotO = clientPlayer.f_20884_;
                float oldYRot = clientPlayer.m_146908_();
                float oldYRotO = clientPlayer.f_19859_;
                float oldYHeadRot = clientPlayer.f_20885_;
                float oldYHeadRotO = clientPlayer.f_20886_;
                float oldXRot = clientPlayer.m_146909_();
                float oldXRotO = clientPlayer.f_19860_;

                // 프리뷰 모드 시 프리뷰 회전값 사용
                float bodyYaw = yaw;
                float headYaw, headPitch;
                if (isPreview) {
                    headYaw = previewYaw;
                    headPitch = previewPitch;
                } else {
                    headYaw = yaw;
                    // The interpolated pitch must be read here, before lines 365–366 overwrite
                    // both the current and previous pitch fields.
                    headPitch = Mth.m_14179_(partialTick, clientPlayer.f_19860_, clientPlayer.m_146909_());
                }

                // 렌더링용 각도 임시 설정
                clientPlayer.f_20883_ = bodyYaw;
                clientPlayer.f_20884_ = bodyYaw;
                clientPlayer.m_146922_(bodyYaw);
                clientPlayer.f_19859_ = bodyYaw;
                clientPlayer.f_20885_ = headYaw;
                clientPlayer.f_20886_ = headYaw;
                clientPlayer.m_146926_(headPitch);
                clientPlayer.f_19860_ = headPitch;

                // The finally block restores lighting, clears the re-entry flag and restores every
                // angle even if the player renderer throws. Otherwise later render calls would
                // return early at line 153 and the player would keep the borrowed angles.
                try {
                    // 재귀 방지 플래그 설정
                    isRenderingPlayerTorso = true;

                    // 3. ★★★ 조명 설정 ★★★
                    if (isPreview || isInventoryMode) {
                        com.mojang.blaze3d.platform.Lighting.m_166384_();
                    }

                    // 4. ★★★ 플레이어 렌더러 직접 호출 ★★★
                    playerRenderer.m_7392_(clientPlayer, bodyYaw, partialTick, poseStack, bufferSource, packedLight);
                } finally {
                    // 5. ★★★ 복귀 시 원상복구 순서 ★★★
                    // 조명 -> 플래그 -> 각도 순으로 복귀
                    if (isPreview || isInventoryMode) {
                        com.mojang.blaze3d.platform.Lighting.m_84931_();
                    }

                    isRenderingPlayerTorso = false;

                    // ★★★ 모든 각도 복귀 ★★★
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
    }

    /**
     * 대지의 망토 모델 복제 오버레이 렌더링
     */
    private static void renderTerraWrapModelOverlay(PoseStack poseStack, MultiBufferSource bufferSource,
            SpiderGeoAnimatable animatable, int packedLight, float yaw, float partialTick) {
        // 대지의 망토 효과: 머리 bone을 hidden 처리하여 오버레이에서 제외
        CoreGeoBone headBone = CACHED_MODEL.getAnimationProcessor().getBone("HEAD");
        if (headBone == null) headBone = CACHED_MODEL.getAnimationProcessor().getBone("head");
        if (headBone == null) headBone = CACHED_MODEL.getAnimationProcessor().getBone("Head");

        // The head's previous hidden state is saved and put back afterwards, rather than forcing
        // it visible.
        boolean wasHeadHidden = false;
        if (headBone != null) {
            wasHeadHidden = headBone.isHidden();
            headBone.setHidden(true);
        }

        @SuppressWarnings("deprecation")
        BakedGeoModel bakedModel = CACHED_MODEL.getBakedModel(CACHED_MODEL.getModelResource(animatable));

        // The overlay always uses the first texture of the array.
        ResourceLocation texture = TERRA_WRAP_TEXTURES[0];
        RenderType renderType = RenderType.m_110473_(texture);
        int overlay = net.minecraft.client.renderer.entity.LivingEntityRenderer.m_115338_(animatable.getPlayer(), 0.0f);
        VertexConsumer vertexConsumer = bufferSource.m_6299_(renderType);

        poseStack.m_85836_();
        // White tint at half alpha.
        INSTANCE.reRender(bakedModel, poseStack, bufferSource, animatable, renderType, vertexConsumer,
                partialTick, packedLight, overlay, 1.0f, 1.0f, 1.0f, 0.5f);
        poseStack.m_85849_();

        // bone 복원
        if (headBone != null) {
            headBone.setHidden(wasHeadHidden);
        }
    }

    /**
     * 화염의 망토 모델 복제 오버레이 렌더링
     */
    private static void renderFlameWrapModelOverlay(PoseStack poseStack, MultiBufferSource bufferSource,
            SpiderGeoAnimatable animatable, int packedLight, float yaw, float partialTick) {
        // 화염의 망토 효과: 머리 bone을 hidden 처리하여 오버레이에서 제외
        CoreGeoBone headBone = CACHED_MODEL.getAnimationProcessor().getBone("HEAD");
        if (headBone == null) headBone = CACHED_MODEL.getAnimationProcessor().getBone("head");
        if (headBone == null) headBone = CACHED_MODEL.getAnimationProcessor().getBone("Head");

        boolean wasHeadHidden = false;
        if (headBone != null) {
            wasHeadHidden = headBone.isHidden();
            headBone.setHidden(true);
        }

        @SuppressWarnings("deprecation")
        BakedGeoModel bakedModel = CACHED_MODEL.getBakedModel(CACHED_MODEL.getModelResource(animatable));

        ResourceLocation texture = FLAME_WRAP_TEXTURES[0];
        RenderType renderType = RenderType.m_110473_(texture);
        int overlay = net.minecraft.client.renderer.entity.LivingEntityRenderer.m_115338_(animatable.getPlayer(), 0.0f);
        VertexConsumer vertexConsumer = bufferSource.m_6299_(renderType);

        poseStack.m_85836_();
        // 주황색 틴트로 반투명 렌더링
        INSTANCE.reRender(bakedModel, poseStack, bufferSource, animatable, renderType, vertexConsumer,
                partialTick, packedLight, overlay, 1.0f, 0.6f, 0.1f, 0.6f);
        poseStack.m_85849_();

        // bone 복원
        if (headBone != null) {
            headBone.setHidden(wasHeadHidden);
        }
    }

    /**
     * 대지의 망토 오버레이 렌더링
     * 블록 조각들을 몸 주위에 원형으로 배치
     *
     * @param poseStack    렌더링 트랜스폼
     * @param bufferSource 버퍼 소스
     * @param packedLight  패킹된 조명값
     * @param yaw          몸체 회전값
     * @param partialTick  부분 틱
     */
    private static void renderTerraWrapOverlay(PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, float yaw, float partialTick) {

        // 머리 bone의 Y pivot 계산 (조각들이 머리 위로 올라가지 않도록)
        float headBoneY = getHeadBoneY();
        // yOffset runs from -0.15 down to -0.63 (i % 5 up to 4). With the 1.2 fallback height the
        // threshold is 0.9, so no piece is skipped.
        float yThreshold = headBoneY - 0.3f;  // 머리보다 충분히 아래

        // Twelve pieces are spaced 30° apart around the body.
        int numParticles = 12;

        for (int i = 0; i < numParticles; i++) {
            // 블록 텍스처 순환 선택
            ResourceLocation texture = TERRA_WRAP_TEXTURES[i % TERRA_WRAP_TEXTURES.length];
            RenderType renderType = RenderType.m_110458_(texture);
            VertexConsumer buffer = bufferSource.m_6299_(renderType);

            // 배치 각도
            float angle = (float)(i * 2 * Math.PI / numParticles) + yaw;
            // The radius cycles through 0.3, 0.4 and 0.5 blocks.
            float radius = 0.3f + (i % 3) * 0.1f;
            float yBase = 0;
            float yOffset = yBase - 0.15f - (i % 5) * 0.12f;

            // 기준 높이보다 위에 있는 조각은 스킵
            if (yOffset > yThreshold) continue;

            // 불규칙한 흔들림 오프셋 - 여러 주파수 조합
            float wobbleX = Mth.m_14031_(i * 1.3f) * 0.05f;
            float wobbleZ = Mth.m_14089_(i * 1.3f) * 0.05f;
            float wobbleY = Mth.m_14031_(i * 2.1f) * 0.03f;

            float x = Mth.m_14089_(angle) * radius + wobbleX;
            float y = yOffset + wobbleY;
            float z = Mth.m_14031_(angle) * radius + wobbleZ;

            // The half-size cycles from 0.08 to 0.14 and alpha from 0.5 to 0.7.
            float size = 0.08f + (i % 4) * 0.02f;
            float alpha = 0.5f + (i % 3) * 0.1f;

            poseStack.m_85836_();
            poseStack.m_252880_(x, y, z);
            poseStack.m_252781_(Axis.f_252436_.m_252961_(i * 0.5f));
            poseStack.m_252781_(Axis.f_252529_.m_252961_(i * 0.3f));

            int overlay = net.minecraft.client.renderer.entity.LivingEntityRenderer.m_115338_(null, 0.0f);
            renderBlockFace(poseStack, buffer, packedLight, overlay, size, 1.0f, 1.0f, 1.0f, alpha);

            poseStack.m_85849_();
        }
    }

    /**
     * 머리 bone의 Y pivot 계산
     * @return 머리 bone의 Y pivot (블록 단위)
     */
    private static float getHeadBoneY() {
        // 머리 bone 찾기 시도 (대소문자 구분)
        software.bernie.geckolib.core.animatable.model.CoreGeoBone headBone = CACHED_MODEL.getAnimationProcessor().getBone("HEAD");
        if (headBone == null) headBone = CACHED_MODEL.getAnimationProcessor().getBone("head");
        if (headBone == null) headBone = CACHED_MODEL.getAnimationProcessor().getBone("Head");

        // Fallback order: head pivot, then the first body bone pivot plus 0.4, then 1.2 blocks.
        if (headBone != null) {
            return headBone.getPivotY() / 16.0f;
        }

        // 머리 bone을 못 찾으면 몸체 bone 사용
        software.bernie.geckolib.core.animatable.model.CoreGeoBone bodyBone = CACHED_MODEL.getAnimationProcessor().getBone("Biped");
        if (bodyBone == null) bodyBone = CACHED_MODEL.getAnimationProcessor().getBone("Body");
        if (bodyBone == null) bodyBone = CACHED_MODEL.getAnimationProcessor().getBone("Body2");

        if (bodyBone != null) {
            // 몸체 위쪽에 머리가 있다고 가정
            float bodyY = bodyBone.getPivotY() / 16.0f;
            return bodyY + 0.4f;  // 몸체보다 약간 위
        }

        // 모든 bone을 못 찾으면 기본값 (거미 크기 기준 약 1.2블록 높이)
        return 1.2f;
    }

    /**
     * 블록 면 렌더링 (단일 쿼드)
     */
    private static void renderBlockFace(PoseStack poseStack, VertexConsumer buffer,
            int packedLight, int overlay, float size, float r, float g, float b, float alpha) {
        float s = size;
        var pose = poseStack.m_85850_();

        // 앞면 (Z+)
        buffer.m_252986_(pose.m_252922_(), -s, s, 0).m_85950_(r, g, b, alpha).m_7421_(0, 1).m_86008_(overlay).m_85969_(packedLight).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
        buffer.m_252986_(pose.m_252922_(), s, s, 0).m_85950_(r, g, b, alpha).m_7421_(1, 1).m_86008_(overlay).m_85969_(packedLight).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
        buffer.m_252986_(pose.m_252922_(), s, -s, 0).m_85950_(r, g, b, alpha).m_7421_(1, 0).m_86008_(overlay).m_85969_(packedLight).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
        buffer.m_252986_(pose.m_252922_(), -s, -s, 0).m_85950_(r, g, b, alpha).m_7421_(0, 0).m_86008_(overlay).m_85969_(packedLight).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
    }

    /**
     * Monster Form에서 플레이어 본체 위치 정보 계산
     *
     * @param player 플레이어 엔티티
     * @return float[2]: [0]=Y 오프셋, [1]=몸통 로컬 반폭. 실패 시 null
     */
    public static float[] getMonsterFormBodyOffset(Player player) {
        // 임시 애니메이터블 생성 (렌더러와 동일한 로직 사용)
        SpiderGeoAnimatable tempAnimatable = new SpiderGeoAnimatable(player);
        com.aldeto.mod.core.evolution.PlayerSpiderData data =
                com.aldeto.mod.core.evolution.SpiderCapability.getSpiderData(player).orElse(null);
        // Returns null when the player has no spider data or the model has no Biped, Body or Body2
        // bone.
        if (data == null) return null;
        tempAnimatable.setEvolution(data.getCurrentEvolution());

        // 캐시 로드 보장
        CACHED_MODEL.getBakedModel(CACHED_MODEL.getModelResource(tempAnimatable));

        // Biped / Body / Body2 순으로 몸통 bone 탐색
        software.bernie.geckolib.core.animatable.model.CoreGeoBone bodyBone =
                CACHED_MODEL.getAnimationProcessor().getBone("Biped");
        if (bodyBone == null) {
            bodyBone = CACHED_MODEL.getAnimationProcessor().getBone("Body");
        }
        if (bodyBone == null) {
            bodyBone = CACHED_MODEL.getAnimationProcessor().getBone("Body2");
        }
        if (bodyBone == null) return null;

        // pivotY를 블럭 단위로 변환 (예: 8.0 pixel → 0.5 블럭)
        float modelPivotY = bodyBone.getPivotY() / 16.0f;

        // Example: a pivot of 8 gives 0.5 blocks, so the offset is 1.5 - 0.5 = 1.0.
        float worldYOffset = 1.5f - modelPivotY;

        // 몸통 로컬 반폭 (기본값)
        float bodyHalfWidth = 0.4f;

        // 본 X 스케일이 있으면 반영
        if (bodyBone.getScaleX() != 1.0f) {
            // Example: a bone X scale of 1.5 widens the half-width from 0.4 to 0.6.
            bodyHalfWidth *= bodyBone.getScaleX();
        }

        return new float[]{ worldYOffset, bodyHalfWidth };
    }
}
