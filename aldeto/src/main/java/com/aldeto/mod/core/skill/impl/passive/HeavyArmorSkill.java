package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Heavy Armor — PASSIVE skill.
 *
 * Scaling:
 *   - DEF_PLUS_CORRECTION = 100 per level, capped at 1000.
 *   - MP-per-second cost grows with level; the skill disables itself once
 *     the spider can no longer pay.
 *
 * While enabled, EXP is awarded once per second in {@link #onTick}, reduced
 * by a level-based factor.
 */
public class HeavyArmorSkill extends Skill {

    private static final String TIER3_ID       = "heavy_armor";
    private static final int    TIER_MAX_LEVEL = 10;

    public HeavyArmorSkill() {
        super(
            TIER3_ID,
            "Heavy Armor",
            new ResourceLocation("aldeto", "textures/gui/skills/heavy_armor.png"),
            SkillType.PASSIVE,
            false,
            "Passive"
        );
    }

    /**
     * DEF_PLUS_CORRECTION granted by this skill while enabled.
     * Scales linearly with level: 100, 200, 300, ..., 1000.
     */
    public static int getDefensePlusCorrection(int level) {
        // Levels below 1 are treated as level 1, so level 0 still yields 100.
        int lvl = Math.max(1, level);
        // Level 10 reaches 1000, and the min keeps every higher level at 1000 as well.
        return Math.min(1000, 100 + 100 * (lvl - 1));
    }

    /**
     * MP cost per second for this skill.
     *
     *   Lv 1  →  4
     *   Lv 5  →  7
     *   Lv 10 → 12
     *   Lv 12 → 14
     *   Lv 15 → 16
     *   Lv 20 → 20
     */
    public static int getMpCostPerSecond(int level) {
        int lvl = Math.max(1, level);
        // Both divisions truncate, so the cost rises in uneven steps. Lv 6 gives 4 + 3 + 2 = 9, Lv
        // 7 also gives 9, and Lv 8 gives 4 + 4 + 2 = 10.
        return 4 + (lvl / 2) + (lvl / 3);
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // A null player returns before the capability lookup.
        if (player == null || player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance inst = data.getSkillInstance(TIER3_ID);
            // A missing or disabled instance is skipped, so no MP is charged and no EXP is given.
            if (inst == null || !inst.isEnabled()) return;

            int perSecondCost = getMpCostPerSecond(level);
            int perTickCost   = Math.max(1, perSecondCost / 20);
            if (player.f_19797_ % 20 == 0) {
                if (!data.consumeMP(perSecondCost)) {
                    // Out of MP — automatic disable.
                    inst.setEnabled(false);
                    return;
                }
                float baseGain   = 3.0f;
                // EXP per second is (int)(3 / (1 + 0.1 * level)). That is 2 at level 1 and 1 at
                // level 10.
                float levelPenalty = 1.0f / (1.0f + level * 0.1f);
                inst.addExperience((int)(baseGain * levelPenalty), player);
            }
        });
    }

    @Override public int getBaseCost()           { return -1; }
    @Override public int getMpCost()             { return 0; } // cost is charged in onTick
    @Override public int getCooldown(int level)  { return 0; }
    @Override public int getMaxLevel()      { return TIER_MAX_LEVEL; }
    @Override public List<String> getEvolutionChain() { return List.of(); }
    @Override public float getBaseExp() { return 40.0f; }
    @Override public float getGrowthRate() { return 1.3f; }
    @Override public float getDifficultyModifier() { return 1.5f; }
    @Override public float getTypeModifier() { return 1.1f; }

    @Override
    public String getDescription() {
        return "Encase yourself in the heaviest of armors — not metal, but flesh made impervious." +
               " Your body becomes a fortress that enemies throw themselves against in vain." +
               " At its peak, the mightiest blows shatter against you like waves against a cliff, and you stand unmoved.";
    }
}
