package com.aldeto.mod.core.entity.earthdragon.goals;

/**
 * 调试强制接口
 * 实现此接口的Goal可以被调试强制执行，绕过AI的正常条件检查
 */
public interface DebugForceable {
    /**
     * 设置调试强制模式
     */
    void setDebugForced(boolean forced);

    /**
     * 是否处于调试强制模式
     */
    boolean isDebugForced();

    /**
     * 重置冷却时间（仅调试用）
     */
    default void resetCooldown() {
    }
}
