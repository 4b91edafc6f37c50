/*
 * Defines a poison-crafting active skill. Finishing the cast sends the player a packet that opens
 * the poison synthesis GUI, and onTick derives medicine_synthesis once the level reaches 10. A set
 * of static formulas turns a skill level into allowed ranges for impact percentage, DOT
 * percentage, DOT duration and paralysis. getActualDamage and getActualDps scale a chosen
 * percentage by the player's magic stat, giving values of the kind calculateMpCost and
 * calculateCraftImpact take. The skill itself charges no MP and has no cooldown.
 */
package com.aldeto.mod.core.skill.impl.active;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.NetworkManager;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

/**
 * 毒液合成 —— 主动技能
 *
 * 激活后打开毒素合成 GUI 进行毒药合成。
 *
 * 魂力消耗：技能本体无 MP 消耗，合成消耗按参数公式计算。
 * 经验增长：按合成物品强度给予 EXP。
 * 冷却：无。
 * 学习条件：解锁称号 "Poison Technique User"。
 * 可演变：否。Lv.10 时衍生 medicine_synthesis。
 */
public class PoisonSynthesisSkill extends Skill {

    /**
     * Unlike PanopticVisionSkill, no modes are added here, and none of the overrides in this class
     * read modeIndex.
     */
    public PoisonSynthesisSkill() {
        super(
            "poison_synthesis",
            "Poison Synthesis",
            new ResourceLocation("aldeto", "textures/gui/skills/poison_synthesis.png"),
            SkillType.ACTIVE,
            false,
            "Active"
        );
    }

    // ==================== 合成参数公式 ====================

    /**
     * 计算当前等级下最大冲击伤害百分比
     * 20% 基础 + 每级 8%，上限 100%
     */
    public static float getMaxDamagePercent(int level) {
        //   Lv1=28%, Lv3=44%, Lv5=60%, Lv7=76%, Lv10=100%
        //   公式: min(1.0, 0.2 + 0.08 * level)
        return Math.min(1.0f, 0.20f + 0.08f * level);
    }

    /**
     * 计算最小冲击伤害百分比
     * 固定 20%
     */
    public static float getMinDamagePercent() {
        //   固定 20% (所有 Lv 相同)
        //   公式: 0.2
        return 0.20f;
    }

    /**
     * 计算当前等级下最大DOT DPS百分比
     * 10% 基础 + 每级 5%，上限 60%
     */
    public static float getMaxDpsPercent(int level) {
        //   Lv1=15%, Lv3=25%, Lv5=35%, Lv7=45%, Lv10=60%
        //   公式: min(0.6, 0.1 + 0.05 * level)
        return Math.min(0.60f, 0.10f + 0.05f * level);
    }

    /**
     * 计算最小DOT DPS百分比
     * 固定 10%
     */
    public static float getMinDpsPercent() {
        //   固定 10% (所有 Lv 相同)
        //   公式: 0.1
        return 0.10f;
    }

    /**
     * 计算当前等级下最大DOT持续时间（秒）
     * 3 + 1 * level
     */
    public static float getMaxDotDuration(int level) {
        // Uncapped, unlike the percentage helpers: level 1 gives 4 s, level 10 gives 13 s, and
        // every further level adds another second.
        return 3.0f + 1.0f * level;
    }

    /**
     * 是否解锁麻痹效果（Lv8+）
     */
    public static boolean isParalysisUnlocked(int level) { return level >= 8; }

    // ==================== MP 消耗与合成冲击 ====================

    /**
     * 计算毒物合成 MP 消耗
     * MP = 冲击 * 3 + (DOT开启? 10 + 持续时间 * 2 + DPS * 4 : 0) + (麻痹? 20 : 0)，最低 1
     */
    public static int calculateMpCost(float actualDamage, boolean dotEnabled,
                                       float dotDuration, float actualDps, boolean paralysis) {
        // Example: damage 10 with a DOT of 3 DPS over 5 s plus paralysis costs 30 + 10 + 10 + 12 +
        // 20 = 82.
        float cost = actualDamage * 3.0f;
        if (dotEnabled) {
            cost += 10.0f;
            cost += dotDuration * 2.0f;
            cost += actualDps * 4.0f;
        }
        if (paralysis) {
            cost += 20.0f;
        }
        // Math.round rounds half up to an int, and the floor of 1 means even a negligible poison
        // costs MP: damage 0.1 with no DOT or paralysis gives 0.3 → 0 → 1.
        return Math.max(1, Math.round(cost));
    }

    /**
     * 计算实际造成到实体的冲击伤害值
     * 冲击伤害 = playerMagic / 10 * damagePercent(0~1)
     */
    public static float getActualDamage(float damagePercent, float playerMagicStat) {
        // Example: magic stat 50 at 60% gives 50 / 10 × 0.6 = 3 damage; a magic stat of 0 gives 0
        // at any percentage.
        return (playerMagicStat / 10.0f) * damagePercent;
    }

    /**
     * 计算实际DOT每秒伤害值
     * DOT DPS = playerMagic / 10 * dpsPercent(0~1)
     */
    public static float getActualDps(float dpsPercent, float playerMagicStat) {
        // Same scaling as getActualDamage: magic stat 50 at 35% gives 5 × 0.35 = 1.75 DPS.
        return (playerMagicStat / 10.0f) * dpsPercent;
    }

    /**
     * 计算毒物合成冲击
     * 冲击 = 伤害 * 0.3 + (DOT开启? DPS * 持续时间 * 0.2 : 0) + (麻痹? 5 : 0)
     */
    public static float calculateCraftImpact(float actualDamage, boolean dotEnabled,
                                              float dotDuration, float actualDps, boolean paralysis) {
        // Takes the same inputs as calculateMpCost but uses smaller weights and has no floor.
        // Damage 10, a DOT of 3 DPS over 5 s and paralysis give 3 + 3 + 5 = 11, while damage 0
        // with no extras gives 0.
        float impact = actualDamage * 0.3f;
        if (dotEnabled) {
            impact += actualDps * dotDuration * 0.2f;
        }
        if (paralysis) {
            impact += 5f;
        }
        return impact;
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Returns when player.m_9236_().f_46443_ is true, so derivation only runs when that flag
        // is false.
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
            SkillInstance instance = spiderData.getSkillInstance("poison_synthesis");
            if (instance == null) return;

            // Lv.10 → 衍生 medicine_synthesis
            if (level >= 10 && !spiderData.hasSkill("medicine_synthesis")) {
                SkillManager.deriveSkill(player, spiderData, instance, "medicine_synthesis");
            }
        });
    }

    @Override
    public void onActivate(Player player, int modeIndex) {
        // 激活时不做处理：打开 GUI 的逻辑在 completeExecution 中
    }

    /**
     * 长按完成时：server 端通过网络打开毒素合成 GUI。
     * 返回 false。
     */
    @Override
    public boolean completeExecution(Player player, com.aldeto.mod.core.skill.SkillInstance instance,
                                      int modeIndex) {
        // The packet goes only to this ServerPlayer. On every other path the method still returns
        // false without sending anything.
        if (!player.m_9236_().f_46443_ && player instanceof ServerPlayer sp) {
            NetworkManager.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> sp),
                new com.aldeto.mod.network.OpenPoisonSynthesisGuiPacket()
            );
        }
        return false;
    }

    /** 技能本体无 MP 消耗 */
    @Override
    public int getMpCost(com.aldeto.mod.core.skill.SkillInstance instance, int modeIndex) {
        // The skill itself is free; calculateMpCost is a separate static helper that prices a
        // crafted poison from its parameters.
        return 0;
    }

    /** 无技能级冷却 */
    @Override
    public int getCooldown(int modeIndex, int level) { return 0; }

    @Override
    public int getBaseCost() { return 500; }

    @Override
    public float getBaseGain() { return 15.0f; }

    @Override
    public float getBaseExp() { return 100.0f; }

    @Override
    public float getGrowthRate() { return 1.5f; }

    @Override
    public float getDifficultyModifier() { return 1.0f; }

    @Override
    public float getTypeModifier() { return 1.2f; }

    @Override
    public String getDescription() {
        return "Weave death from the essence of venom — purify and shape poison into precise instruments of suffering. Each level extends your mastery over these dark arts, letting you craft poisons of greater potency and duration. At its height, you can imbue paralysis itself into your victims, freezing them in the moment before death.";
    }

    @Override
    public java.util.List<String> getNaturalLearningConditions() {
        return java.util.List.of("Unlock title: Poison Technique User", "(Auto-grants Poison Synthesis Lv. 1)");
    }

    @Override
    public List<String> getBehavior() {
        // The cost line restates calculateMpCost, and the percentage lines restate the level
        // helpers above.
        return List.of(
            "Active Skill: Craft modular poisons (opens GUI)",
            "",
            "Effect: Opens a crafting GUI to create poison items",
            "  EXP is awarded based on crafted item strength",
            "",
            "Parameters (scale with level):",
            "  Impact Damage %: 20% base + 8%/Lv (max 100% at Lv10)",
            "  DOT Duration: 3 + 1/Lv seconds (max 12s at Lv10)",
            "  DOT DPS %: 10% base + 5%/Lv (max 60% at Lv10)",
            "  Paralysis: Unlocks at Lv8, +20 MP cost",
            "",
            "MP Cost: Damage × 3 + 10 (DOT) + Duration × 2 + DPS × 4 + 20 (Paralysis)",
            "  Formula: actualDmg×3 + (dotEnabled?10+dur×2+dps×4:0) + (paralysis?20:0)"
        );
    }
}
