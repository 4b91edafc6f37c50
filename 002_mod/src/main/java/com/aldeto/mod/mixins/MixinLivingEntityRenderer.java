/*
 * Client-side hooks on LivingEntityRenderer. Right after the entity model is drawn inside render,
 * an entity under SPIDER_THREAD_BIND is drawn a second time with the white wool texture. An
 * initialized player can also get translucent terra-wrap or flame-wrap passes over the same model.
 * Around the six-argument render, a HEAD hook hides parts or all of a race-model player's
 * PlayerModel and a RETURN hook shows the model again. Both hooks use the same guards so that
 * changes are undone in the same call, and their failures are logged and swallowed so rendering
 * continues.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.client.renderer.SpiderGeoHelper;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.data.EffectRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
public abstract class MixinLivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>>
        extends EntityRenderer<T> implements RenderLayerParent<T, M> {

    protected MixinLivingEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Texture for the thread-bind redraw; it stands in for the entity's own texture during that
     * second pass.
     */
    private static final ResourceLocation WHITE_WOOL_TEXTURE =
            new ResourceLocation("minecraft", "textures/block/white_wool.png");

    // 大地龙腹甲覆盖贴图
    private static final ResourceLocation[] TERRA_WRAP_TEXTURES = {
        new ResourceLocation("minecraft", "textures/block/stone.png"),
        new ResourceLocation("minecraft", "textures/block/cobblestone.png"),
        new ResourceLocation("minecraft", "textures/block/sand.png"),
        new ResourceLocation("minecraft", "textures/block/dirt.png"),
        new ResourceLocation("minecraft", "textures/block/stone_bricks.png")
    };

    // 炎龙火能护甲覆盖贴图
    private static final ResourceLocation[] FLAME_WRAP_TEXTURES = {
        new ResourceLocation("aldeto", "textures/block/magma_static.png"),
        new ResourceLocation("minecraft", "textures/block/fire_0.png")
    };

    // ==================== 蛛丝束缚效果 ====================
    @Inject(
            method = "render*",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/model/EntityModel;renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V",
                    shift = At.Shift.AFTER)
    )
    public void onRenderLiving(T entity, float entityYaw, float partialTicks, PoseStack poseStack,
                               MultiBufferSource buffer, int packedLight, CallbackInfo ci) {
        // Injected after each renderToBuffer call in every render method matched by render*, so
        // the extra passes reuse the pose stack state of the main model draw.
        if (entity == null) return;

        // ===== 蛛丝束缚效果 =====
        boolean hasEffect = entity.m_21023_(EffectRegistry.SPIDER_THREAD_BIND.get());

        // The redraw uses white color multipliers and alpha 1.0, so the wool texture covers the
        // model opaquely; the push and pop pair keeps any pose change local.
        if (hasEffect) {
            VertexConsumer vertexConsumer = buffer.m_6299_(
                    RenderType.m_110458_(WHITE_WOOL_TEXTURE)
            );

            int overlay = LivingEntityRenderer.m_115338_(entity, 0.0F);

            poseStack.m_85836_();
            this.m_7200_().m_7695_(
                    poseStack,
                    vertexConsumer,
                    packedLight,
                    overlay,
                    1.0F, 1.0F, 1.0F,
                    1.0F
            );
            poseStack.m_85849_();
        }

        // ===== 对玩家实体渲染腹甲/护甲覆盖 =====
        if (entity instanceof AbstractClientPlayer player) {
            // An absent or uninitialized capability ends the whole hook here, after the
            // thread-bind pass has already been drawn.
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data == null || !data.isInitialized()) return;
            // 大地龙腹甲覆盖
            if (data.isEarthWyrmTerraWrapActive()) {
                // The cast assumes the model behind a client player's renderer is a PlayerModel.
                renderTerraWrapOverlayForSteveModel(poseStack, buffer, packedLight, entityYaw,
                        (PlayerModel<?>) (Object) this.m_7200_(),
                        (AbstractClientPlayer) entity);
            }
            // 炎龙火能护甲覆盖
            if (data.isFireWyrmFlameWrapActive()) {
                // The two flags are checked independently, so a player with both gets the terra
                // pass and then the flame pass drawn over it.
                renderFlameWrapOverlayForSteveModel(poseStack, buffer, packedLight, entityYaw,
                        (PlayerModel<?>) (Object) this.m_7200_(),
                        (AbstractClientPlayer) entity);
            }
        }
    }

    /**
     * 渲染大地龙腹甲皮肤覆盖。
     */
    private void renderTerraWrapOverlayForSteveModel(PoseStack poseStack, MultiBufferSource bufferSource,
                                                       int packedLight, float yaw,
                                                       PlayerModel<?> model,
                                                       AbstractClientPlayer player) {
        // 保存头部模型可见性（防止覆盖层影响头部渲染）
        boolean wasHeadVisible = model.f_102808_.f_104207_;
        // f_102808_ and f_102809_ are switched off only for this overlay pass, and their earlier
        // values are put back after drawing so the shared model renders normally next time.
        model.f_102808_.f_104207_ = false;

        // 保存帽子层可见性
        boolean wasHatVisible = model.f_102809_ != null ? model.f_102809_.f_104207_ : true;
        // A null f_102809_ is neither hidden nor restored, so its default of true is never
        // applied.
        if (model.f_102809_ != null) {
            model.f_102809_.f_104207_ = false;
        }

        // Only the first entry of the texture array is drawn.
        ResourceLocation texture = TERRA_WRAP_TEXTURES[0];
        RenderType renderType = RenderType.m_110473_(texture);
        VertexConsumer vertexConsumer = bufferSource.m_6299_(renderType);
        int overlay = LivingEntityRenderer.m_115338_(player, 0.0F);

        // Color multipliers stay at 1.0 and alpha is 0.5, so the texture shows with its own colors
        // at half opacity.
        poseStack.m_85836_();
        // 50% 透明度
        model.m_7695_(poseStack, vertexConsumer, packedLight, overlay, 1.0F, 1.0F, 1.0F, 0.5F);
        poseStack.m_85849_();

        // 恢复模型可见性
        model.f_102808_.f_104207_ = wasHeadVisible;
        if (model.f_102809_ != null) {
            model.f_102809_.f_104207_ = wasHatVisible;
        }
    }

    /**
     * 渲染炎龙火能护甲皮肤覆盖。
     * 使用橙红色调，60% 透明度。
     */
    private void renderFlameWrapOverlayForSteveModel(PoseStack poseStack, MultiBufferSource bufferSource,
                                                       int packedLight, float yaw,
                                                       PlayerModel<?> model,
                                                       AbstractClientPlayer player) {
        // Same save, hide and restore of f_102808_ and f_102809_ as the terra pass; only the
        // texture and color values differ.
        boolean wasHeadVisible = model.f_102808_.f_104207_;
        model.f_102808_.f_104207_ = false;

        boolean wasHatVisible = model.f_102809_ != null ? model.f_102809_.f_104207_ : true;
        if (model.f_102809_ != null) {
            model.f_102809_.f_104207_ = false;
        }

        ResourceLocation texture = FLAME_WRAP_TEXTURES[0];
        RenderType renderType = RenderType.m_110473_(texture);
        VertexConsumer vertexConsumer = bufferSource.m_6299_(renderType);
        int overlay = LivingEntityRenderer.m_115338_(player, 0.0F);

        // Red stays at 1.0 while green is scaled to 0.8 and blue to 0.2, giving the warm tint.
        // Alpha 0.6 leaves the texture 40 percent transparent.
        poseStack.m_85836_();
        // 橙红色调 + 60% 透明度
        model.m_7695_(poseStack, vertexConsumer, packedLight, overlay, 1.0F, 0.8F, 0.2F, 0.6F);
        poseStack.m_85849_();

        model.f_102808_.f_104207_ = wasHeadVisible;
        if (model.f_102809_ != null) {
            model.f_102809_.f_104207_ = wasHatVisible;
        }
    }

    // ==================== 隐藏原版模型逻辑 ====================

    /**
     * 在 render() HEAD 处隐藏原版模型。
     * 玩家判断条件：isInitialized + !isHumanRace + isRenderRaceModel。
     */
    @Inject(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"))
    private void aldeto$hideVanillaModel(LivingEntity livingEntity, float entityYaw, float partialTick,
                                            PoseStack poseStack, MultiBufferSource bufferSource,
                                            int packedLight, CallbackInfo ci) {
        // Runs before any model drawing in this render call, so whatever is hidden here is skipped
        // by the vanilla pass.
        if (livingEntity instanceof AbstractClientPlayer player) {
          try {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data == null || !data.isInitialized()) return;
            if (data.isHumanRace()) return; // Steve 原生模型，不处理

            // 只处理渲染种族模型的玩家
            if (!data.isRenderRaceModel()) return;

            // The mixin instance is cast back to the real renderer type to reach its model.
            LivingEntityRenderer<AbstractClientPlayer, ?> self = (LivingEntityRenderer<AbstractClientPlayer, ?>) (Object) this;

            if (self.m_7200_() instanceof PlayerModel<?> model) {
                Evolution evolution = data.getCurrentEvolution();

                // Any evolution whose id contains oni in any letter case keeps the vanilla model;
                // a null evolution counts as not oni.
                boolean isOni = evolution != null && evolution.getId().toLowerCase().contains("oni");

                // 检查调用栈：判断是否处于 SpiderGeoHelper 的渲染过程中
                boolean isSpiderContext = false;
                // The stack is walked on every qualifying render call; any frame whose class name
                // contains SpiderGeoHelper marks the call as coming from that helper.
                for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
                    if (element.getClassName().contains("SpiderGeoHelper")) {
                        isSpiderContext = true;
                        break;
                    }
                }

                if (isSpiderContext) {
                    // 蛛形渲染上下文：非鬼族且非鬼族预览时隐藏部分原版部件
                    boolean isOniPreview = SpiderGeoHelper.isRenderingOni();
                    // In that context, four parts are switched off and f_102610_ is cleared,
                    // unless the player is oni or the helper reports an oni render in progress.
                    if (!isOni && !isOniPreview) {
                        model.f_102814_.f_104207_ = false;
                        model.f_102813_.f_104207_ = false;
                        model.f_103376_.f_104207_ = false;
                        model.f_103377_.f_104207_ = false;
                        model.f_102610_ = false;
                    }
                } else if (!isOni) {
                    // 非蛛形上下文：非鬼族时隐藏整个模型
                    model.m_8009_(false);
                }
            }
          } catch (Throwable t) {
            // Catching Throwable keeps a failure here from aborting the render; the model stays in
            // whatever state was reached before the error.
            AldeToMod.LOGGER.error("[MixinLivingEntityRenderer] hideVanillaModel CRASHED", t);
          }
        }
    }

    /**
     * 在 render() RETURN 处恢复原版模型可见性。
     */
    @Inject(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("RETURN"))
    private void aldeto$restoreVanillaModel(LivingEntity livingEntity, float entityYaw, float partialTick,
                                               PoseStack poseStack, MultiBufferSource bufferSource,
                                               int packedLight, CallbackInfo ci) {
        // Uses the same guards as the hide hook, so visibility is reset only for players whose
        // model the hide hook could have changed.
        if (livingEntity instanceof AbstractClientPlayer player) {
          try {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data == null || !data.isInitialized()) return;
            if (data.isHumanRace()) return; // Steve 原生模型，不处理

            // 只恢复渲染了种族模型的玩家（isRenderRaceModel = true）
            if (!data.isRenderRaceModel()) return;

            LivingEntityRenderer<AbstractClientPlayer, ?> self = (LivingEntityRenderer<AbstractClientPlayer, ?>) (Object) this;

            // m_8009_(true) is applied no matter which branch of the hide hook ran.
            if (self.m_7200_() instanceof PlayerModel<?> model) {
                // 恢复模型可见性
                model.m_8009_(true);
            }
          } catch (Throwable t) {
            AldeToMod.LOGGER.error("[MixinLivingEntityRenderer] restoreVanillaModel CRASHED", t);
          }
        }
    }
}
