/*
 * Defines a passive MP skill, stored under the id "ultimate_magic", with no tick behaviour.
 * Experience comes from three static award methods, for MP spent, a fixed 15-point event and a
 * fixed 40-point event, each scaled down by a penalty that grows 0.18 per level. The correction
 * methods map the level to an MP bonus and a per-level-up growth bonus.
 */
package com.aldeto.mod.core.skill.impl.stat;

import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class UltimateMagicSkill extends Skill {

    public UltimateMagicSkill() {
        super("ultimate_magic", "Ultimate Magic",
                new ResourceLocation("aldeto", "textures/gui/skills/ultimate_magic.png"),
                SkillType.PASSIVE, false, "Stat & Ability");
    }

    /**
     * Display text. Of its three EXP lines, the MP-spent one matches awardConsumeExp, the 15 base
     * matches awardGrowthCycleExp and the 40 base matches awardGrowthBonusExp.
     */
    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: +1000 MP at max level (+100 MP per skill level)",
                "On Level Up: +[skill level × 10] MP (e.g., Lv5 skill = +50 MP on character level up)",
                "",
                "EXP Sources:",
                "  • Use MP skills: round(MP_spent / 40 / levelPenalty), capped at 50",
                "  • MP drops below 10%: round(15 / levelPenalty)",
                "  • Max MP increases: round(40 / levelPenalty)",
                "",
                "Level Penalty: 1.0 + (level - 1) * 0.18",
                "  → Lv10 penalty = 2.62 (EXP at ~38% of base)"
        );
    }

    @Override
    public String getDescription() {
        return "You have transcended the limits of mortal magic. Your very existence is a wellspring of arcane power, " +
               "and each level of mastery amplifies your reserves a hundredfold. The growth of your capacity " +
               "accelerates beyond comprehension.";
    }

    /**
     * Empty, so this skill never evolves or changes itself from a tick.
     */
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // No tick behavior
    }

    /**
     * Worked example: level 10 gives 1000.
     */
    public static int getMpPlusCorrection(int level) {
        return level * 100;
    }

    /**
     * Level 5 gives 50, as in the getBehavior example.
     */
    public static int getGrowthCorrection(int level) {
        return level * 10;
    }

    /**
     * The int is divided by 40.0f, so the division is not truncated: 60 MP at level 1 gives
     * round(1.5) = 2. At level 10 (penalty 2.62), 400 MP gives round(3.82) = 4. The result is
     * clamped to the range 1 to 50.
     */
    public static void awardConsumeExp(Player player, SkillInstance instance, int mpSpent) {
        if (instance == null || !instance.isEnabled()) return;
        int level = instance.getLevel();
        float levelPenalty = 1.0f + ((level - 1) * 0.18f);
        int expGain = Math.min(50, Math.max(1, Math.round((mpSpent / 40.0f) / levelPenalty)));
        instance.addExperience(expGain, player);
    }

    /**
     * Uses base 15, not the 40 used by UltimateLifeSkill's method of the same name: 15 at level 1
     * and round(5.73) = 6 at level 10.
     */
    public static void awardGrowthCycleExp(Player player, SkillInstance instance) {
        if (instance == null || !instance.isEnabled()) return;
        int level = instance.getLevel();
        float levelPenalty = 1.0f + ((level - 1) * 0.18f);
        int exp = Math.max(1, Math.round(15.0f / levelPenalty));
        instance.addExperience(exp, player);
    }

    /**
     * Base 40: 40 at level 1 and round(15.27) = 15 at level 10.
     */
    public static void awardGrowthBonusExp(Player player, SkillInstance instance) {
        if (instance == null || !instance.isEnabled()) return;
        int level = instance.getLevel();
        float levelPenalty = 1.0f + ((level - 1) * 0.18f);
        int exp = Math.max(1, Math.round(40.0f / levelPenalty));
        instance.addExperience(exp, player);
    }

    @Override public int getCooldown(int level) { return 0; }
    @Override public float getBaseGain() { return 4.0f; }
    @Override public int getBaseCost() { return -1; }
    @Override public float getBaseExp() { return 240.0f; }
    @Override public float getGrowthRate() { return 1.65f; }
    @Override public float getDifficultyModifier() { return 1.35f; }
    @Override public float getTypeModifier() { return 1.0f; }

    /**
     * Nothing in this class acts on this list, since onTick is empty and there is no evolve
     * method.
     */
    @Override
    public List<String> getEvolutionChain() {
        return List.of("celestial_power");
    }
}
