/*
 * Defines a harmful status effect and tells the client how to draw its icon. initializeClient
 * registers one extension object whose two callbacks both draw the same TEXTURE: one in the
 * inventory effect list, one in the on-screen effect overlay. Each callback returns true, so the
 * default icon is not drawn as well.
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

public class BrainwashedEffect extends MobEffect {

    public BrainwashedEffect() {
        super(MobEffectCategory.HARMFUL, 0xFF69B4);
    }

    @Override
    public void initializeClient(Consumer<IClientMobEffectExtensions> consumer) {
        consumer.accept(new IClientMobEffectExtensions() {
            private static final ResourceLocation TEXTURE = new ResourceLocation("aldeto", "textures/mob_effect/brainwashed.png");

            @Override
            public boolean renderInventoryIcon(MobEffectInstance effectInstance,
                                              EffectRenderingInventoryScreen<?> inventory, GuiGraphics guiGraphics,
                                              int x, int y, int blitOffset) {
                // 渲染物品栏中的图标
                guiGraphics.m_280163_(TEXTURE, x , y + 6, 0, 0, 18, 18, 18, 18);
                return true;
            }

            @Override
            public boolean renderGuiIcon(MobEffectInstance effectInstance, Gui gui,
                                        GuiGraphics guiGraphics, int x, int y, float z, float alpha) {
                // 渲染屏幕上的效果图标
                guiGraphics.m_280163_(TEXTURE, x+3, y+3, 0, 0, 18, 18, 18, 18);
                return true;
            }
        });
    }
}
