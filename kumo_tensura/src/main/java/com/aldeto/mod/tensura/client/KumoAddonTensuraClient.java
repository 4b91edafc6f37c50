/*
 * Client-only mod bus subscriber. It links the stomach storage menu type to its screen and binds a
 * renderer factory to each of the four entity types registered by the main mod class. Because of
 * the Dist.CLIENT value, the class is loaded only on a physical client, so the screen and renderer
 * classes it references are never touched on a dedicated server.
 */
package com.aldeto.mod.tensura.client;

import com.aldeto.mod.tensura.KumoAddonTensura;
import com.aldeto.mod.tensura.client.gui.StomachStorageScreen;
import com.aldeto.mod.tensura.client.renderer.CoercionWaveRenderer;
import com.aldeto.mod.tensura.client.renderer.DirewolfRenderer;
import com.aldeto.mod.tensura.client.renderer.SlimeRenderer;
import com.aldeto.mod.tensura.client.renderer.WaterBladeRenderer;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * KumoAddon Tensura 客户端事件处理器
 * 处理客户端初始化、实体渲染器注册、GUI注册
 */
@Mod.EventBusSubscriber(modid = KumoAddonTensura.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class KumoAddonTensuraClient {

    /**
     * The screen binding is queued onto the main thread, and the menu handle is already resolved
     * by client setup. Without it, opening the stomach storage menu on the client would have no
     * screen to show.
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // 注册GUI屏幕
        event.enqueueWork(() -> MenuScreens.m_96206_(KumoAddonTensura.STOMACH_STORAGE_MENU.get(), StomachStorageScreen::new));
    }

    /**
     * Every registered entity type needs a renderer here, including the projectile-like water
     * blade and coercion wave. A type left out has no renderer to draw it on the client.
     */
    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // 注册粘液史莱姆渲染器
        event.registerEntityRenderer(KumoAddonTensura.SLIME.get(), SlimeRenderer::new);
        
        // 注册大狼渲染器
        event.registerEntityRenderer(KumoAddonTensura.DIREWOLF.get(), DirewolfRenderer::new);
        
        // 注册水刃渲染器
        event.registerEntityRenderer(KumoAddonTensura.WATER_BLADE.get(), WaterBladeRenderer::new);
        
        // 注册威压冲击波渲染器
        event.registerEntityRenderer(KumoAddonTensura.COERCION_WAVE.get(), CoercionWaveRenderer::new);
    }
}
