/*
 * Applies damage to a living target. dealDamage swaps in an element-specific source from
 * DamageTypeRegistry when the attacker is a living entity and the registry returns a source for
 * that element.
 */
package com.aldeto.mod.core.entity;

import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.data.DamageTypeRegistry;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * 伤害通道：能量伤害直接使用给定的 DamageSource，
 * 元素伤害在攻击者为生物时改用自定义元素 DamageSource。
 */
public class StatManagerBypass {

    public static void dealEnergyDamage(LivingEntity target, Entity attacker, float damage, DamageSource source) {
        // This returns before any hurt call when the level's f_46443_ flag is set or the damage is
        // zero or negative.
        if (target.m_9236_().f_46443_ || damage <= 0f) return;
        target.m_6469_(source, damage);
    }

    public static void dealDamage(LivingEntity target, Entity attacker, float damage, DamageSource source, DamageElement element) {
        if (target.m_9236_().f_46443_ || damage <= 0f) return;
        // A null element keeps the caller's source unchanged.
        if (element == null) {
            target.m_6469_(source, damage);
            return;
        }
        // 使用 DamageTypeRegistry 构造元素伤害源
        if (attacker instanceof LivingEntity le) {
            DamageSource elementSrc = switch (element) {
                case FIRE -> DamageTypeRegistry.fire(le, null);
                case WATER -> DamageTypeRegistry.water(le, null);
                case EARTH -> DamageTypeRegistry.earth(le, null);
                case LIGHTNING -> DamageTypeRegistry.lightning(le, null);
                case ROT -> DamageTypeRegistry.rot(le, null);
                // Elements without a case here keep the caller's source.
                default -> source;
            };
            if (elementSrc != null) {
                target.m_6469_(elementSrc, damage);
                return;
            }
        }
        // This is reached when the attacker is not a LivingEntity or the registry returned null,
        // so the damage is still applied once, with the original source.
        target.m_6469_(source, damage);
    }
}
