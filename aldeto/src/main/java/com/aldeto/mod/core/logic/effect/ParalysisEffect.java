/*
 * Defines the paralysis effect. It zeroes the holder's movement speed through an attribute
 * modifier. Every tick it clears horizontal motion while letting a fall continue, then deals a
 * small fixed damage credited to the entity that applied the effect. The damage uses the mod's
 * paralysis source when available and otherwise a vanilla magic source, and the motion is restored
 * after the hit.
 */
package com.aldeto.mod.core.logic.effect;

import com.aldeto.mod.data.DamageTypeRegistry;

import java.util.function.Consumer;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;

/**
 * 麻痹效果 - 无法移动
 * 同时造成每tick固定伤害
 */
public class ParalysisEffect extends MobEffect {

    /** 每tick固定伤害 */
    private static final float PARALYSIS_DAMAGE_PER_TICK = 0.1f;

    /**
     * MULTIPLY_TOTAL with -1.0 multiplies the attribute's total by 1 + (-1) = 0, and the fixed
     * UUID identifies this modifier on the attribute.
     */
    public ParalysisEffect() {
        super(MobEffectCategory.HARMFUL, 0x6600CC);

        // 速度降低100%（完全无法移动）
        this.m_19472_(Attributes.f_22279_, "AE5F0B26-3790-42FF-A27E-CC59DE89E198",
                -1.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        // 每tick保持静止
        entity.m_20334_(0.0, entity.m_20184_().f_82480_ < 0 ? entity.m_20184_().f_82480_ : 0.0, 0.0);
        entity.f_19864_ = true;

        if (entity.m_20184_().f_82480_ > 0.0) {
            entity.m_20334_(entity.m_20184_().f_82479_, 0.0, entity.m_20184_().f_82481_);
        }

        // ===== 每tick造成固定伤害 =====
        LivingEntity attacker = EffectSourceManager.getSource(entity, this);
        // Motion is captured after the freeze and before the damage, so any push a hit adds is
        // undone by the restore below.
        Vec3 motion = entity.m_20184_();
        // The attacker comes from EffectSourceManager and may be null; the fallback uses it as
        // both direct and indirect cause.
        DamageSource source = DamageTypeRegistry.paralysis(attacker, null);
        if (source != null) {
            // At 20 ticks per second this asks for 0.1 × 20 = 2.0 damage per second, though each
            // call still goes through the entity's normal hurt handling.
            entity.m_6469_(source, PARALYSIS_DAMAGE_PER_TICK);
        } else {
            // 兜底：使用原版魔法伤害
            entity.m_6469_(entity.m_269291_().m_269104_(attacker, attacker), PARALYSIS_DAMAGE_PER_TICK);
        }
        entity.m_20256_(motion);  // 恢复受伤前的动量
        entity.f_19864_ = true;
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return true;  // 每tick应用，确保持续静止
    }

    @Override
    public void initializeClient(Consumer<IClientMobEffectExtensions> consumer) {
        consumer.accept(new IClientMobEffectExtensions() {
            private static final ResourceLocation TEXTURE = new ResourceLocation("aldeto", "textures/mob_effect/paralysis.png");

            @Override
            public boolean renderInventoryIcon(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen, GuiGraphics graphics, int x, int y, int blitOffset) {
                // Same 18×18 icon layout as the madness effect, drawn with the paralysis texture.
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
