/*
 * Defines a passive resistance skill, stored under the id "talisman", that gains experience from
 * two static award methods and turns into "sanctum" once fully trained. Each award method divides
 * a base amount by a penalty that grows 0.15 per level and adds the rounded result to the given
 * instance. On each server tick, onTick looks the instance up in the player's data and calls
 * evolve when it is at max level, has full experience and canSkillEvolve allows it. evolve
 * replaces the skill with sanctum at level 1, carries over the enabled flag, sends chat lines and
 * marks the data dirty. The correction methods convert a level into resistance bonuses.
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

public class TalismanSkill extends Skill {

    public TalismanSkill() {
        super("talisman", "Talisman",
                new ResourceLocation("aldeto", "textures/gui/skills/talisman.png"),
                SkillType.PASSIVE, true, "Stat & Ability");
    }

    /**
     * Display text only. Its damage and kill formulas must be kept in step with awardDamageExp and
     * awardCombatGrowthExp by hand.
     */
    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: +100 Resistance at max level (+10 Resistance per skill level)",
                "On Level Up: +[skill level] Resistance (e.g., Lv5 skill = +5 Resistance on character level up)",
                "",
                "EXP Sources:",
                "  • Take magic damage: round(damage / 20 / levelPenalty), capped at 50",
                "  • Kill enemies: round(20 / levelPenalty)",
                "",
                "Level Penalty: 1.0 + (level - 1) * 0.15",
                "  → Lv10 penalty = 2.35 (EXP at ~43% of base)"
        );
    }

    @Override
    public String getDescription() {
        return "Your resistance has become a powerful talisman. With each breakthrough, the boundaries of your arcane defense " +
               "shatter, and the growth of your resistance accelerates beyond comprehension.";
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Stops on the client, so the skill swap is done only where the authoritative player data
        // lives.
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("talisman");
            // A disabled talisman never evolves, even when fully trained, until it is enabled
            // again.
            if (instance == null || !instance.isEnabled()) return;

            // Both conditions must hold: being at max level alone is not enough if the experience
            // bar is not yet full.
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
                if (instance.canSkillEvolve()) {
                    evolve(player, data, instance);
                }
            }
        });
    }

    private void evolve(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        // Captured first because removeSkill drops the old instance from data.
        boolean wasEnabled = oldInstance.isEnabled();

        data.removeSkill("talisman");
        data.addSkill("sanctum", 1);

        // Guarded against null so that a failed addSkill does not break the tick.
        SkillInstance newInstance = data.getSkillInstance("sanctum");
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        // Only a ServerPlayer receives the announcement and the markDirty call that flags the
        // changed data.
        if (player instanceof ServerPlayer serverPlayer) {
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            serverPlayer.m_213846_(separator);
            serverPlayer.m_213846_(Component.m_237113_("SKILL PROFICIENCY REACHED.").m_130940_(ChatFormatting.GREEN));
            serverPlayer.m_213846_(Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Talisman: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Sanctum: LV. 1]").m_130940_(ChatFormatting.GREEN)));
            serverPlayer.m_213846_(separator);
            SpiderCapability.markDirty(serverPlayer);
        }
    }

    /**
     * Worked example: level 3 gives 30 and level 10 gives 100.
     */
    public static int getResistancePlusCorrection(int level) {
        return level * 10;
    }

    public static int getGrowthCorrection(int level) {
        return level;
    }

    /**
     * Worked example: at level 1 the penalty is 1.0, so 60 damage gives round(3) = 3. At level 10
     * (penalty 2.35) the same hit gives round(1.28) = 1. The result is clamped to the range 1 to
     * 50.
     */
    public static void awardDamageExp(Player player, SkillInstance instance, float damage) {
        if (instance == null || !instance.isEnabled()) return;
        float levelPenalty = 1.0f + ((instance.getLevel() - 1) * 0.15f);
        int expGain = Math.min(50, Math.max(1, Math.round((damage / 20.0f) / levelPenalty)));
        instance.addExperience(expGain, player);
    }

    /**
     * round(20 / penalty): 20 at level 1 and 9 at level 10. The floor of 1 applies only once the
     * penalty passes 40.
     */
    public static void awardCombatGrowthExp(Player player, SkillInstance instance) {
        if (instance == null || !instance.isEnabled()) return;
        float levelPenalty = 1.0f + ((instance.getLevel() - 1) * 0.15f);
        int exp = Math.max(1, Math.round(20.0f / levelPenalty));
        instance.addExperience(exp, player);
    }

    @Override public int getCooldown(int level) { return 0; }
    @Override public float getBaseGain() { return 3.0f; }
    @Override public int getBaseCost() { return -1; }
    @Override public float getBaseExp() { return 54.0f; }
    @Override public float getGrowthRate() { return 1.65f; }
    @Override public float getDifficultyModifier() { return 0.9f; }
    @Override public float getTypeModifier() { return 1.0f; }

    /**
     * evolve targets only "sanctum". The other id in this list is not produced anywhere in this
     * class.
     */
    @Override
    public List<String> getEvolutionChain() {
        return List.of("celestial_power", "sanctum");
    }
}
