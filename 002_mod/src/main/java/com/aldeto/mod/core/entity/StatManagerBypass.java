/*
 * Applies damage to a living target on the server side only and ignores non-positive amounts.
 * dealDamage picks an element-specific source from DamageTypeRegistry when the attacker is living,
 * and otherwise uses the caller's default source.
 */
package com.aldeto.mod.core.entity;

import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.data.DamageTypeRegistry;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class StatManagerBypass {

    /**
     * 以给定的伤害源直接对目标造成能量伤害（仅服务端，伤害需大于 0）。
     */
    public static void dealEnergyDamage(LivingEntity target, Entity attacker, float damage, DamageSource defaultSource) {
        if (target.m_9236_().f_46443_ || damage <= 0) return;
        target.m_6469_(defaultSource, damage);
    }

    /**
     * 以特定的元素属性对目标造成伤害。如果 element 为 null，则使用 defaultSource。
     */
    public static void dealDamage(LivingEntity target, Entity attacker, float damage, DamageSource defaultSource, DamageElement element) {
        if (target.m_9236_().f_46443_ || damage <= 0) return;
        
        if (element == null) {
            target.m_6469_(defaultSource, damage);
            return;
        }

        // A non-living attacker skips the element lookup entirely, since the registry sources take
        // a LivingEntity.
        if (attacker instanceof LivingEntity livingAttacker) {
            // Only fire, water, earth and lightning map to their own sources, and any other
            // element keeps the default. A null result from the registry also falls through to the
            // default below.
            DamageSource elementSource = switch(element) {
                case FIRE -> DamageTypeRegistry.fire(livingAttacker, null);
                case WATER -> DamageTypeRegistry.water(livingAttacker, null);
                case EARTH -> DamageTypeRegistry.earth(livingAttacker, null);
                case LIGHTNING -> DamageTypeRegistry.lightning(livingAttacker, null);
                default -> defaultSource;
            };
            if (elementSource != null) {
                target.m_6469_(elementSource, damage);
                return;
            }
        }
        // 攻击者不是生物或元素伤害源为空时，使用默认伤害源
        target.m_6469_(defaultSource, damage);
    }
}
