/*
 * Client-side singleton that drives the minimap from Forge event callbacks. At the end of each
 * client tick it updates VisitedChunkTracker, reads a skill level from the SpiderCapability data,
 * lazily builds the MapDataManager, MapTextureManager and MinimapOverlay chain, sets the scan
 * radius, and then updates the data before the texture. The HUD callback draws only after the
 * hotbar layer, once init has run and the cached level is positive, so drawing depends on the tick
 * handler having stored memoryLevel first. On a client level unload it cleans up both managers and
 * the tracker and clears initialized, so the next qualifying tick builds fresh components.
 */
package com.aldeto.mod.client.map;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.perception.MemorySkill;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 小地图管理器 —— 客户端单例
 * <p>
 * 职责：
 * - 每 tick 更新已访问地图数据和马赛克纹理
 * - 在 HUD 渲染时输出小地图叠加层
 * - 提供开启/关闭大地图界面的入口
 * - 管理功能开关
 * <p>
 * 使用 @EventBusSubscriber 标注，事件处理器在模组加载时自动注册。
 */
@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MinimapManager {

    /**
     * Created on the first getInstance call; the static event handlers reach all state through
     * this object.
     */
    private static MinimapManager instance;

    // ===== 子组件 =====
    private MapDataManager mapDataManager;
    /**
     * Each component is constructed around the one before it, and all three stay null until init
     * first runs.
     */
    private MapTextureManager textureManager;
    private MinimapOverlay minimapOverlay;

    // ===== 状态 =====
    private boolean initialized = false;
    /**
     * Only toggle changes this. When false, ticks skip data and texture updates (but not
     * VisitedChunkTracker), and rendering and openFullMap do nothing.
     */
    private boolean enabled = true;

    // 当前记忆锚定等级
    private int memoryLevel = 0;

    // ===== 单例 =====

    public static MinimapManager getInstance() {
        if (instance == null) {
            instance = new MinimapManager();
        }
        return instance;
    }

    private MinimapManager() {
    }

    /**
     * 初始化所有子组件
     */
    private void init() {
        // Makes repeated calls from every tick and from openFullMap cheap. Once onLevelUnload
        // clears the flag, the next call replaces all three components.
        if (initialized) return;

        // Order is fixed: the texture manager takes the data manager, and the overlay takes the
        // texture manager.
        mapDataManager = new MapDataManager();
        textureManager = new MapTextureManager(mapDataManager);
        minimapOverlay = new MinimapOverlay(textureManager);

        initialized = true;
    }

    // ===== 事件订阅 =====

    /**
     * 客户端 tick 事件 —— 更新地图数据和纹理
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Ticks fire in both phases; filtering to END makes the work run once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        MinimapManager mgr = getInstance();
        Minecraft mc = Minecraft.m_91087_();

        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        // 始终跟踪已访问的区块（供全地图界面使用，即使小地图未启用）
        try { VisitedChunkTracker.getInstance().update(); } catch (Exception e) { }

        // Returning here leaves memoryLevel at its last stored value; the render handler checks
        // enabled on its own.
        if (!mgr.enabled) return;

        // 获取当前记忆锚定等级
        mgr.memoryLevel = getMemorySkillLevel(mc);

        // 没有记忆锚定时不显示小地图（但不销毁资源，以便后续快速恢复）
        if (mgr.memoryLevel <= 0) return;

        // 确保已初始化
        mgr.init();

        // 根据记忆等级更新扫描半径
        int scanRadius = MemorySkill.getMinimapRadius(mgr.memoryLevel);
        // Recomputed every tick, so a level change shows on the next tick. For example, enabling
        // the "wisdom" skill makes the level 10 and the radius follows.
        mgr.mapDataManager.setScanRadius(scanRadius);

        // 更新地图数据
        try { mgr.mapDataManager.update(); } catch (Exception e) { }

        // 更新纹理
        try { mgr.textureManager.update(); } catch (Exception e) { }
    }

    /**
     * HUD 渲染事件 —— 渲染小地图叠加层
     */
    @SubscribeEvent
    public static void onRenderGuiOverlay(RenderGuiOverlayEvent.Post event) {
        // 仅在热栏（HUD）层渲染
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) return;

        MinimapManager mgr = getInstance();
        // initialized becomes true only after init has built the overlay, so the overlay field
        // below is non-null whenever this check passes.
        if (!mgr.enabled || !mgr.initialized) return;

        // 没有记忆锚定时不渲染小地图（但不销毁资源）
        if (mgr.memoryLevel <= 0) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        // 屏幕上不渲染（如果一个 Screen 正在显示）
        if (mc.f_91080_ != null) return;

        // 渲染小地图
        try { mgr.minimapOverlay.render(event.getGuiGraphics(), event.getPartialTick()); } catch (Exception e) { }

        // 重置 RenderSystem 着色器颜色，防止小地图渲染污染后续原版 GUI 元素
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.defaultBlendFunc();
    }

    /**
     * 世界卸载时清理资源
     */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // 仅处理客户端世界卸载（集成服务器的世界卸载发生在服务器线程）
        if (!(event.getLevel() instanceof ClientLevel)) return;
        // Null checks cover an unload that happens before any tick ever ran init.
        MinimapManager mgr = getInstance();
        if (mgr.mapDataManager != null) {
            mgr.mapDataManager.cleanup();
        }
        if (mgr.textureManager != null) {
            mgr.textureManager.cleanup();
        }
        // The fields are kept but the flag is cleared, so rendering stops until the next tick's
        // init replaces them.
        mgr.initialized = false;
        // 同时重置已访问区块追踪器
        VisitedChunkTracker.getInstance().cleanup();
    }

    // ===== 公共方法 =====

    /**
     * 打开全地图界面
     */
    public void openFullMap() {
        // Reads the level fresh instead of using the cached memoryLevel, so this works even if no
        // tick has stored it yet.
        if (!enabled) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        // 获取当前记忆等级（决定全地图的扫描半径）
        int level = getMemorySkillLevel(mc);
        if (level <= 0) return;

        // 确保已初始化
        init();

        // 打开全地图界面
        mc.m_91152_(new FullMapScreen(mapDataManager, level));
    }

    /**
     * 切换小地图开关
     */
    public void toggle() {
        this.enabled = !this.enabled;
    }

    /**
     * 检查小地图是否启用
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 获取当前记忆锚定等级
     */
    public int getMemoryLevel() {
        return memoryLevel;
    }

    /**
     * 获取地图数据管理器（供全地图界面使用）
     */
    public MapDataManager getMapDataManager() {
        // Null until init has run at least once.
        return mapDataManager;
    }

    /**
     * 获取地图纹理管理器（供全地图界面渲染纹理）
     */
    public MapTextureManager getTextureManager() {
        return textureManager;
    }

    // ===== 私有辅助方法 =====

    /**
     * 获取当前玩家的"记忆锚定"、"贤者之石"、"残存记忆"等级
     * 判定优先级（高到低）：
     * 1. 贤者之石 (wisdom) → 最大等级
     * 2. 残存记忆 (record) → 最大等级
     * 3. 记忆锚定 (memory) → 根据等级动态缩放
     *
     * @return 0 表示未解锁，正值表示等级
     */
    private static int getMemorySkillLevel(Minecraft mc) {
        if (mc.f_91074_ == null) return 0;

        // An empty Optional from getSpiderData gives 0. Example: wisdom at level 0, record at
        // level 2 but disabled, memory at level 3 and enabled, so the result is 3.
        return SpiderCapability.getSpiderData(mc.f_91074_).map(data -> {

            // 优先检查贤者之石 — 到手即满级
            SkillInstance wisdomSi = data.getSkillInstance("wisdom");
            if (wisdomSi != null && wisdomSi.getLevel() > 0 && wisdomSi.isEnabled()) {
                return 10; // 返回最大等级，触发最大范围
            }

            // 检查残存记忆 — 到手即满级
            SkillInstance recordSi = data.getSkillInstance("record");
            if (recordSi != null && recordSi.getLevel() > 0 && recordSi.isEnabled()) {
                return 10; // 返回最大等级，触发最大范围
            }

            // 检查记忆锚定 — 根据等级动态缩放
            SkillInstance si = data.getSkillInstance("memory");
            if (si != null && si.getLevel() > 0 && si.isEnabled()) {
                return si.getLevel();
            }
            return 0;
        }).orElse(0);
    }
}
