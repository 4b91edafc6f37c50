/*
 * Defines a harmful mob effect with color 0x8B0000 and a custom icon texture. initializeClient
 * gives Forge an IClientMobEffectExtensions whose two render hooks draw the same 18x18 texture.
 * One hook draws in the inventory effect list and one on the in-game effect display.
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

public class FearEffect extends MobEffect {
    public FearEffect() {
        super(MobEffectCategory.HARMFUL, 0x8B0000); // 深红色
    }

    @Override
    public void initializeClient(Consumer<IClientMobEffectExtensions> consumer) {
        consumer.accept(new IClientMobEffectExtensions() {
            // Resolves in the aldeto namespace, so the file must sit at
            // assets/aldeto/textures/mob_effect/fear.png.
            private static final ResourceLocation TEXTURE = new ResourceLocation(
                    "aldeto",
                    "textures/mob_effect/fear.png"
            );

            // The inventory icon is shifted down 6 pixels from the slot origin.
            @Override
            public boolean renderInventoryIcon(MobEffectInstance instance,
                                               EffectRenderingInventoryScreen<?> screen,
                                               GuiGraphics graphics,
                                               int x, int y, int blitOffset) {
                // 在背包图标正中间绘制 18x18 的图
                graphics.m_280163_(TEXTURE, x, y + 6, 0.0F, 0.0F, 18, 18, 18, 18);
                // Returning true tells Forge the icon is already drawn, so the default icon is not
                // rendered as well.
                return true;
            }

            // The on-screen icon is offset 3 pixels on both axes. It also returns true so Forge
            // skips the default icon.
            @Override
            public boolean renderGuiIcon(MobEffectInstance instance,
                                         Gui gui,
                                         GuiGraphics graphics,
                                         int x, int y, float z, float alpha) {
                // 在屏幕右上角状态栏绘制自定义图标
                graphics.m_280163_(TEXTURE, x + 3, y + 3, 0.0F, 0.0F, 18, 18, 18, 18);
                return true;
            }
        });
    }
}
