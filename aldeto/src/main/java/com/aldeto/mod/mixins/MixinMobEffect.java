/*
 * Redirects the hurt call inside MobEffect.applyEffectTick so that poison ticks deal damage typed
 * as DamageTypeRegistry.POISON. The two entity references and the amount from the original source
 * are kept. Any other effect, or a failed registry or key lookup, falls through to the unmodified
 * hurt call, so the damage is never dropped.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.data.DamageTypeRegistry;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(MobEffect.class)
public abstract class MixinMobEffect {

    @Redirect(
            method = "applyEffectTick(Lnet/minecraft/world/entity/LivingEntity;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z")
    )
    private boolean redirectPoisonDamage(LivingEntity entity, DamageSource originalSource, float amount,
                                         // 以下是目标方法的参数
                                         LivingEntity target, int amplifier) {

        // 获取效果实例，判断是否为 Poison
        MobEffectInstance effect = target.m_21124_(MobEffects.f_19614_);

        // 如果确实是 Poison 效果
        if ((Object) this == MobEffects.f_19614_ && effect != null && effect.m_19564_() == amplifier) {

            // Reads the damage-type registry through the level's registry access; orElse(null)
            // sends a missing registry to the fallback below.
            Registry<DamageType> registry = entity.m_9236_().m_9598_()
                    .m_6632_(Registries.f_268580_)
                    .orElse(null);

            if (registry != null) {
                Optional<Holder.Reference<DamageType>> customHolder =
                        registry.m_203636_(DamageTypeRegistry.POISON);

                if (customHolder.isPresent()) {
                    // The new source passes the original's m_7639_ and m_7640_ in the same
                    // constructor order and swaps only the damage type.
                    DamageSource customPoisonSource = new DamageSource(
                            customHolder.get(),
                            originalSource.m_7639_(),
                            originalSource.m_7640_()
                    );
                    return entity.m_6469_(customPoisonSource, amount);
                }
            }
        }

        // 如果不是毒药，或者无法获取注册表，执行默认逻辑
        return entity.m_6469_(originalSource, amount);
    }
}
