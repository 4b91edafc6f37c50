package com.aldeto.mod.tensura.skill.impl;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.Collection;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Great Sage skill id: great_sage.
 * While on, drains MP every second and gives +5% EXP/level.
 * Every 5 minutes grants EXP to a random skill. Max 10.
 */
public class GreatSageSkill extends Skill {

    /**
     * This id is the lookup key for the player's instance and is also how grantRandomSkillExp
     * leaves Great Sage out of its own candidate list.
     */
    public static final String SKILL_ID = "great_sage";

    /** Interval for periodic skill EXP grant: 5 minutes in ticks */
    private static final int PERIODIC_EXP_TICKS = 6000;

    public GreatSageSkill() {
        super(SKILL_ID, "Great Sage",
                new ResourceLocation("aldeto", "textures/gui/skills/great_sage.png"),
                SkillType.PASSIVE, false, "Other");
    }

    // ---- Static helpers ----

    /**
     * Whether the given player has Great Sage ON.
     */
    public static boolean isGreatSageActive(Player player) {
        // Null-safe at every step: no player, no capability data or no instance all read as "off".
        if (player == null) return false;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;
        SkillInstance inst = data.getSkillInstance(SKILL_ID);
        return inst != null && inst.isEnabled();
    }

    /**
     * Get current Great Sage level (0 if not active).
     */
    public static int getGreatSageLevel(Player player) {
        if (player == null) return 0;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return 0;
        SkillInstance inst = data.getSkillInstance(SKILL_ID);
        // A disabled instance reports 0 whatever its stored level is, so getExpMultiplier falls
        // back to exactly 1.0.
        return (inst != null && inst.isEnabled()) ? inst.getLevel() : 0;
    }

    /**
     * Get EXP multiplier from Great Sage (1.0 + level * 0.05).
     */
    public static float getExpMultiplier(Player player) {
        int level = getGreatSageLevel(player);
        // Linear in level. Level 0 gives 1.0, level 4 gives 1.2 and level 10 gives 1.5.
        return 1.0f + level * 0.05f;
    }

    // ---- Skill behavior ----

    @Override
    public void onTick(Player player, int skillLevel, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        SkillInstance greatSageInstance = data.getSkillInstance(SKILL_ID);
        if (greatSageInstance == null || !greatSageInstance.isEnabled()) return;

        // All periodic work keys off this counter. A step runs only if onTick is called on a tick
        // where the modulo hits.
        int tickCount = player.f_19797_;

        // Every 20 ticks (1 sec): consume MP
        if (tickCount % 20 == 0) {
            // A flat cost per second that does not depend on skillLevel.
            int mpCost = getMpCost();
            // MP is charged before any EXP. On failure the skill turns itself off and returns, so
            // that second grants no base EXP. Because 6000 is a multiple of 20, it also skips a
            // periodic grant that falls on the same tick.
            if (!data.consumeMP(mpCost)) {
                greatSageInstance.setEnabled(false);
                player.m_5661_(Component.m_237113_("§b[Great Sage] §7OFF (out of MP)"), true);
                return;
            }
        }

        // Every 20 ticks (1 sec): base EXP gain
        if (tickCount % 20 == 0) {
            // Truncated to int, so fractional base gains would be lost. 5.0 gives 5.
            float gain = getBaseGain(); // 5
            greatSageInstance.addExperience((int) gain, player);
        }

        // Every 5 minutes: grant EXP to a random skill
        if (tickCount % PERIODIC_EXP_TICKS == 0) {
            // This tick is always also an MP tick (6000 % 20 == 0), so it runs only after the MP
            // charge has succeeded.
            grantRandomSkillExp(player, data, skillLevel, greatSageInstance);
        }
    }

    /**
     * Gives EXP to one other skill that is not yet maxed, then gives Great Sage a smaller bonus.
     * Both amounts come from the skillLevel argument, not from the instance's stored level.
     */
    private void grantRandomSkillExp(Player player, PlayerSpiderData data, int skillLevel, SkillInstance greatSageInstance) {
        Collection<SkillInstance> allSkills = data.getSkillInstances();
        if (allSkills == null || allSkills.isEmpty()) return;

        // Filter: only skills below max level, excluding Great Sage itself
        List<SkillInstance> candidates = allSkills.stream()
                .filter(si -> !si.getName().equals(SKILL_ID))
                .filter(si -> si.getLevel() < si.getMaxLevel())
                .toList();

        // Returns with no EXP at all, including Great Sage's own bonus, when every other skill is
        // maxed or none exist.
        if (candidates.isEmpty()) return;

        // The bound is candidates.size(), which is at least 1 here because of the empty check
        // above.
        SkillInstance target = candidates.get(player.m_9236_().f_46441_.m_188503_(candidates.size()));

        // Grant EXP equal to Great Sage level * 10
        int expGain = Math.max(1, skillLevel * 10);
        target.addExperience(expGain, player);

        // Great Sage also gains bonus EXP from the periodic analysis
        if (greatSageInstance != null) {
            // Has no floor, unlike the grant above. Level 10 gives 50, while level 0 gives 0.
            greatSageInstance.addExperience(skillLevel * 5, player);
        }
    }

    // ---- Overrides ----

    @Override
    public int getCooldown(int skillLevel) {
        return 0; // passive
    }

    @Override
    public float getBaseGain() {
        return 5.0f; // EXP per second while active
    }

    @Override
    public int getBaseCost() {
        return 5000;
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public int getMpCost() {
        return 2; // MP per second while active
    }

    @Override
    public String getDescription() {
        return "An analytical skill that calculates optimal combat strategies. Derives skills and boosts stats.";
    }

    @Override
    public float getBaseExp() {
        return 70.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.6f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.4f;
    }

    @Override
    public float getTypeModifier() {
        return 1.15f;
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Toggle ON: Activate analytical analysis mode",
            "Toggle OFF: Deactivate",
            "",
            "When Active:",
            "  • +15 Magic and Resistance per level",
            "  • +5% EXP gain per level for all skills",
            "  • Every 5 minutes: analyzes and grants EXP to a random skill",
            "",
            "MP Cost: 2 MP per second per level",
            "EXP Gain: 5 EXP per second per level while active",
            "",
            "Max Level: 10 (L10: +150 Magic/Resistance, +50% EXP gain)"
        );
    }
}
