/*
 * Defines a passive HP skill, stored under the id "ultimate_life", that has no tick behaviour and
 * no evolution step. Experience arrives only through its two static award methods, which divide a
 * base amount by a penalty that grows 0.18 per level. The correction methods turn its level into
 * an HP bonus and a per-level-up growth bonus.
 */
package com.aldeto.mod.core.skill.impl.stat;

import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class UltimateLifeSkill extends Skill {

    public UltimateLifeSkill() {
        super("ultimate_life", "Ultimate Life",
                new ResourceLocation("aldeto", "textures/gui/skills/ultimate_life.png"),
                SkillType.PASSIVE, false, "Stat & Ability");
    }

    /**
     * Display text whose HP-loss and max-HP formulas correspond to awardDamageExp and
     * awardGrowthCycleExp.
     */
    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: +1000 HP at max level (+100 HP per skill level)",
                "On Level Up: +[skill level × 10] HP (e.g., Lv5 skill = +50 HP on character level up)",
                "",
                "EXP Sources:",
                "  • Take damage: round(HP_lost / 40 / levelPenalty), capped at 50",
                "  • Max HP increases: round(40 / levelPenalty)",
                "",
                "Level Penalty: 1.0 + (level - 1) * 0.18",
                "  → Lv10 penalty = 2.62 (EXP at ~38% of base)"
        );
    }

    @Override
    public String getDescription() {
        return "You have transcended the limits of mortal life. Your very existence is an inexhaustible wellspring of " +
               "vitality, and each level of mastery amplifies your life force a hundredfold. The growth of your endurance " +
               "accelerates beyond comprehension.";
    }

    /**
     * Left empty, so reaching max level or full experience triggers nothing here.
     */
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // No tick behavior
    }

    /**
     * Worked example: level 10 gives 1000.
     */
    public static int getHpPlusCorrection(int level) {
        return level * 100;
    }

    /**
     * Level 5 gives 50, matching the example in getBehavior.
     */
    public static int getGrowthCorrection(int level) {
        return level * 10;
    }

    /**
     * Worked example: at level 1, 200 HP lost gives round(5) = 5. At level 10 the penalty is 1 + 9
     * * 0.18 = 2.62, giving round(1.91) = 2. The result always falls between 1 and 50.
     */
    public static void awardDamageExp(Player player, SkillInstance instance, float hpLost) {
        if (instance == null || !instance.isEnabled()) return;
        int level = instance.getLevel();
        float levelPenalty = 1.0f + ((level - 1) * 0.18f);
        int expGain = Math.min(50, Math.max(1, Math.round((hpLost / 40.0f) / levelPenalty)));
        instance.addExperience(expGain, player);
    }

    /**
     * round(40 / penalty): 40 at level 1 and round(15.27) = 15 at level 10.
     */
    public static void awardGrowthCycleExp(Player player, SkillInstance instance) {
        if (instance == null || !instance.isEnabled()) return;
        int level = instance.getLevel();
        float levelPenalty = 1.0f + ((level - 1) * 0.18f);
        int exp = Math.max(1, Math.round(40.0f / levelPenalty));
        instance.addExperience(exp, player);
    }

    @Override public int getCooldown(int level) { return 0; }
    @Override public float getBaseGain() { return 4.0f; }
    @Override public int getBaseCost() { return -1; }
    @Override public float getBaseExp() { return 80.0f; }
    @Override public float getGrowthRate() { return 1.65f; }
    @Override public float getDifficultyModifier() { return 1.35f; }
    @Override public float getTypeModifier() { return 1.0f; }
}
