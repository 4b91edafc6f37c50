/*
 * Defines the "revenge" passive skill as fixed configuration: its registration, a single level, a
 * cost of 500, no cooldown, progression numbers and descriptive text. It publishes the 20-minute
 * revenge window as a constant in milliseconds: 20 × 60 × 1000 = 1,200,000. The class has no tick
 * or execution override, so it holds no behaviour beyond these values.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Passive skill - Revenge.
 *
 * Effects:
 * - Grants +20% EXP (race EXP only) when killing a creature that has killed
 *   you or someone of your race within the last 20 minutes.
 * - Only triggers once per kill, even if multiple conditions are met.
 */
public class RevengeSkill extends Skill {

    /** 20 minutes in milliseconds */
    public static final long REVENGE_WINDOW_MS = 20 * 60 * 1000L;

    /**
     * Registers id "revenge" as a PASSIVE skill with the flag false in the "Other" category.
     */
    public RevengeSkill() {
        super(
                "revenge",
                "Revenge",
                new ResourceLocation("aldeto", "textures/gui/skills/revenge.png"),
                SkillType.PASSIVE,
                false,
                "Other"
        );
    }

    @Override public int getMaxLevel() { return 1; }
    /**
     * One level bought for 500, unlike the evolution-only skills, which return -1.
     */
    @Override public int getBaseCost() { return 500; }

    @Override
    public String getDescription() {
        return "When you kill a creature that has slain you or your kin within the last 20 minutes, " +
               "you gain a 20% experience bonus. The world is small, and debts are paid in blood.";
    }

    @Override
    public int getCooldown(int level) { return 0; }

    /**
     * A base gain of 0.0 sits alongside the experience curve values below.
     */
    @Override public float getBaseGain() { return 0.0f; }
    @Override public float getBaseExp() { return 30.0f; }
    @Override public float getGrowthRate() { return 1.5f; }
    @Override public float getDifficultyModifier() { return 0.9f; }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: +20% EXP on Revenge kills",
                "",
                "A Revenge kill occurs when you kill a creature that has killed:",
                "  • You personally within the last 20 minutes",
                "  • Any member of your race within the last 20 minutes",
                "",
                "The bonus applies only to race EXP gain, not skill EXP.",
                "This effect only triggers once per kill - even if multiple",
                "conditions are met, only +20% is applied.",
                "",
                "EXP Sources:",
                "  • Successful Revenge kill: Variable EXP"
        );
    }
}
