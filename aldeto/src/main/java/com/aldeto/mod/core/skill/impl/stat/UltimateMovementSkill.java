/*
 * Holds the fixed tuning values and display text for a passive skill, plus static helpers that
 * turn SP spent or a growth cycle into skill experience and that compute flat SP bonuses from the
 * skill level. Both experience helpers skip null or disabled instances and divide by the same
 * level penalty, 1 + (level - 1) × 0.18, before calling addExperience.
 */
package com.aldeto.mod.core.skill.impl.stat;

import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class UltimateMovementSkill extends Skill {

    public UltimateMovementSkill() {
        super("ultimate_movement",
                "Ultimate Movement",
                new ResourceLocation("aldeto", "textures/gui/skills/ultimate_movement.png"),
                SkillType.PASSIVE, false, "Stat & Ability");
    }

    @Override
    public int    getBaseCost()    { return -1;    }
    @Override
    public int    getCooldown(int level) { return 0; }
    @Override
    public float  getBaseGain()    { return 4f;    }

    @Override
    public float getBaseExp() {
        return 80f;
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
                "Passive Effect: +1000 SP Yellow at max level (+100 SP per skill level)",
                "On Level Up: +[skill level × 10] SP (e.g., Lv5 skill = +50 SP on character level up)",
                "",
                "EXP Sources:",
                "  • Use SP: round(SP_spent / 40 / levelPenalty), capped at 50",
                "  • Max SP increases: round(40 / levelPenalty)",
                "",
                "Level Penalty: 1.0 + (level - 1) * 0.18",
                "  → Lv10 penalty = 2.62 (EXP at ~38% of base)"
        );
    }

    @Override
    public String getDescription() {
        return "You have transcended the limits of mortal stamina. Your very existence " +
                "is an inexhaustible wellspring of spiritual power, and each level of " +
                "mastery amplifies your SP a hundredfold.";
    }

    @Override
    public void onTick(Player player, int level, int mode) {

    }

    /**
     * Flat bonuses that scale linearly with skill level: level 10 gives 1000 from
     * getSpPlusCorrection and 100 from getGrowthCorrection, and level 0 gives 0 from both.
     */
    public static int getSpPlusCorrection(int level) { return level * 100; }
    public static int getGrowthCorrection(int level) { return level * 10;  }
    /**
     * Turns SP spent into experience as spSpend / 40 divided by the level penalty, rounded, then
     * clamped to 1..50. At level 1 (penalty 1.0), spending 400 gives 10. At level 10 (penalty
     * 2.62) the same spend gives 3.82, rounded to 4. Spending 10 rounds to 0 and is raised to 1,
     * and spending 4000 at level 1 gives 100, which is capped at 50.
     */
    public static void awardConsumeExp(Player player, SkillInstance instance, int spSpend) {
        // A null or disabled instance earns nothing, so callers need no checks of their own.
        if (instance == null || !instance.isEnabled()) return;
        float lvPenalty = 1.0f + (instance.getLevel() - 1) * 0.18f;
        int gain = Math.min(50, Math.max(1, Math.round((spSpend / 40.0f) / lvPenalty)));
        instance.addExperience(gain, player);
    }

    /**
     * Gives a fixed 40 per call, divided by the same penalty and rounded, with a floor of 1 and no
     * upper cap: level 1 gives 40, and level 10 gives 40 / 2.62 ≈ 15.27, so 15.
     */
    public static void awardGrowthCycleExp(Player player, SkillInstance instance) {
        if (instance == null || !instance.isEnabled()) return;
        float lvPenalty = 1.0f + (instance.getLevel() - 1) * 0.18f;
        int gain = Math.max(1, Math.round(40.0f / lvPenalty));
        instance.addExperience(gain, player);
    }
}
