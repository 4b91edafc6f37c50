/*
 * Defines a passive, single-level skill that cannot evolve and exposes the fixed sizes of its
 * three kill effects (skill-point share, number of skills taken, stat share) as static getters.
 * The remaining overrides return constants for progression and the texts shown to the player.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Greed Skill (Ultimate evolution skill of Usurp)
 * Passive skill with multiple random effects on kill
 */
public class GreedSkill extends Skill {
    
    public GreedSkill() {
        super("greed", "Greed", 
              new ResourceLocation("aldeto", "textures/gui/skills/greed.png"),
              SkillType.PASSIVE, false, "Other");
    }
    
    // ====== Effect Parameters ======
    
    /**
     * Effect 1: Skill point stealing
     */
    public static int getSkillPointPercent() {
        // A percentage as a whole number, so callers must divide by 100; the listed cap of 1000
        // points is not applied here.
        return 25; // 25%
    }
    
    /**
     * Effect 2: Random skill theft
     */
    public static int getRandomSkillCount() {
        // A count of skills rather than a percentage.
        return 10; // Steal 10 skills
    }
    
    /**
     * Effect 3: Stat theft
     */
    public static int getStatStealPercent() {
        // Applied per stat, again as a whole-number percentage.
        return 10; // 10% of each stat
    }
    


    // ====== Overrides ======
    
    @Override
    public int getMaxLevel() {
        return 1; // Ultimate skill, max level 1
    }
    
    @Override
    public boolean canEvolve() {
        return false; // Ultimate skill
    }
    
    @Override
    public int getBaseCost() {
        return -1; // Cannot be acquired directly, only through evolution
    }
    
    @Override
    public float getBaseGain() {
        // Unlike Gluttony, base gain is 1.0 here while base exp stays 0.
        return 1.0f;
    }
    
    @Override
    public float getBaseExp() {
        return 0.0f;
    }
    
    @Override
    public float getGrowthRate() {
        return 1.0f;
    }
    
    @Override
    public float getDifficultyModifier() {
        return 1.0f;
    }

    @Override
    public String getDescription() {
        return "n % of the power to reach godhood. " +
               "Causes the user to randomly take stats values, skill points and skills from slain opponents. " +
               "In addition, the W system is surpassed and the right to interfere with the MA field is obtained.";
    }

    @Override
    public List<String> getBehavior() {
        // Describes the three effects with equal chances; the 25, 10 and 10 figures match the
        // static getters above, so change both together.
        return List.of(
            "Passive Effect: On kill, randomly do one of (33% each):",
            "  • Steal 25% of victim's skill points (max 1000)",
            "  • Steal 10 random non-unique skills from victim",
            "    (excludes race skills, nullification gives tier 2)",
            "    (if already have skill or higher evolution,",
            "     gain 100 EXP for the owned skill)",
            "  • Steal 10% of all victim's stats",
            "    (HP, MP, SP Yellow, SP Red, Attack, Defense,",
            "     Magic, Resistance, Speed)"
        );
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Evolve from Usurp at max level",
            "Cannot be learned through combat or purchase"
        );
    }
}
