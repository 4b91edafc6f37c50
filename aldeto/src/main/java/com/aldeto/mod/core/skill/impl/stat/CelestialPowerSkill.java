package com.aldeto.mod.core.skill.impl.stat;

import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Celestial Power - Passive Stat Skill
 * Amalgamation of the magic/resistance/mp-type skill chains:
 * - Magic Mass, Magic Hoard, Ultimate Magic (MP+ chain)
 * - Technique User, Monk, Deva (Magic+ chain)
 * - Protection, Talisman, Sanctum (Resistance+ chain)
 *
 * Level 1: +2000 MP, +2000 Magic, +2000 Resistance
 * Growth: +100 to all three stats on level up
 */
public class CelestialPowerSkill extends Skill {

    public CelestialPowerSkill() {
        super("celestial_power", "Celestial Power",
                new ResourceLocation("aldeto", "textures/gui/skills/celestial_power.png"),
                SkillType.PASSIVE, false, "Other");
    }

    /**
     * No per-tick work; the bonuses come only from the static correction methods below.
     */
    @Override
    public void onTick(Player player, int level, int modeIndex) {
    }

    /**
     * Linear in level. Since getMaxLevel is 1, level 1 gives 2000 and level 0 gives 0.
     */
    public static int getMpPlusCorrection(int level) {
        return level * 2000;  // Flat 2000 at level 1
    }

    /**
     * Same scale as the MP correction: 2000 per level.
     */
    public static int getMagicPlusCorrection(int level) {
        return level * 2000;  // Flat 2000 at level 1
    }

    /**
     * Same scale as the MP correction: 2000 per level.
     */
    public static int getResistancePlusCorrection(int level) {
        return level * 2000;  // Flat 2000 at level 1
    }

    /**
     * Level 1 gives 100. The same value applies to MP, Magic and Resistance.
     */
    public static int getGrowthCorrection(int level) {
        return level * 100;  // +100 to all stats on level up
    }

    @Override
    public int getCooldown(int level) { return 0; }

    @Override
    public float getBaseGain() { return 4.0f; }

    @Override
    public int getBaseCost() { return -1; } // Passive no uses

    @Override
    public String getDescription() {
        return "You have transcended mortal limits and tapped into celestial power. " +
                "Your very existence channels the forces of the cosmos, granting you an infinite " +
                "wellspring of MP, unrivaled magic mastery, and unbreakable resistance. " +
                "Each level amplifies all three aspects a thousandfold.";
    }

    @Override
    public float getBaseExp() {
        return 1000.0f; // Very high but only need 1 level
    }

    @Override
    public float getGrowthRate() {
        return 2.0f;
    }

    @Override
    public float getDifficultyModifier() {
        return 2.0f; // Much higher difficulty
    }

    @Override
    public int getMaxLevel() {
        return 1; // Single level only
    }

    @Override
    public float getTypeModifier() {
        return 1.0f;
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect (Lv1): +2000 MP, +2000 Magic, +2000 Resistance",
                "On Level Up: +100 to MP, Magic, and Resistance",
                "",
                "This skill integrates the following capacity chains:",
                "  • MP: magic_mass → magic_hoard → ultimate_magic",
                "  • Magic: technique_user → monk → deva",
                "  • Resistance: protection → talisman → sanctum",
                "",
                "Single level skill - max level is 1. Provides same bonuses as T3 skills at Lv10."
        );
    }
}
