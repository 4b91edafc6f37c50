package com.aldeto.mod.core.logic.effect;

import com.aldeto.mod.data.DamageTypeRegistry;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;

/**
 * 自定义毒效果
 * Custom Poison Effect
 */
public class SpiderPoisonEffect extends MobEffect {

    /** Persistent data key holding the per-tick damage of the latest full amplifier. */
    private static final String DAMAGE_KEY = "SpiderPoisonDamagePerTick";

    public SpiderPoisonEffect() {
        super(MobEffectCategory.HARMFUL, 0x4B0082);  // 紫色，毒效果
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        if (!entity.m_6084_() || entity.f_20919_ > 0) {
            return;
        }
        // amplifier 存放的是每tick伤害浮点数的位表示
        float damagePerTick = Float.intBitsToFloat(amplifier);
        // A saved or synced instance keeps only the amplifier's low byte, which no longer holds
        // the float's bits, so the value read from a full amplifier is kept in the entity's
        // persistent data (saved with it) and read back for a byte-sized one.
        if (amplifier != (byte) amplifier) {
            entity.getPersistentData().m_128350_(DAMAGE_KEY, damagePerTick);
        } else {
            damagePerTick = entity.getPersistentData().m_128457_(DAMAGE_KEY);
        }
        if (damagePerTick > 0) {
            // 使用自定义毒伤害源
            Registry<DamageType> registry =
                    entity.m_9236_().m_9598_().m_6632_(Registries.f_268580_).orElse(null);
            // Without the damage type registry no damage is dealt at all, unlike when only the
            // custom type is missing.
            if (registry == null) return;
            Optional<Holder.Reference<DamageType>> customHolder =
                    registry.m_203636_(DamageTypeRegistry.POISON);

            if (customHolder.isPresent()) {
                LivingEntity attacker = EffectSourceManager.getSource(entity, this);
                DamageSource source =
                        new DamageSource(customHolder.get(), attacker, null);
                // Motion is saved and restored around the hit, so poison damage adds no knockback.
                Vec3 motion = entity.m_20184_();
                entity.m_6469_(source, damagePerTick * 20);
                entity.m_20256_(motion);
                entity.f_19864_ = true;
            } else {
                // 如果自定义伤害源未注册，回退到原版间接魔法伤害
                LivingEntity attacker = EffectSourceManager.getSource(entity, this);
                Vec3 motion = entity.m_20184_();
                // This fallback uses the indirect magic source with the attacker as both entities.
                // Motion is restored the same way.
                entity.m_6469_(entity.m_269291_().m_269104_(attacker, attacker), damagePerTick * 20);
                entity.m_20256_(motion);
                entity.f_19864_ = true;
            }
        }
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Equal hits every tick would mostly be stopped by the hurt cooldown, so damage applies
        // once a second as damagePerTick × 20; 0.05f gives 1.0 per second.
        return duration % 20 == 0;  // 每秒应用一次
    }

    @Override
    public void initializeClient(Consumer<IClientMobEffectExtensions> consumer) {
        consumer.accept(new IClientMobEffectExtensions() {
            private static final ResourceLocation TEXTURE = new ResourceLocation("aldeto", "textures/mob_effect/spider_poison.png");

            @Override
            public boolean renderInventoryIcon(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen, GuiGraphics graphics, int x, int y, int blitOffset) {
                graphics.m_280163_(TEXTURE, x, y + 6, 0.0F, 0.0F, 18, 18, 18, 18);
                return true;
            }

            @Override
            public boolean renderGuiIcon(MobEffectInstance instance, Gui gui, GuiGraphics graphics, int x, int y, float z, float alpha) {
                graphics.m_280163_(TEXTURE, x + 3, y + 3, 0.0F, 0.0F, 18, 18, 18, 18);
                return true;
            }
        });
    }
}
