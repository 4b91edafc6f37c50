/*
 * Declares the madness status effect as a harmful effect with a dark purple colour and a fixed
 * name key. On the client it supplies a renderer that draws the mod's own madness texture for both
 * the inventory icon and the on-screen effect icon.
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
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;

/**
 * 疯狂效果
 * Madness Effect
 */
public class MadnessEffect extends MobEffect {

    public MadnessEffect() {
        super(MobEffectCategory.HARMFUL, 0x8B008B); // 深紫色
    }

    @Override
    public String m_19481_() {
        return "effect.aldeto.madness";
    }

    @Override
    public void initializeClient(Consumer<IClientMobEffectExtensions> consumer) {
        consumer.accept(new IClientMobEffectExtensions() {
            // Created once and shared by both icon methods.
            private static final ResourceLocation TEXTURE = new ResourceLocation("aldeto", "textures/mob_effect/madness.png");

            @Override
            public boolean renderInventoryIcon(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen, GuiGraphics graphics, int x, int y, int blitOffset) {
                // Draws the full 18×18 texture; returning true skips the default icon.
                graphics.m_280163_(TEXTURE, x, y + 6, 0.0F, 0.0F, 18, 18, 18, 18);
                return true;
            }

            @Override
            public boolean renderGuiIcon(MobEffectInstance instance, Gui gui, GuiGraphics graphics, int x, int y, float z, float alpha) {
                // The on-screen icon sits 3 pixels in on each axis.
                graphics.m_280163_(TEXTURE, x + 3, y + 3, 0.0F, 0.0F, 18, 18, 18, 18);
                return true;
            }
        });
    }
}
