/*
 * Adds extra render passes for living entities and toggles player-model part visibility around
 * each render call. After the model's renderToBuffer call, onRenderLiving draws the same model
 * again: pale skin for vampire players, white wool under the thread-bind effect, a stone layer
 * whose alpha follows the petrification ratio, and stone or magma overlays for active wrap skills.
 * A HEAD hook on render hides vanilla player-model parts when a race model is drawn, and a RETURN
 * hook makes all parts visible again under the same guard. Spider data, SpiderGeoHelper's shared
 * IS_RENDERING flag and the current evolution id decide which parts stay visible.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.client.renderer.SpiderGeoHelper;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * LivingEntityRenderer的Mixin
 * 
 * - 吸血鬼种族、蛛丝束缚、石化以及地龙/火龙包覆的叠加渲染
 * - 渲染种族模型时隐藏原版玩家模型
 * - 当SpiderGeoHelper.IS_RENDERING标志设置时，只隐藏部分部件
 */
@Mixin(LivingEntityRenderer.class)
public abstract class MixinLivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M> 
{
 /**
  * The thread-bind pass redraws the model with this texture instead of the entity's own skin.
  */
 private static final ResourceLocation WHITE_WOOL_TEXTURE = new ResourceLocation("minecraft", "textures/block/white_wool.png");
 /**
  * Index 0 is shared by the petrification layer and the terra wrap overlay, so changing it changes
  * both.
  */
 private static final ResourceLocation[] TERRA_WRAP_TEXTURES = {new ResourceLocation("minecraft", "textures/block/stone.png"), new ResourceLocation("minecraft", "textures/block/cobblestone.png"), new ResourceLocation("minecraft", "textures/block/sand.png"), new ResourceLocation("minecraft", "textures/block/dirt.png"), new ResourceLocation("minecraft", "textures/block/stone_bricks.png")};
 /**
  * The flame wrap overlay draws with index 0.
  */
 private static final ResourceLocation[] FLAME_WRAP_TEXTURES = {new ResourceLocation("aldeto", "textures/block/magma_static.png"), new ResourceLocation("minecraft", "textures/block/fire_0.png")};

 protected MixinLivingEntityRenderer(EntityRendererProvider.Context context) 
 {
  super(context); // 构造函数转发到EntityRenderer
 }
 
 // ==================== 吸血鬼态渲染 ====================
 
 /**
  * 将吸血鬼种族玩家渲染为苍白的皮肤
  * 在模型渲染之后使用白色覆盖层重新渲染皮肤
  */
 @Inject(method = "render*", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V", shift = At.Shift.AFTER))
 public void onRenderLiving(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight, CallbackInfo ci)
 {
  // The injection point sits just after the model's renderToBuffer call inside render, so each
  // pass below draws the already posed model a second time on top of the normal pass.
  if (entity == null) return;
  
  // 检查这是否是种族为吸血鬼的AbstractClientPlayer
  if (entity instanceof net.minecraft.client.player.AbstractClientPlayer player) 
  {
   // Null or uninitialised data skips the pale pass. The overlay is built from the values 0.18 and
   // false and combined with the player's own skin texture.
   PlayerSpiderData data = SpiderCapability.get(player);
   
   if (data != null && data.isInitialized() && data.isVampireRace()) 
   {
    // 使用玩家皮肤再次渲染
    // 白色覆盖层使皮肤显得苍白
    int paleOverlay = OverlayTexture.m_118093_(OverlayTexture.m_118088_(0.18f), OverlayTexture.m_118096_(false));
    com.mojang.blaze3d.vertex.VertexConsumer skinBuffer = buffer.m_6299_(RenderType.m_110458_(player.m_108560_()));
    
    poseStack.m_85836_();
    this.m_7200_().m_7695_(poseStack, skinBuffer, packedLight, paleOverlay, 1.0F, 1.0F, 1.0F, 1.0F);
    poseStack.m_85849_();
   }
  }
  
  // 检查实体是否有蛛丝束缚效果，有则以白色羊毛纹理覆盖渲染
  boolean hasEffect = entity.m_21023_(com.aldeto.mod.data.EffectRegistry.SPIDER_THREAD_BIND.get());
  // Unlike the vampire pass, this pass and the stone layer apply to any living entity, not only
  // players.
  if (hasEffect) 
  {
   // 使用羊毛纹理渲染，而不仅仅是一种颜色白色
   com.mojang.blaze3d.vertex.VertexConsumer vertexConsumer = buffer.m_6299_(RenderType.m_110458_(WHITE_WOOL_TEXTURE));
   // The stone and wrap passes use this same overlay call, with the entity and 0.0f.
   int overlay = LivingEntityRenderer.m_115338_(entity, 0.0f);
   poseStack.m_85836_();
   this.m_7200_().m_7695_(poseStack, vertexConsumer, packedLight, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
   poseStack.m_85849_();
  }
  
  // 石化渲染：渲染石头效果在实体之上
  float petrificationField = com.aldeto.mod.core.logic.PetrificationFieldHandler.getField(entity);
  // A field of zero or less draws no stone layer.
  if (petrificationField > 0) 
  {
   // Example with max 100: a field of 50 gives 0.5 * 0.7 = 0.35 alpha, and a field of 200 clamps
   // to 1.0, giving the 0.7 ceiling.
   float maxField = com.aldeto.mod.core.logic.PetrificationFieldHandler.getMaxField(entity);
   // 随着石化累积提高不透明度
   float alpha = Math.min(petrificationField / maxField, 1.0f) * 0.7f; // 最高70%不透明
   
   // 使用石头纹理
   net.minecraft.resources.ResourceLocation stoneTexture = TERRA_WRAP_TEXTURES[0]; // 石头
   // This pass and both wrap overlays use m_110473_ rather than the m_110458_ used by the skin and
   // wool passes. The computed alpha is passed as the last colour argument.
   RenderType stoneRenderType = RenderType.m_110473_(stoneTexture);
   com.mojang.blaze3d.vertex.VertexConsumer stoneVertexConsumer = buffer.m_6299_(stoneRenderType);
   
   int stoneOverlay = LivingEntityRenderer.m_115338_(entity, 0.0f);
   poseStack.m_85836_();
   
   // 渲染石头效果在实体之上作为叠加
   this.m_7200_().m_7695_(poseStack, stoneVertexConsumer, packedLight, stoneOverlay, 1.0f, 1.0f, 1.0f, alpha);
   poseStack.m_85849_();
  }
  
  // 渲染包覆效果
  if (entity instanceof net.minecraft.client.player.AbstractClientPlayer abstractClientPlayer)
  {
   // Spider data is read again because this block also runs for players who are not vampires. Only
   // initialised data reaches the wrap checks.
   PlayerSpiderData data = SpiderCapability.get(abstractClientPlayer);
   if (data != null && data.isInitialized())
   {
    // 地龙包覆：在玩家模型上渲染石头覆盖
    if (data.isEarthWyrmTerraWrapActive())
    {
     // When both wraps are active, the stone and magma overlays are drawn one after the other in
     // this order.
     renderTerraWrapOverlayForSteveModel(poseStack, buffer, packedLight, entityYaw, (PlayerModel<?>)(Object)this.m_7200_(), abstractClientPlayer);
    }
    
    // 火龙包覆：在玩家模型上渲染火焰覆盖
    if (data.isFireWyrmFlameWrapActive())
    {
     renderFlameWrapOverlayForSteveModel(poseStack, buffer, packedLight, entityYaw, (PlayerModel<?>)(Object)this.m_7200_(), abstractClientPlayer);
    }
   }
  }
 }

 /**
  * 在玩家模型上渲染地龙包覆的石头覆盖（头部和帽子层除外）
  */
 private void renderTerraWrapOverlayForSteveModel(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, float yaw, PlayerModel<?> model, net.minecraft.client.player.AbstractClientPlayer player) 
 {
  // 暂时隐藏头部和帽子层
  boolean wasHeadVisible = model.f_102808_.f_104207_; // 头部
  // The previous visibility is saved rather than assumed, so parts already hidden by
  // aldeto$hideVanillaModel stay hidden after restore.
  model.f_102808_.f_104207_ = false;
  
  // When the hat part is null, the saved true is never used, because the restore below has the
  // same null guard.
  boolean wasHatVisible = (model.f_102809_ != null) ? model.f_102809_.f_104207_ : true; // 帽子层
  if (model.f_102809_ != null) 
  {
   model.f_102809_.f_104207_ = false;
  }
  
  // 使用石头纹理渲染覆盖
  RenderType renderType = RenderType.m_110473_(TERRA_WRAP_TEXTURES[0]);
  com.mojang.blaze3d.vertex.VertexConsumer vertexConsumer = bufferSource.m_6299_(renderType);
  // The stone wrap uses a fixed alpha of 0.5 whatever the petrification field, while head and hat
  // stay hidden for this pass only.
  int overlay = LivingEntityRenderer.m_115338_(player, 0.0f);
  
  poseStack.m_85836_();
  
  // 渲染石头覆盖 (alpha 0.5)
  model.m_7695_(poseStack, vertexConsumer, packedLight, overlay, 1.0F, 1.0F, 1.0F, 0.5f);
  poseStack.m_85849_();
  
  // 恢复模型部件可见性
  model.f_102808_.f_104207_ = wasHeadVisible;
  if (model.f_102809_ != null) 
  {
   model.f_102809_.f_104207_ = wasHatVisible;
  }
 }
 
 /**
  * 在玩家模型上渲染火龙包覆的火焰覆盖（头部和帽子层除外）
  */
 private void renderFlameWrapOverlayForSteveModel(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, float yaw, PlayerModel<?> model, net.minecraft.client.player.AbstractClientPlayer player) 
 {
  // 暂时隐藏头部和帽子层
  boolean wasHeadVisible = model.f_102808_.f_104207_; // 头部
  model.f_102808_.f_104207_ = false;
  
  boolean wasHatVisible = (model.f_102809_ != null) ? model.f_102809_.f_104207_ : true; // 帽子层
  // When both wraps are active, this runs after the terra overlay has already restored head and
  // hat. It therefore saves and hides them again from the same state as before any overlay.
  if (model.f_102809_ != null) 
  {
   model.f_102809_.f_104207_ = false;
  }
  
  // 使用岩浆纹理渲染覆盖
  RenderType renderType = RenderType.m_110473_(FLAME_WRAP_TEXTURES[0]);
  com.mojang.blaze3d.vertex.VertexConsumer vertexConsumer = bufferSource.m_6299_(renderType);
  int overlay = LivingEntityRenderer.m_115338_(player, 0.0f);
  
  poseStack.m_85836_();
  
  // 以暖橙色染色渲染覆盖 (1.0f, 0.8f, 0.2f, alpha 0.6f)
  model.m_7695_(poseStack, vertexConsumer, packedLight, overlay, 1.0F, 0.8F, 0.2F, 0.6f);
  
  poseStack.m_85849_();
  
  // 恢复模型部件可见性
  model.f_102808_.f_104207_ = wasHeadVisible;
  if (model.f_102809_ != null) 
  {
   model.f_102809_.f_104207_ = wasHatVisible;
  }
 }
 
 // 渲染种族模型时隐藏原版玩家模型
 @Inject(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V", at = @At("HEAD"))
 private void aldeto$hideVanillaModel(LivingEntity livingEntity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, CallbackInfo ci)
 {
  // Parts hidden here stay hidden through the normal model pass and through onRenderLiving's
  // overlays, which draw the same model, until the RETURN hook restores them.
  if (livingEntity instanceof net.minecraft.client.player.AbstractClientPlayer player)
  {
   // Any throwable is caught and logged, so a failure here does not abort rendering of the player.
   try 
   {
    PlayerSpiderData data = SpiderCapability.get(player);
    // This guard must stay identical to the one in aldeto$restoreVanillaModel; otherwise parts
    // hidden here would never be made visible again.
    if (data == null || !data.isInitialized() || data.isHumanRace() || data.isVampireRace()) return;
     
    // 仅在启用种族模型渲染时处理
    if (data.isRenderRaceModel()) 
    {
     LivingEntityRenderer<net.minecraft.client.player.AbstractClientPlayer, ?> self = (LivingEntityRenderer<net.minecraft.client.player.AbstractClientPlayer, ?>) (Object) this;
     // Only a PlayerModel is changed; other model types render as they are.
     if (self.m_7200_() instanceof net.minecraft.client.model.PlayerModel<?> model) 
     {
      // The flag is read on every call. When it is set, only the legs and leg layers are hidden;
      // when it is not, the whole model is hidden.
      boolean isSpiderContext = SpiderGeoHelper.IS_RENDERING.get();
      
      if (isSpiderContext) 
      {
       // 在SpiderGeoHelper渲染上下文中，根据当前进化决定隐藏哪些部件
       Evolution currentEvo = data.getCurrentEvolution();
       // Ids are matched by lowercase substring, so any evolution id containing "oni", in any
       // case, keeps the model visible.
       boolean isOni = currentEvo != null && currentEvo.getId().toLowerCase().contains("oni");
       boolean isSnailFinal = currentEvo != null && currentEvo.getId().toLowerCase().contains("corn_carapace_princess");
       // isRenderingOni is consulted only in this branch. The other branch checks the evolution id
       // alone.
       boolean isOniPreview = SpiderGeoHelper.isRenderingOni(); 

       if (isSnailFinal || isOni || isOniPreview) 
       {
        // oni、corn_carapace_princess 或 oni 预览时保持原版模型可见
       } 
       else
       {
        // 其他进化：隐藏腿部及裤腿层，并取消幼年状态
        model.f_102814_.f_104207_ = false; // 左腿
        model.f_102813_.f_104207_ = false; // 右腿
        model.f_103376_.f_104207_ = false; // 左裤腿层
        model.f_103377_.f_104207_ = false; // 右裤腿层
        model.f_102610_ = false;          // 非幼年
       }
      } 
      else 
      {
       // 非SpiderGeoHelper上下文：隐藏整个原版模型
       
       // oni 和 corn_carapace_princess 除外
       Evolution currentEvo = data.getCurrentEvolution();
       boolean isOni = currentEvo != null && currentEvo.getId().toLowerCase().contains("oni");
       boolean isSnailFinal = currentEvo != null && currentEvo.getId().toLowerCase().contains("corn_carapace_princess");

       if (isOni || isSnailFinal) 
       {
        // Don't hide the model
       } 
       else 
       {
        // Outside the IS_RENDERING context, every part is hidden at once with m_8009_(false), and
        // the RETURN hook reverses this with m_8009_(true).
        model.m_8009_(false);
       }
      }
     }
    }
   } 
   catch (Throwable t) 
   {
    com.aldeto.mod.AldeToMod.LOGGER.error("[MixinLivingEntityRenderer] hideVanillaModel CRASHED", t);
   }
  }
 }
 
 // 渲染后恢复原版模型可见性
 @Inject(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V", at = @At("RETURN"))
 private void aldeto$restoreVanillaModel(LivingEntity livingEntity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, CallbackInfo ci)
 {
  if (livingEntity instanceof net.minecraft.client.player.AbstractClientPlayer player)
  {
   try 
   {
    PlayerSpiderData data = SpiderCapability.get(player);
    // Past this guard, visibility is restored whatever the evolution or the IS_RENDERING value.
    // The oni and corn_carapace_princess cases, which hid nothing, also receive m_8009_(true).
    if (data == null || !data.isInitialized() || data.isHumanRace() || data.isVampireRace()) return;
     
    // 渲染后恢复可见性
    if (data.isRenderRaceModel()) 
    {
     LivingEntityRenderer<net.minecraft.client.player.AbstractClientPlayer, ?> self = (LivingEntityRenderer<net.minecraft.client.player.AbstractClientPlayer, ?>) (Object) this;
     if (self.m_7200_() instanceof net.minecraft.client.model.PlayerModel<?> model) 
     {
      model.m_8009_(true); // 恢复所有部件可见
     }
    }
   } 
   catch (Throwable t) 
   {
    // Logging here means a failed restore does not abort rendering of the player.
    com.aldeto.mod.AldeToMod.LOGGER.error("[MixinLivingEntityRenderer] restoreVanillaModel CRASHED", t);
   }
  }
 }
}
