/*
 * Reads the local client player's madness effect and turns it into levels and switches for
 * client-side disturbances. getMadnessLevel is the single source: each should or get method calls
 * it again, so results follow the current effect with no cached state. getConsumeChance instead
 * maps a level passed in to a chance.
 */
package com.aldeto.mod.core.logic.effect;

import com.aldeto.mod.data.EffectRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * 疯狂效果辅助类
 * Madness Effect Helper Class
 *
 * 提供客户端使用的效果检测方法
 */
public class MadnessHandler {

    /** 调试模式 - 输出详细日志 */
    private static final boolean DEBUG = false;

    /**
     * DEBUG is a constant false, so these messages are never printed unless the constant is
     * changed.
     */
    private static void debug(String msg) {
        if (DEBUG) {
            System.out.println("[MadnessHandler] " + msg);
        }
    }

    /**
     * 获取按键消耗概率
     * 疯狂等级 (amplifier+1) >= 6 时触发消耗
     * 疯狂等级 6-9 对应消耗概率 10%-40%
     * 疯狂等级 >= 10 时 100%消耗
     */
    public static float getConsumeChance(int level) {
        // Level 6 gives 0.1 and 9 gives 0.4, while 10 or more jumps straight to 1.0.
        if (level >= 10) return 1.0f;
        if (level < 6) return 0.0f;
        // 疯狂等级 6-9 映射到概率 10%-40%
        return (level - 5) * 0.1f;
    }

    /**
     * 获取当前疯狂等级
     * 返回 amplifier+1，即 amplifier 0 返回 1
     */
    public static int getMadnessLevel() {
        Minecraft minecraft = Minecraft.m_91087_();
        // No local player means level 0.
        if (minecraft.f_91074_ == null) {
            debug("No player found, returning 0");
            return 0;
        }

        if (EffectRegistry.MADNESS == null) {
            debug("MADNESS effect is null!");
            return 0;
        }

        MobEffectInstance madnessEffect = minecraft.f_91074_.m_21124_(EffectRegistry.MADNESS.get());
        if (madnessEffect == null) {
            debug("No madness effect on player");
            return 0;
        }

        // 返回 amplifier+1
        int level = madnessEffect.m_19564_() + 1;
        // Amplifier 0 reports level 1, so level 0 always means no effect.
        debug("Madness level detected: " + level + " (amplifier=" + madnessEffect.m_19564_() + ")");
        return level;
    }

    /**
     * 检查是否应该显示飞舞文字
     * 疯狂等级 >= 4 时显示
     */
    public static boolean shouldShowFlyingText() {
        int level = getMadnessLevel();
        boolean result = level >= 4;
        debug("shouldShowFlyingText: " + result + " (level=" + level + ")");
        return result;
    }

    /**
     * 检查是否应该吞掉按键输入
     * 疯狂等级 >= 6 时触发
     */
    public static boolean shouldConsumeInputs() {
        return getMadnessLevel() >= 6;
    }

    /**
     * 检查是否应该添加虚假按键输入
     * 疯狂等级 >= 10 才触发（虚假按键需要更高等级）
     */
    public static boolean shouldAddRandomInputs() {
        // Random extra inputs start at level 10, the same level at which getConsumeChance reaches
        // 1.0.
        return getMadnessLevel() >= 10;
    }

    /**
     * 检查是否应该触发屏幕抖动
     * 疯狂等级 >= 1 时触发
     */
    public static boolean shouldShakeScreen() {
        int level = getMadnessLevel();
        return level >= 1;
    }

    /**
     * 获取屏幕抖动强度
     * 基于疯狂等级返回抖动强度 (0.0 - 6.0)
     */
    public static float getShakeIntensity() {
        int level = getMadnessLevel();
        // Level 1 gives 2.0, level 2 gives 4.0, and level 3 or higher stays at 6.0.
        if (level >= 1) {
            // 等级1-3: 2.0-6.0像素抖动
            return Math.min(3, level) * 2.0f;
        }
        return 0.0f;
    }
}
