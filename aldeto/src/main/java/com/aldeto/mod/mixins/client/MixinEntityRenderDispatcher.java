/*
 * Draws the boxes of a player's part entities as wireframes, just before
 * EntityRenderDispatcher.render pops its pose. Only players with initialized spider data, a
 * non-human race and render race model enabled get them. Each box is placed relative to the
 * player, using positions interpolated by partialTicks.
 */
package com.aldeto.mod.mixins.client;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.entity.PartEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderDispatcher.class)
public class MixinEntityRenderDispatcher {

   @Inject(method = "render", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V", shift = At.Shift.BEFORE))
   private void aldeto$renderSpiderParts(Entity entity, double x, double y, double z, float f, float partialTicks, PoseStack ms, MultiBufferSource bufferIn, int packedLightIn, CallbackInfo ci) {
      if (entity instanceof Player player) {
         PlayerSpiderData data = SpiderCapability.get(player);
         if (data == null || !data.isInitialized() || data.isHumanRace() || !data.isRenderRaceModel()) return;

         PartEntity<?>[] parts = player.getParts();
         if (parts == null || parts.length <= 0) return;

         VertexConsumer buffer = bufferIn.m_6299_(RenderType.f_110371_);
         
         // The player's interpolated position, negated; adding a part's interpolated position
         // gives its offset, so a player at x 10.0 and a part at 11.5 translate by 1.5.
         double dx = -Mth.m_14139_(partialTicks, player.f_19790_, player.m_20185_());
         double dy = -Mth.m_14139_(partialTicks, player.f_19791_, player.m_20186_());
         double dz = -Mth.m_14139_(partialTicks, player.f_19792_, player.m_20189_());

         for (PartEntity<?> part : parts) {
            // Each part gets its own push and pop, so translations never accumulate and the outer
            // pose is left as found for the popPose that follows.
            ms.m_85836_();
            double partPosX = dx + Mth.m_14139_(partialTicks, part.f_19790_, part.m_20185_());
            double partPosY = dy + Mth.m_14139_(partialTicks, part.f_19791_, part.m_20186_());
            double partPosZ = dz + Mth.m_14139_(partialTicks, part.f_19792_, part.m_20189_());
            ms.m_85837_(partPosX, partPosY, partPosZ);
            
            // Shifting by minus the part's current position centres the box on the origin; the
            // translation above then places it.
            AABB box = part.m_20191_().m_82386_(-part.m_20185_(), -part.m_20186_(), -part.m_20189_());
            LevelRenderer.m_109646_(ms, buffer, box, 0.25F, 1.0F, 0.0F, 1.0F);
            ms.m_85849_();
         }
      }
   }
}
