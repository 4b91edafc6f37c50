/*
 * Defines a passive skill whose magic bonus and growth correction grow linearly with level, and
 * which replaces itself with deva once full. EXP comes only from the two static award methods, and
 * each divides its EXP by a per-level penalty. onTick adds no EXP. It only watches for a max-level
 * instance whose bar is full and, if canSkillEvolve allows, calls evolve to swap the skills in
 * PlayerSpiderData and, for a ServerPlayer, send the evolution lines and mark the data dirty.
 */
package com.aldeto.mod.core.skill.impl.stat;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Monk skill - passive skill.
 * Stat & Ability tab.
 * Passive: +10 Magic per skill level (+100 Magic at max level).
 * Evolves into Deva.
 */
public class MonkSkill extends Skill {

    public MonkSkill() {
        super("monk", "Monk",
                new ResourceLocation("aldeto", "textures/gui/skills/monk.png"),
                SkillType.PASSIVE, true,
                "Stat & Ability");
    }

    @Override
    public void onTick(Player player, int skillLevel, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("monk");
            if (instance == null || !instance.isEnabled()) return;

            // This check runs on every tick, and both conditions must hold, so a max-level
            // instance with a partly filled bar stays as monk until more EXP arrives.
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
                if (!instance.canSkillEvolve()) return;
                evolve(player, data, instance);
            }
        });
    }

    private void evolve(Player player, PlayerSpiderData data, SkillInstance old) {
        // Read before removeSkill so the enabled state survives the swap; in practice it is true,
        // because onTick returns early for disabled instances.
        boolean wasEnabled = old.isEnabled();

        data.removeSkill("monk");
        // Deva always starts at level 1; no EXP from the old instance is carried over.
        data.addSkill("deva", 1);

        SkillInstance newInstance = data.getSkillInstance("deva");
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        if (player instanceof ServerPlayer sp) {
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            sp.m_213846_(separator);
            sp.m_213846_(Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN));
            sp.m_213846_(Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Monk: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Deva: LV. 1]").m_130940_(ChatFormatting.GREEN)));
            sp.m_213846_(separator);

            // Only reached for a ServerPlayer, so any other Player gets the skill swap without the
            // dirty mark.
            SpiderCapability.markDirty(sp);
        }
    }

    // ==================== Passive Effects ====================

    /**
     * Magic bonus at max level. +10 Magic per skill level (Lv10 = +100 Magic).
     */
    public static int getMagicPlusCorrection(int skillLevel) {
        // Linear with no clamp: level 10 gives 100, level 3 gives 30, and out-of-range levels pass
        // straight through.
        return skillLevel * 10;
    }

    /**
     * Growth correction bonus. +1 per skill level.
     */
    public static int getGrowthCorrection(int skillLevel) {
        return skillLevel;
    }

    /**
     * Award skill EXP from dealing damage.
     * EXP based on damage amount, with diminishing returns at higher levels.
     */
    public static void awardDamageExp(Player player, SkillInstance instance, float damage) {
        if (instance == null || !instance.isEnabled()) return;
        int level = instance.getLevel();
        // Each level past 1 adds 0.15 to the divisor, so level 1 gives 1.0 and level 10 gives 1 +
        // 9 * 0.15 = 2.35.
        float levelPenalty = 1.0f + (level - 1) * 0.15f;
        // For example, 100 damage at level 10 gives 100 / 20 / 2.35 = 2.13, rounded to 2, while 5
        // damage rounds to 0 and is lifted to 1.
        int exp = Math.max(1, Math.round(damage / 20.0f / levelPenalty)); // 20 damage = 1 base exp
        // The cap only bites on large hits: 1200 damage at level 1 rounds to 60 and is cut to 50.
        instance.addExperience(Math.min(exp, 50), player);
    }

    /**
     * Award skill EXP from combat growth.
     */
    public static void awardCombatGrowthExp(Player player, SkillInstance instance) {
        if (instance == null || !instance.isEnabled()) return;
        int level = instance.getLevel();
        float levelPenalty = 1.0f + (level - 1) * 0.15f;
        // A flat 20 divided by the same penalty: level 1 gives 20, and level 10 gives 20 / 2.35 =
        // 8.51, rounded to 9, with no cap here.
        int exp = Math.max(1, Math.round(20.0f / levelPenalty));
        instance.addExperience(exp, player);
    }

    // ==================== Skill Constants ====================

    @Override
    public int getCooldown(int skillLevel) { return 0; }

    @Override
    public float getBaseGain() { return 3.0f; }

    @Override
    public int getBaseCost() { return -1; }

    @Override
    public String getDescription() {
        return "Your magic has ascended to monastic mastery. " +
               "With each breakthrough, the boundaries of your arcane power shatter, " +
               "and the growth of your magic accelerates beyond comprehension.";
    }

    // ==================== EXP Parameters ====================

    @Override
    public float getBaseExp() { return 54.0f; }

    @Override
    public float getGrowthRate() { return 1.65f; }

    @Override
    public float getDifficultyModifier() { return 0.9f; }

    @Override
    public float getTypeModifier() { return 1.0f; }

    // ==================== Evolution ====================

    @Override
    public List<String> getEvolutionChain() {
        return List.of("celestial_power", "deva");
    }

    @Override
    public List<String> getBehavior() {
        // This text restates the formulas of awardDamageExp and awardCombatGrowthExp and must be
        // edited with them; 1 / 2.35 is the 43% figure.
        return List.of(
            "Passive Effect: +100 Magic at max level (+10 Magic per skill level)",
            "On Level Up: +[skill level] Magic (e.g., Lv5 skill = +5 Magic on character level up)",
            "",
            "EXP Sources:",
            "  \u2022 Deal magic damage: round(damage / 20 / levelPenalty), capped at 50",
            "  \u2022 Kill enemies: round(20 / levelPenalty)",
            "",
            "Level Penalty: 1.0 + (level - 1) * 0.15",
            "  \u2192 Lv10 penalty = 2.35 (EXP at ~43% of base)"
        );
    }
}
