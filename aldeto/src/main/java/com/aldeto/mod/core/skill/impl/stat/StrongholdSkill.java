/*
 * Passive defense skill that does nothing per tick; its effects come from static helpers that
 * callers invoke. Two map the skill level to defense amounts, at ten and at a hundred times the
 * level. Two turn events into EXP divided by a penalty that rises by 0.18 per level: one scales
 * with a damage amount and is capped at 50, the other is a flat 40 before the penalty.
 */
package com.aldeto.mod.core.skill.impl.stat;

import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Stronghold - 攻撃を受けることでDEF大幅アップ
 * 40ダメージごとにEXP+1、レベルアップ時にDEF+[スキルレベル×10]
 */
public class StrongholdSkill extends Skill {

    public StrongholdSkill() {
        super("stronghold", "Stronghold",
                new ResourceLocation("aldeto", "textures/gui/skills/stronghold.png"),
                SkillType.PASSIVE, false, "Stat & Ability");
    }

    @Override
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public float getBaseGain() {
        return 4.0F;
    }

    @Override
    public int getBaseCost() {
        return -1;
    }

    @Override
    public String getDescription() {
        return "You have transcended the limits of mortal defense. " +
               "Your very existence is an unbreakable stronghold, and each level " +
               "of mastery amplifies your defense a hundredfold.";
    }

    @Override
    public float getBaseExp() {
        return 80;
    }

    @Override
    public float getGrowthRate() {
        return 1.65f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.35f;
    }

    @Override
    public float getTypeModifier() {
        return 1.0f;
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: +1000 Defense at max level (+100 Defense per skill level)",
            "On Level Up: +[skill level × 10] Defense (e.g., Lv5 skill = +50 Defense on character level up)",
            "",
            "EXP Sources:",
            "  • Take damage: round(damage / 40 / levelPenalty), capped at 50",
            "  • Kill enemies: round(40 / levelPenalty)",
            "",
            "Level Penalty: 1.0 + (level - 1) * 0.18",
            "  → Lv10 penalty = 2.62 (EXP at ~38% of base)"
        );
    }

    // サーバー側サポートメソッド

    @Override
    public void onTick(Player player, int level, int modeIndex) {
    }

    public static int getDefensePlusCorrection(int level) {
        // 100 per level, so Lv10 gives 1000; it is linear with no cap.
        return level * 100;
    }

    public static int getGrowthCorrection(int level) {
        // Ten per skill level, so Lv5 gives 50.
        return level * 10;
    }

    /**
     * ダメージ被弾時のEXP計算
     * レベルペナルティ: 1.0 + (level-1) * 0.18
     * Lv1: ×1.0, Lv5: ×1.72, Lv10: ×2.62
     */
    public static void awardDamageExp(Player player, SkillInstance instance, float damage) {
        if (instance == null || !instance.isEnabled()) return;
        int level = instance.getLevel();
        float levelPenalty = 1.0f + (level - 1) * 0.18f;
        // Example: 200 damage at Lv5 gives round(200 / 40 / 1.72) = round(2.91) = 3; at Lv1,
        // damage below 20 rounds to 0 and is raised to 1.
        int baseExp = Math.max(1, Math.round(damage / 40.0f / levelPenalty));
        // The cap comes after the floor; at Lv1 the 50 cap applies from 1980 damage.
        instance.addExperience(Math.min(50, baseExp), player);
    }

    public static void awardCombatGrowthExp(Player player, SkillInstance instance) {
        if (instance == null || !instance.isEnabled()) return;
        int level = instance.getLevel();
        float levelPenalty = 1.0f + (level - 1) * 0.18f;
        // Lv1 gives 40, Lv5 round(23.26) = 23, and Lv10 round(15.27) = 15.
        instance.addExperience(Math.max(1, Math.round(40.0f / levelPenalty)), player);
    }
}
