package com.aldeto.mod.core.skill.impl.stat;

import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Deva — passive, Magic+ chain terminal.
 *
 * Level representation: level N → magicPlus +100*N, growth +10*N on level up.
 *
 * EXP sources:
 *
 * - Damage dealing: EXP = round(damage / 40 / levelPenalty), at least 1, capped at 50 per hit.
 *
 * - Combat growth: fixed at round(40 / levelPenalty) per event.
 *
 * Level penalty: 1.0 + (level - 1) * 0.18
 *   - Lv1:  1.00 → 100% base EXP
 *   - Lv5:  1.72 → ~58%
 *   - Lv10: 2.62 → ~38%
 */
public class DevaSkill extends Skill {

    public DevaSkill() {
        super("deva", "Deva",
                new ResourceLocation("aldeto", "textures/gui/skills/deva.png"),
                SkillType.PASSIVE, false, "Stat & Ability");
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {}

    // Magic +100/lv, growth +10/lv.
    public static int getMagicPlusCorrection(int level) { return level * 100; }
    /**
     * Level 5 gives 50 and level 10 gives 100.
     */
    public static int getGrowthCorrection(int level) { return level * 10; }

    /**
     * Grant passive EXP when a magic damage instance lands.
     *
     * @param damage Damage dealt
     */
    public static void awardDamageExp(Player player, SkillInstance instance, float damage) {
        // A null or disabled instance gets no EXP.
        if (instance == null || !instance.isEnabled()) return;
        float levelPenalty = 1.0f + (instance.getLevel() - 1) * 0.18f;
        // The order is clamp to at least 1, then cap at 50. Level 1, 200 damage → 5. Level 10, 200
        // damage → 5 / 2.62 ≈ 1.91 → 2. Level 1, 4000 damage → 100, capped to 50. Zero or negative
        // damage still yields 1.
        int exp = Math.min(50, Math.max(1, Math.round(damage / 40.0f / levelPenalty)));
        instance.addExperience(exp, player);
    }

    /**
     * Grant passive EXP for a combat growth event.
     * Fixed 40 base, not proportional to growth amount.
     */
    public static void awardCombatGrowthExp(Player player, SkillInstance instance) {
        // A null or disabled instance gets no EXP.
        if (instance == null || !instance.isEnabled()) return;
        float levelPenalty = 1.0f + (instance.getLevel() - 1) * 0.18f;
        // Level 1 → 40. Level 5 → 40 / 1.72 ≈ 23.3 → 23. Level 10 → 40 / 2.62 ≈ 15.3 → 15. The
        // floor of 1 matters only at penalties above 80.
        int exp = Math.max(1, Math.round(40.0f / levelPenalty));
        instance.addExperience(exp, player);
    }

    @Override
    public int getCooldown(int level) { return 0; }

    @Override
    public float getBaseGain() { return 4.0f; }

    @Override
    public int getBaseCost() { return -1; }

    @Override
    public String getDescription() {
        return "You have transcended the limits of mortal magic. Your very existence " +
                "is a divine wellspring of arcane power, and each level of mastery " +
                "amplifies your magic a hundredfold.";
    }

    @Override
    public float getBaseExp() {
        return 80.0f;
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
    public List<String> getEvolutionChain() {
        return List.of("celestial_power");
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: +1000 Magic at max level (+100 Magic per skill level)",
                "On Level Up: +[skill level × 10] Magic (e.g., Lv5 skill = +50 Magic on character level up)",
                "",
                "EXP Sources:",
                "  • Deal magic damage: round(damage / 40 / levelPenalty), capped at 50",
                "  • Kill enemies: round(40 / levelPenalty)",
                "",
                "Level Penalty: 1.0 + (level - 1) * 0.18",
                "  → Lv10 penalty = 2.62 (EXP at ~38% of base)"
        );
    }
}
