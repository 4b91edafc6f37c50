package com.aldeto.mod.mixins;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.logic.AudioRadarTracker;
import com.aldeto.mod.core.skill.impl.passive.SilenceSkill;

import java.util.Map;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin on Entity to apply the Silence skill to sound playback.
 *
 * We intercept playSound on the ENTITY (not LivingEntity) so every entity's
 * sounds are reported to the Audio Radar tracker.
 *
 * Entity.playSound signature: playSound(SoundEvent, float volume, float pitch)
 * → void, can use cancellable + CallbackInfo.
 *
 * For mobs with the Silence skill, the volume is scaled by
 * SilenceSkill.getVolumeMultiplier(level); a multiplier of 0 or less
 * cancels the sound entirely.
 */
@Mixin(Entity.class)
public abstract class MixinLivingEntitySound
{
	/**
	 * The flag is per thread and starts as null, which is why it is read with Boolean.TRUE.equals.
	 */
	private static final ThreadLocal<Boolean> ALDETO_SILENCE_SKIP = new ThreadLocal<>();

	@Inject(method = "playSound(Lnet/minecraft/sounds/SoundEvent;FF)V",
			at = @At("HEAD"),
			cancellable = true)
	private void aldeto$onPlaySound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch, CallbackInfo ci)
	{
		Entity entity = (Entity) (Object) this;
			
		// Notify the Audio Radar tracker (runs before cancel so cancelled sounds still reveal the entity)
		AudioRadarTracker.onEntityPlaySound(entity, entity.m_20182_());
		// Only apply on the server side
		if (entity.m_9236_().f_46443_) return;

		// Skip the re-issued call made below with the reduced volume
		if (Boolean.TRUE.equals(ALDETO_SILENCE_SKIP.get())) return;
		
		int silenceLevel = getSilenceLevel(entity);
		if (silenceLevel > 0)
		{
			float multiplier = SilenceSkill.getVolumeMultiplier(silenceLevel);
			if (multiplier <= 0.0f)
			{
				ci.cancel();
				return;
			}

			// For example, volume 1.0 with multiplier 0.4 becomes 0.4.
			float newVolume = volume * multiplier;
			// If the volume is unchanged, the original call simply proceeds.
			if (Float.compare(newVolume, volume) != 0)
			{
				// The flag makes the re-issued playSound skip the silence logic instead of scaling
				// again and recursing. The radar is still notified for that call.
				ALDETO_SILENCE_SKIP.set(true);
				try
				{
					entity.m_5496_(sound, newVolume, pitch);
				}
				finally
				{
					// The flag is cleared even if the call throws, so later sounds on this thread
					// are not skipped.
					ALDETO_SILENCE_SKIP.set(false);
				}
				// The original is cancelled so only the reduced-volume sound plays.
				ci.cancel();
			}
		}
	}

	private int getSilenceLevel(Entity entity)
	{
		if (entity instanceof AldetoMob mob)
		{
			Map<String, Integer> skills = mob.getMobSkills();
			Integer level = skills.get("silence");
			return level != null ? level : 0;
		}
		return 0;
	}
}
