/*
 * Defines a beneficial effect that does nothing per tick and offers getReduction as a static
 * formula for callers. Its icon drawing matches the brainwashed effect's layout: an unscaled 18 by
 * 18 texture, 6 pixels lower in the inventory and inset 3 pixels on each axis on screen.
 */
package com.aldeto.mod.core.logic.effect;

import java.util.function.Consumer;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;

public class PoisonResistEffect extends MobEffect {

    public PoisonResistEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x00FF00);
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        // 无每刻效果
    }

    @Override
    public void initializeClient(Consumer<IClientMobEffectExtensions> consumer) {
        consumer.accept(new IClientMobEffectExtensions() {
            private static final ResourceLocation TEXTURE = new ResourceLocation("aldeto", "textures/mob_effect/poison_resist.png");

            @Override
            public boolean renderInventoryIcon(MobEffectInstance effectInstance,
                                              EffectRenderingInventoryScreen<?> inventory, GuiGraphics guiGraphics,
                                              int x, int y, int blitOffset) {
                guiGraphics.m_280163_(TEXTURE, x, y + 6, 0, 0, 18, 18, 18, 18);
                return true;
            }

            @Override
            public boolean renderGuiIcon(MobEffectInstance effectInstance, Gui gui,
                                        GuiGraphics guiGraphics, int x, int y, float z, float alpha) {
                guiGraphics.m_280163_(TEXTURE, x + 3, y + 3, 0, 0, 18, 18, 18, 18);
                return true;
            }
        });
    }

    // 计算实际减伤数值
    public static float getReduction(float maxHealth, int amplifier) {
        // Amplifier 0 is level 1, and each level adds another 0.5% of maxHealth. With 20 max
        // health, amplifier 0 gives 20 × 1/200 = 0.1, and amplifier 1 gives 0.2.
        int level = amplifier + 1;
        // The float literal forces float division. Integer division would return 0 for every level
        // below 200.
        return maxHealth * (level / 200.0f);
    }
}
