package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.core.skill.impl.perception.HeatPerceptionSkill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Heatless — Heat perception counterpart.
 * When active, the spider suppresses its body heat signature, shrinking the
 * range at which heat perception can detect it.
 * 10% range reduction per level (10% at level 1, fully hidden at level 10).
 */
public class HeatlessSkill extends Skill {

    public HeatlessSkill() {
        super("heatless", "Heatless",
                new ResourceLocation("aldeto", "textures/gui/skills/heatless.png"),
                SkillType.PASSIVE, false, "Passive");
    }

    /** Returns the active Heatless skill level for a player, or 0 if not active. */
    public static int getHeatlessLevel(Player player) {
        if (player == null) return 0;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return 0;
        SkillInstance inst = data.getSkillInstance("heatless");
        if (inst == null || !inst.isEnabled()) return 0;
        return inst.getLevel();
    }

    /**
     * Returns the effective heat detection range accounting for Heatless reduction.
     * At level 10 heatless the range is zero (invisible to heat perception).
     */
    public static double getEffectiveHeatRange(int perceptionLevel, int heatlessLevel, Player targetPlayer) {
        // A level of zero or below means no reduction, so the plain perception range is returned
        // unchanged.
        if (heatlessLevel <= 0) {
            return HeatPerceptionSkill.getRange(perceptionLevel, targetPlayer);
        }
        // Level 10 and above return zero directly, without asking HeatPerceptionSkill for a range.
        if (heatlessLevel >= 10) return 0.0;
        double base = HeatPerceptionSkill.getRange(perceptionLevel, targetPlayer);
        // The reduction is linear, 10% per level. A base range of 20 with Heatless level 3 gives
        // 20 * 0.7 = 14.
        double reduction = heatlessLevel / 10.0;
        return base * (1.0 - reduction);
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("heatless");
            if (instance == null || !instance.isEnabled()) return;
            if (player.m_9236_().f_46443_) return;

            // Server side only, once every 20 ticks: pay MP and award EXP
            if (player.m_9236_().m_46467_() % 20L == 0) {
                // MP cost: 1 per second while active
                if (!data.consumeMP(1)) {
                    // Running out of MP turns the skill off. It stays off until it is enabled
                    // again.
                    instance.setEnabled(false);
                    return;
                }
                float baseGain = getBaseGain(); // 3.0
                // Higher levels earn less per second: 3 EXP at level 0, (int)2.73 = 2 at level 1,
                // and (int)1.5 = 1 at level 10.
                float levelPenalty = 1.0f / (1.0f + level * 0.1f);
                instance.addExperience((int)(baseGain * levelPenalty), player);
            }
        });
    }

    @Override public int getCooldown(int level) { return 0; }
    /**
     * This is also the per-second EXP base read by onTick, so changing it changes EXP gain.
     */
    @Override public float getBaseGain() { return 3.0f; }
    @Override public int getBaseCost() { return 100; }
    @Override public int getMpCost() { return 0; }
    @Override public int getMaxLevel() { return 10; }

    @Override
    public String getDescription() {
        return "Suppress your inner fire — your very warmth fades from those who hunt by heat." +
               " They reach for you in the darkness and find only the cold absence of air." +
               " You become invisible to those who hunt by warmth, a ghost against the thermal landscape.";
    }

    @Override public float getBaseExp() { return 40.0f; }
    @Override public float getGrowthRate() { return 1.3f; }
    @Override public float getDifficultyModifier() { return 1.5f; }
    @Override public float getTypeModifier() { return 1.1f; }
}
