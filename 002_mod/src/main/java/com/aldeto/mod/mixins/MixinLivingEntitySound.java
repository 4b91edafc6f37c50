/*
 * Intercepts Entity.playSound at HEAD, and every call is first reported to AudioRadarTracker.
 * Then, when the level flag f_46443_ is false, an AldetoMob's silence level picks a volume
 * multiplier from SilenceSkill. A multiplier of 0 or less cancels the sound, and a changed volume
 * is replayed through m_5496_ under a thread-local flag that makes the nested call skip this step.
 */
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
 * 无声 (Silence) 技能：
 * 拦截实体播放的声音并按技能等级降低其音量。
 */
@Mixin(Entity.class)
public abstract class MixinLivingEntitySound {

    // 用于避免递归调用（重新发声时再次进入 HEAD 注入）
    private static final ThreadLocal<Boolean> ALDETO_SILENCE_SKIP = new ThreadLocal<>();

    @Inject(method = "playSound(Lnet/minecraft/sounds/SoundEvent;FF)V", at = @At("HEAD"))
    private void aldeto$onPlaySound(SoundEvent sound, float volume, float pitch, CallbackInfo ci) {
        Entity entity = (Entity)(Object)this;

        // 声学雷达：记录声音事件（每次调用都记录，无论是否在客户端）
        AudioRadarTracker.onEntityPlaySound(entity, entity.m_20182_());

        if (entity.m_9236_().f_46443_) return;
        // The flag is true only during the replay below, so the nested entry still reports to the
        // radar but applies no second reduction.
        if (Boolean.TRUE.equals(ALDETO_SILENCE_SKIP.get())) return;

        int silenceLevel = getSilenceLevel(entity);
        if (silenceLevel <= 0) return;

        float multiplier = SilenceSkill.getVolumeMultiplier(silenceLevel);
        if (multiplier <= 0.0f) {
            // 完全静音：取消声音
            ci.cancel();
            return;
        }

        // Example: volume 1.0 with multiplier 0.5 is replayed at 0.5 and the original is
        // cancelled, while a multiplier of 1.0 leaves the volume equal and the original call
        // proceeds.
        float newVolume = volume * multiplier;
        if (Float.compare(newVolume, volume) != 0) {
            // 以新音量重新发声；标记位使重入的注入直接跳过
            ALDETO_SILENCE_SKIP.set(true);
            try {
                entity.m_5496_(sound, newVolume, pitch);
            } finally {
                // Reset in finally, so an exception in the replay cannot leave later sounds on
                // this thread skipping the silence step.
                ALDETO_SILENCE_SKIP.set(false);
            }
            // 取消原始 playSound 的后续执行，避免用原始音量发声
            ci.cancel();
        }
    }

    /**
     * Only AldetoMob has a silence level. Players and all other entities always return 0.
     */
    private int getSilenceLevel(Entity entity) {
        if (entity instanceof AldetoMob mob) {
            Map<String, Integer> skills = mob.getMobSkills();
            Integer level = skills.get("silence");
            return level != null ? level : 0;
        }
        return 0;
    }
}
