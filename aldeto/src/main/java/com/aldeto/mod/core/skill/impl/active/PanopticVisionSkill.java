/*
 * Runs a hold-to-cast vision skill with four selectable modes that draws SP instead of MP and has
 * no cooldown. While held, onHoldTick charges SP and grants experience whenever m_46467_() is a
 * multiple of 20. On each call it also sends the holding player a PanopticVisionPacket with the
 * clamped mode, an FOV multiplier and the level. If SP cannot be paid, the cast is cleared and
 * onHoldEnd runs, which sends a mode 0, multiplier 1.0 packet and clears the casting state.
 * getZoomMultiplier exposes the same constant that goes into those packets.
 */
package com.aldeto.mod.core.skill.impl.active;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.PanopticVisionPacket;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

/**
 * 全视之瞳 —— 主动技能（长按施放）
 *
 * 4 种模式（可循环切换）：
 * 0. Panoptic Zoom
 * 1. Panoptic X-Ray
 * 2. Panoptic Zoom + X-Ray
 * 3. Panoptic Overlook (360°)
 *
 * 魂力消耗：无 MP 消耗，SP 每秒消耗（按 level 递减）。
 * 经验增长：每秒按 getBaseGain 与等级系数累加。
 * 冷却：无（长按技能结束时停止）。
 * 最大等级：10，可演变：否。
 */
public class PanopticVisionSkill extends Skill {

    // 缩放倍率：FOV 缩放系数 0.20。
    // 此值同时发往客户端 PanopticVisionPacket。
    private static final float ZOOM_MULTIPLIER = 0.2f;

    public PanopticVisionSkill() {
        super(
            "panoptic_vision",
            "Panoptic Vision",
            new ResourceLocation("aldeto", "textures/gui/skills/panoptic_vision.png"),
            SkillType.ACTIVE,
            false,
            "Active"
        );
        // Mode names are added in the order Zoom, X-Ray, Zoom + X-Ray, Overlook.
        addMode("Panoptic Zoom");
        addMode("Panoptic X-Ray");
        addMode("Panoptic Zoom + X-Ray");
        addMode("Panoptic Overlook (360°)");
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Active Skill: Panoptic Vision (Hold-to-Cast)",
            "",
            "4 Modes (cycle with mode key):",
            "  Mode 1: Panoptic Zoom (FOV 0.20 — strongest zoom)",
            "  Mode 2: Panoptic X-Ray (see through blocks, 10-37 blocks)",
            "  Mode 3: Panoptic Zoom + X-Ray",
            "  Mode 4: Panoptic Overlook (Freelook 360° — third person camera orbits around you)",
            "",
            "X-ray range scales with skill level",
            "  Level 1: 10 blocks, Level 10: 37 blocks",
            "",
            "SP Cost: 9 SP/sec at L1, 1 SP/sec at L10",
            "EXP Gain: 5 EXP/sec while active"
        );
    }

    @Override
    public int getBaseCost() { return -1; }

    @Override
    public float getBaseGain() { return 5.0f; }

    /** 长按技能无 MP 消耗，由 onHoldTick 中的 SP 消耗替代 */
    @Override
    public int getMpCost() { return 0; }

    /** SP 每秒消耗（按 level 递减至最低 1 SP/秒） */
    public static int getSpCostPerSecond(int level) {
        // Drops one SP per level from 9 at level 1: level 5 costs 5 and level 9 costs 1. Level 10
        // would compute 0, so the floor keeps it at 1, while level 0 gives 10.
        return Math.max(1, 9 - (level - 1));
    }

    /** 长按技能无冷却 */
    @Override
    public int getCooldown(int level) { return 0; }

    @Override
    public int getMaxLevel() { return 10; }

    @Override
    public boolean isHoldToCast() { return true; }

    /** 启用专属动作栏 */
    @Override
    public boolean hasCustomActionBar() { return true; }

    /** 全视之瞳不可演变 */
    @Override
    public boolean canEvolve() { return false; }

    /** T1 技能 ID */
    public String getT1SkillId() { return "telescopic_sight"; }

    /** T2 技能 ID */
    public String getT2SkillId() { return "clairvoyance"; }

    /** 全视模式缩放倍率 */
    public static float getZoomMultiplier() { return ZOOM_MULTIPLIER; }

    /**
     * 将 modeIndex 限制在 0-4 范围内，作为发往客户端的渲染模式。
     */
    private static int modeIndexToMode(int modeIndex) {
        // Only bounds the index: 0 to 4 pass through unchanged, -1 becomes 0 and 7 becomes 4.
        return Math.max(0, Math.min(4, modeIndex));
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // EXP 在 onHoldTick 里累加。
    }

    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        // Returns at once when player.m_9236_().f_46443_ is true; onHoldEnd checks the same flag.
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
            var instance = spiderData.getSkillInstance("panoptic_vision");
            // With no stored instance for this id, nothing is charged, no EXP is given and not
            // even the render packet is sent.
            if (instance == null) return;

            // 每 20 tick 按 SP 消耗收费 + 经验累加
            if (player.m_9236_().m_46467_() % 20 == 0) {
                int spCost = getSpCostPerSecond(level);
                // A false result ends the cast. The return leaves only this lambda, so this call
                // skips both the EXP grant and the render packet, and onHoldEnd sends its own stop
                // packet instead.
                if (!spiderData.consumeSPYellow(spCost)) {
                    // SP 不足 → 立即终止
                    instance.clearCasting();
                    onHoldEnd(player, level, modeIndex);
                    return;
                }
                // 累加 EXP
                float baseGain = getBaseGain(); // 5
                // Gain shrinks with level and is truncated by the int cast: level 1 gives 5 / 1.1
                // = 4.54 → 4, level 5 gives 5 / 1.5 = 3.33 → 3, and level 10 gives 5 / 2 = 2.5 →
                // 2.
                float levelFactor = 1.0f / (1.0f + (level * 0.1f));
                int gain = (int) (baseGain * levelFactor);
                instance.addExperience(gain, player);
            }

            // 每 tick 通过网络同步渲染参数到客户端
            if (player instanceof ServerPlayer sp) {
                int mode = modeIndexToMode(modeIndex);
                // The multiplier is ZOOM_MULTIPLIER only for clamped modes 1 and 3; every other
                // mode sends 1.0.
                float fovMult = (mode == 1 || mode == 3) ? ZOOM_MULTIPLIER : 1.0f;
                // Sent on every call that gets this far, not only on every 20th, and addressed to
                // this one player.
                NetworkManager.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> sp),
                    new PanopticVisionPacket(mode, fovMult, level)
                );
            }
        });
    }

    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        // After this check, a player that is not a ServerPlayer gets neither the stop packet nor a
        // cleared casting state.
        if (player.m_9236_().f_46443_) return;
        // 仅在 ServerPlayer 上发停止包（用 mode=0 关闭渲染）。
        if (player instanceof ServerPlayer sp) {
            NetworkManager.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> sp),
                new PanopticVisionPacket(0, 1.0f, 1)
            );
            // 清除 SkillInstance 的施放状态
            var instance = SpiderCapability.getSpiderData(player)
                .map(d -> d.getSkillInstance("panoptic_vision"))
                .orElse(null);
            if (instance != null) {
                // When reached from onHoldTick's SP failure path, this is the second clearCasting
                // call on the same instance.
                instance.clearCasting();
            }
        }
    }

    @Override
    public String getDescription() {
        return "Your perception ascends to godhood — the boundaries of space and matter dissolve into nothing. Walls, mountains, and the very fabric of reality become transparent to your all-encompassing gaze. Distance compresses infinitely in one direction; in another, your vision expands to encompass what lesser beings cannot even conceive. There is no longer 'hidden' or 'far' — there is only what you choose to perceive.";
    }

    @Override
    public float getBaseExp() { return 80.0f; }

    @Override
    public float getGrowthRate() { return 1.4f; }

    @Override
    public float getDifficultyModifier() { return 1.4f; }

    @Override
    public float getTypeModifier() { return 1.1f; }
}
