/*
 * Defines the thread bind effect. The holder's movement speed is zeroed by an attribute modifier,
 * and once a second it takes a small damage scaled by the applier's attack stat. The applier comes
 * from EffectSourceManager; only a player applier with spider data supplies an attack value, and
 * all others use 10. The damage type falls back from the mod's poison type, to a vanilla indirect
 * magic source naming the applier, to a source with no entity when there is no applier.
 */
package com.aldeto.mod.core.logic.effect;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.data.DamageTypeRegistry;

import java.util.function.Consumer;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;

/**
 * 丝线束缚效果 - 无法移动 + 每秒造成毒伤害
 * 伤害随施加者攻击力提升：每10点攻击力造成0.15伤害
 */
public class ThreadBindEffect extends MobEffect {

    /** 默认攻击力 */
    private static final int DEFAULT_ATTACK = 10;

    /**
     * As in ParalysisEffect, MULTIPLY_TOTAL with -1.0 scales the speed total by 0, under its own
     * fixed UUID.
     */
    public ThreadBindEffect() {
        super(MobEffectCategory.HARMFUL, 0xFFFFFF); // 白色，吊丝/蛛网视觉

        // 速度降低100%（完全无法移动）
        this.m_19472_(Attributes.f_22279_, "7107DE5E-7CE8-4030-940E-514C1F160890",
                -1.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        // 服务端造成伤害
        if (entity.m_9236_().f_46443_) {
            return;
        }

        // 获取施加者
        LivingEntity attacker = EffectSourceManager.getSource(entity, this);

        // 获取玩家攻击力（如果是玩家施法的技能）
        float attackStat = DEFAULT_ATTACK;
        if (attacker instanceof Player player) {
            // A player without spider data counts as 10.
            attackStat = SpiderCapability.getSpiderData(player)
                    .map(PlayerSpiderData::getAttack)
                    .orElse(DEFAULT_ATTACK);
        }

        // 计算伤害：0.15 × 攻击力 / 10
        float baseDamage = 0.15f;
        // attackStat is a float, so the division keeps fractions: attack 25 gives 2.5 and 0.375
        // damage, while the default 10 gives 0.15.
        float attackMultiplier = attackStat/10 ;
        float dotDamage = baseDamage * attackMultiplier;

        // An attack of 0 or below yields no positive damage, so nothing is dealt.
        if (dotDamage > 0) {
            // 获取伤害类型
            Registry<DamageType> registry =
                    entity.m_9236_().m_9598_().m_6632_(Registries.f_268580_).orElse(null);

            if (registry != null) {
                var poisonKey = registry.m_203636_(DamageTypeRegistry.POISON);
                if (poisonKey.isPresent()) {
                    DamageSource source =
                            new DamageSource(poisonKey.get(), attacker, null);
                    // Unlike the other effects here, motion is not saved and restored around the
                    // hit.
                    entity.m_6469_(source, dotDamage);
                } else if (attacker != null) {
                    entity.m_6469_(entity.m_269291_().m_269104_(attacker, attacker), dotDamage);
                } else {
                    // With no applier known, this source is used because it takes no entity
                    // arguments.
                    entity.m_6469_(entity.m_269291_().m_269425_(), dotDamage);
                }
            } else if (attacker != null) {
                entity.m_6469_(entity.m_269291_().m_269104_(attacker, attacker), dotDamage);
            } else {
                entity.m_6469_(entity.m_269291_().m_269425_(), dotDamage);
            }
        }
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Fires on ticks where the remaining duration is a multiple of 20, so an effect lasting
        // 100 ticks hits about five times, roughly once a second.
        return duration % 20 == 0; // 每秒触发一次
    }

    @Override
    public void initializeClient(Consumer<IClientMobEffectExtensions> consumer) {
        consumer.accept(new IClientMobEffectExtensions() {
            // Reuses the vanilla 16×16 cobweb block texture.
            private static final ResourceLocation TEXTURE = new ResourceLocation("minecraft", "textures/block/cobweb.png");

            @Override
            public boolean renderInventoryIcon(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen, GuiGraphics graphics, int x, int y, int blitOffset) {
                // Drawn one pixel further in than the 18×18 icons, at x + 1 and y + 7, to centre
                // the smaller texture in the same slot.
                graphics.m_280163_(TEXTURE, x + 1, y + 7, 0.0F, 0.0F, 16, 16, 16, 16);
                return true;
            }

            @Override
            public boolean renderGuiIcon(MobEffectInstance instance, Gui gui, GuiGraphics graphics, int x, int y, float z, float alpha) {
                graphics.m_280163_(TEXTURE, x + 4, y + 4, 0.0F, 0.0F, 16, 16, 16, 16);
                return true;
            }
        });
    }
}
