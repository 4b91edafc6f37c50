package com.aldeto.mod.client;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

/**
 * Soul Vision 狀態管理器 — 客戶端靜態存儲。
 *
 * <ul>
 *   <li>纯靜態狀態存儲</li>
 *   <li>狀態 setter</li>
 *   <li>per-tick 查詢介面</li>
 * </ul>
 */
public class SoulVisionHandler {

    /** 當前激活的目標實體 UUID；null = inactive */
    private static UUID activeTargetUuid = null;
    private static boolean active = false;

    // ==================== 狀態管理 ====================

    /**
     * 更新 Soul Vision 狀態。
     */
    public static void setActive(UUID targetUuid, boolean isActive) {
        activeTargetUuid = targetUuid;
        active = isActive;
    }

    /**
     * 查詢當前是否有激活的 Soul Vision 目標。
     */
    public static boolean isActive() {
        // Both conditions must hold, so setActive(null, true) reads as inactive.
        return active && activeTargetUuid != null;
    }

    /**
     * 取得當前目標 UUID（可能為 null）。
     */
    public static UUID getActiveTargetUuid() {
        return activeTargetUuid;
    }

    /**
     * 強制清除所有狀態。
     */
    public static void clear() {
        activeTargetUuid = null;
        active = false;
    }

    // ==================== per-tick 查詢 API ====================

    /**
     * 從客戶端世界查找目標實體。
     *
     * @param localPlayer 本地玩家（用於獲取客戶端世界）
     * @return 找到的實體，如無則返回 null（不檢查距離，由呼叫方處理）
     */
    public static Entity getCameraEntity(Entity localPlayer) {
        if (!isActive() || localPlayer == null) {
            return null;
        }

        // The cast assumes the player's level is a ClientLevel; any other level type throws.
        ClientLevel world = (ClientLevel) localPlayer.m_9236_();
        // Linear scan over all entities. If none matches, the state is cleared, so later calls
        // return null without scanning.
        for (Entity entity : world.m_104735_()) {
            if (entity.m_20148_().equals(activeTargetUuid)) {
                return entity;
            }
        }

        // 目標實體已卸載，自動清理
        SoulVisionHandler.clear();
        return null;
    }

}
