/*
 * Intercepts incoming level-particle packets on the client. Those of one particle type with
 * m_132321_ equal to 1 become a cut effect in SpatialMagicRenderHandler instead of ordinary
 * particles.
 */
package com.aldeto.mod.mixins.client;

import com.aldeto.mod.client.gui.magic.SpatialMagicRenderHandler;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public class ClientLevelMixin {

   @Inject(method = "handleParticleEvent", at = @At("HEAD"), cancellable = true)
   private void onHandleParticlePacket(ClientboundLevelParticlesPacket pPacket, CallbackInfo ci) {
      if (pPacket.m_132322_().m_6012_() == ParticleTypes.f_123747_) {
         if (pPacket.m_132321_() == 1) {
            double x = pPacket.m_132314_();
            double y = pPacket.m_132315_();
            double z = pPacket.m_132316_();
            // The fields m_132317_ to m_132319_ are read as a direction vector, and m_132320_ as
            // the range.
            Vec3 direction = new Vec3(pPacket.m_132317_(), pPacket.m_132318_(), pPacket.m_132319_());
            double range = pPacket.m_132320_();
            
            SpatialMagicRenderHandler.addCutEffect(new Vec3(x, y, z), direction, range);

            // Cancelling stops the vanilla handler from also spawning the particle; packets that
            // fail either check fall through to it unchanged.
            ci.cancel();
         }
      }
   }
}
