/*
 * Declares eight key mappings in one category and registers them on the mod event bus on the
 * client side. It also provides a helper that reads the vanilla f_92089_ mapping. The mappings are
 * static final fields, so they exist once the class is loaded, before the registration event
 * reaches registerKeyMappings(). A new mapping must also be passed to event.register() there.
 */
package com.aldeto.mod.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * 模組按鍵綁定註冊。
 */
@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModKeyBindings {

    /** 按鍵分類名稱 */
    public static final String KEY_CATEGORY_ALDETO = "key.categories.aldeto";

    /**
     * 技能組合修飾鍵 X。
     * 默認 Left Ctrl (GLFW 341)。
     * 用戶可在「設定 → 操作 → 按鍵綁定」中自定義修改。
     */
    public static final KeyMapping SKILLSET_MODIFIER_X = new KeyMapping(
            "key.aldeto.skillset_modifier_x",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_LCONTROL,   // 默認 Left Ctrl，可自定義
            KEY_CATEGORY_ALDETO);

    /**
     * 地圖居中鍵。
     * 將地圖居中於玩家坐標。默認 Home (268)。
     */
    public static final KeyMapping CENTER_MAP_ON_PLAYER = new KeyMapping(
            "key.aldeto.center_map_on_player",
            InputConstants.Type.KEYSYM,
            268,   // GLFW_KEY_HOME
            KEY_CATEGORY_ALDETO);

    /** 打開技能界面鍵，默認 G (GLFW 71)。 */
    public static final KeyMapping OPEN_SKILL_MENU = new KeyMapping(
            "key.aldeto.open_skill_menu",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G,
            KEY_CATEGORY_ALDETO);

    /** 打開進化界面鍵，默認 H (GLFW 72)。 */
    public static final KeyMapping OPEN_EVOLUTION_MENU = new KeyMapping(
            "key.aldeto.open_evolution_menu",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H,
            KEY_CATEGORY_ALDETO);

    /** 打開世界地圖鍵，默認 M (GLFW 77)。 */
    public static final KeyMapping OPEN_FULL_MAP = new KeyMapping(
            "key.aldeto.open_full_map",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_M,
            KEY_CATEGORY_ALDETO);

    /** 切换快捷欄鍵，默認 R (GLFW 82)。 */
    public static final KeyMapping SWAP_HOTBAR = new KeyMapping(
            "key.aldeto.swap_hotbar",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_R,
            KEY_CATEGORY_ALDETO);

    /** 將準星所指玩家視為隊友鍵，默認 J (GLFW 74)。 */
    public static final KeyMapping CONSIDER_TEAMMATE = new KeyMapping(
            "key.aldeto.consider_teammate",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_J,
            KEY_CATEGORY_ALDETO);

    /** 不再將準星所指玩家視為隊友鍵，默認 K (GLFW 75)。 */
    public static final KeyMapping STOP_CONSIDER_TEAMMATE = new KeyMapping(
            "key.aldeto.stop_consider_teammate",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K,
            KEY_CATEGORY_ALDETO);

    /**
     * Called once on the mod bus. Each constant is registered exactly once, and the registration
     * order does not depend on the order the fields are declared in.
     */
    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(SKILLSET_MODIFIER_X);
        event.register(OPEN_SKILL_MENU);
        event.register(OPEN_EVOLUTION_MENU);
        event.register(OPEN_FULL_MAP);
        event.register(SWAP_HOTBAR);
        event.register(CENTER_MAP_ON_PLAYER);
        event.register(CONSIDER_TEAMMATE);
        event.register(STOP_CONSIDER_TEAMMATE);
    }

    /**
     * 原版跳躍鍵是否按下。
     */
    public static boolean isJumpKeyDown() {
        Minecraft mc = Minecraft.m_91087_();
        // Returns false while the client instance or its f_91066_ is not yet available, instead of
        // failing. Otherwise it reports the current state of the vanilla jump mapping through
        // m_90857_().
        return mc != null && mc.f_91066_ != null && mc.f_91066_.f_92089_.m_90857_();
    }

}
