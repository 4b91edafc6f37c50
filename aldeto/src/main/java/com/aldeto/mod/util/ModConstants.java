package com.aldeto.mod.util;

/**
 * MCCU 模组全局常量
 */
public class ModConstants {

    // ── 食物/体力系统 ────────────────────────────────────────────────

    /** 每单位饥饿点对应的体力消耗 */
    public static final float EXHAUSTION_UNIT = 4.0F;

    /** 饥饿值为 0 时掉 1 血的间隔（tick） */
    public static final int STARVATION_INTERVAL = 100;

    // ── 能量休息状态 ─────────────────────────────────────────────────

    /** 玩家进入休息状态后多少 tick 才开始恢复能量（30秒） */
    public static final int REST_REGEN_DELAY = 600;

    // ── 自然回血 ─────────────────────────────────────────────────────

    /** 高能量状态下的自然回血间隔（tick） */
    public static final int FAST_HEAL_INTERVAL = 10;

    /** 低能量状态下的自然回血间隔（tick） */
    public static final int SLOW_HEAL_INTERVAL = 80;

    /** 判定高低能量状态的阈值（相对于最大能量的比例） */
    public static final float HEAL_ENERGY_THRESHOLD = 0.9F;

    // ── 原版系统禁用相关 ──────────────────────────────────────────────

    /** 原版饥饿条允许的最大饥饿值（始终满） */
    public static final int VANILLA_MAX_FOOD = 20;

    /** 原版饱和度锁定值 */
    public static final float VANILLA_MAX_SATURATION = 20.0F;
}
