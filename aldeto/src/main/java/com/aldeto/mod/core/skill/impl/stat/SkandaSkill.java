package com.aldeto.mod.core.skill.impl.stat;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Skanda - Stat & Ability passive skill.
 *
 * Passive Effect: +1000 Speed at max level (+100 Speed per skill level).
 * On Level Up: +[skill level * 10] Speed to character stat point gains.
 *
 * EXP Sources:
 * - Move: 1 EXP per 400 blocks moved (tracked via PlayerSpiderData)
 * - Dodge attacks: base 4.0 EXP * (attacker speed / player speed)
 * EXP Scaling: levelPenalty = 1.0 + (level - 1) * 0.18
 */
public class SkandaSkill extends Skill {

    /** Speed plus correction per skill level (at max = +1000). */
    public static final int SPEED_PER_LEVEL = 100;

    /** Speed growth correction per character level up, per skill level. */
    public static final int SPEED_PER_PLAYER_LEVEL = 10;

    /** Blocks required per EXP point. */
    private static final int MOVEMENT_EXP_INTERVAL = 400;

    public SkandaSkill() {
        // "skanda" must match the id onTick passes to getSkillInstance, or the lookup finds
        // nothing and no movement EXP is awarded.
        super("skanda",
                "Skanda",
                new ResourceLocation("aldeto", "textures/gui/skills/skanda.png"),
                SkillType.PASSIVE,
                false,
                "Stat & Ability"
        );
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public float getBaseGain() {
        return 4.0f;
    }

    @Override
    public int getBaseCost() {
        return -1; // Passive - no cost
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
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public int getExpGain() {
        // Returns 0 so no flat gain is awarded. EXP comes only from onTick and calculateDodgeExp.
        return 0; // EXP handled manually via movement tracking in onTick
    }

    @Override
    public void onTick(Player player, int skillLevel, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("skanda");
            if (instance == null || !instance.isEnabled()) return;

            // Award movement EXP periodically (not every tick - check every 20 ticks)
            if (player.f_19797_ % 20 == 0) {
                // delta is the count of blocks not yet turned into EXP. If the consumed count ever
                // exceeds the total, delta is negative and nothing happens.
                int totalBlocks = data.getBlocksMovedCount();
                int consumed = data.getBlocksExpConsumed();
                int delta = totalBlocks - consumed;

                if (delta > 0) {
                    int expGain = delta / MOVEMENT_EXP_INTERVAL;
                    if (expGain > 0) {
                        // The consumed count advances only by whole 400-block intervals, so the
                        // remainder carries over. For example, 950 new blocks give 2 intervals and
                        // leave 150 pending.
                        data.setBlocksExpConsumed(consumed + expGain * MOVEMENT_EXP_INTERVAL);
                    }

                    if (expGain > 0) {
                        // Uses the skillLevel argument, not instance.getLevel(). Lv10 gives 2.62.
                        float levelPenalty = 1.0f + (skillLevel - 1) * 0.18f;
                        // Truncates, then floors at 1, so a batch never awards 0. For example, 2
                        // intervals at Lv10 give 2 / 2.62 = 0.76, which becomes 1.
                        int finalExp = Math.max(1, (int) (expGain / levelPenalty));
                        instance.addExperience(finalExp, player);
                    }
                }
            }
        });
    }

    /**
     * Calculate dodge EXP based on speed ratio.
     * expGain = baseGain * (attackerSpeed / max(1, playerSpeed)), clamped to [0.5, 3.0]
     * Also divided by level penalty: 1.0 + (level - 1) * 0.18
     *
     * @param attackerSpeed The attacker's speed stat
     * @param defenderSpeed The defending player's speed stat
     * @param skillLevel The skill's current level for penalty calculation
     * @return Experience to award for this dodge
     */
    public static float calculateDodgeExp(float attackerSpeed, float defenderSpeed, int skillLevel) {
        // Repeats getBaseGain() by hand because this method is static, so change both together.
        float baseGain = 4.0f; // getBaseGain()
        // A defender speed below 1 is treated as 1, so a zero or negative speed never divides by
        // zero.
        float ratio = attackerSpeed / Math.max(1.0f, defenderSpeed);
        // Example: attacker 300 against defender 100 gives 3.0. Attacker 20 against defender 100
        // gives 0.2, which is raised to 0.5.
        ratio = Math.max(0.5f, Math.min(3.0f, ratio));
        float levelPenalty = 1.0f + (skillLevel - 1) * 0.18f;
        // Not rounded. Results run from 4 × 3.0 = 12 at Lv1 down to 4 × 0.5 / 2.62 = 0.76 at Lv10.
        return baseGain * ratio / levelPenalty;
    }

    @Override
    public String getDescription() {
        return "The god of speed blesses your legs. With each level of mastery, " +
               "your body grows lighter and swifter, until even the wind struggles " +
               "to keep pace.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: +1000 Speed at max level (+100 Speed per skill level)",
            "On Level Up: +[skill level × 10] Speed (e.g., Lv5 skill = +50 Speed on character level up)",
            "",
            "EXP Sources:",
            "  • Move: 1 EXP per 400 blocks moved",
            "  • Dodge attacks: base 4.0 × impact / levelPenalty",
            "",
            "Level Penalty: 1.0 + (level - 1) * 0.18",
            "  → Lv10 penalty = 2.62 (EXP at ~38% of base)"
        );
    }
}
