/*
 * Defines a passive defense skill, stored under the id "sturdy", that gains experience from two
 * static award methods and replaces itself with "stronghold" once fully trained. Each award method
 * scales a base amount down by a per-level penalty and adds the result to the instance it is
 * given. onTick checks on the server whether that instance is at max level with full experience
 * and allowed to evolve. If so, evolve swaps the skill in the player's data, keeps its enabled
 * flag, announces the change in chat and marks the data dirty. The two correction methods turn a
 * skill level into defense bonuses.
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

public class SturdySkill extends Skill {

    public SturdySkill() {
        super("sturdy", "Sturdy",
                new ResourceLocation("aldeto", "textures/gui/skills/sturdy.png"),
                SkillType.PASSIVE, true, "Stat & Ability");
    }

    /**
     * Display-only text whose formulas mirror awardDamageExp and awardCombatGrowthExp, so a change
     * to either side should be made to both.
     */
    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: +100 Defense at max level (+10 Defense per skill level)",
                "On Level Up: +[skill level] Defense (e.g., Lv5 skill = +5 Defense on character level up)",
                "",
                "EXP Sources:",
                "  • Take damage: round(damage / 20 / levelPenalty), capped at 50",
                "  • Kill enemies: round(20 / levelPenalty)",
                "",
                "Level Penalty: 1.0 + (level - 1) * 0.15",
                "  → Lv10 penalty = 2.35 (EXP at ~43% of base)"
        );
    }

    @Override
    public String getDescription() {
        return "Your defense has become an impregnable wall. With each breakthrough, the boundaries of your resilience " +
               "shatter, and the growth of your defense accelerates beyond comprehension.";
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Returns on the client side, so removing and adding skills happens only in the server's
        // copy of the data.
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("sturdy");
            // The instance is fetched again by id, because this method ignores its level and
            // modeIndex arguments.
            if (instance == null || !instance.isEnabled()) return;

            // Evolution needs both the top level and a full experience bar. A max-level instance
            // still short of getRequiredExperience keeps ticking unchanged until more experience
            // arrives.
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
                if (instance.canSkillEvolve()) {
                    evolve(player, data, instance);
                }
            }
        });
    }

    private void evolve(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        // Read before removeSkill, because once the skill is removed the old instance is no longer
        // held by data.
        boolean wasEnabled = oldInstance.isEnabled();

        data.removeSkill("sturdy");
        data.addSkill("stronghold", 1);

        // Null-checked in case addSkill did not create an instance for "stronghold", in which case
        // there is nothing to copy the flag to.
        SkillInstance newInstance = data.getSkillInstance("stronghold");
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        // The chat lines and markDirty run only for a ServerPlayer. For any other Player the
        // skills are still swapped, but no sync mark is set.
        if (player instanceof ServerPlayer serverPlayer) {
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            serverPlayer.m_213846_(separator);
            serverPlayer.m_213846_(Component.m_237113_("SKILL PROFICIENCY REACHED.").m_130940_(ChatFormatting.GREEN));
            serverPlayer.m_213846_(Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Sturdy: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Stronghold: LV. 1]").m_130940_(ChatFormatting.GREEN)));
            serverPlayer.m_213846_(separator);
            SpiderCapability.markDirty(serverPlayer);
        }
    }

    /**
     * Worked example: level 5 gives 50 and level 10 gives 100.
     */
    public static int getDefensePlusCorrection(int level) {
        return level * 10;
    }

    public static int getGrowthCorrection(int level) {
        return level;
    }

    /**
     * Worked example: at level 10 the penalty is 1 + 9 * 0.15 = 2.35, so 100 damage gives round(5
     * / 2.35) = 2. Every call on an enabled instance grants at least 1, even for 0 damage. At
     * level 1, damage of 990 or more reaches the cap of 50.
     */
    public static void awardDamageExp(Player player, SkillInstance instance, float damage) {
        if (instance == null || !instance.isEnabled()) return;
        float levelPenalty = 1.0f + ((instance.getLevel() - 1) * 0.15f);
        int expGain = Math.min(50, Math.max(1, Math.round((damage / 20.0f) / levelPenalty)));
        instance.addExperience(expGain, player);
    }

    /**
     * Flat reward of round(20 / penalty): 20 at level 1 and round(8.51) = 9 at level 10, never
     * below 1.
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
     * Ids this skill can lead to. evolve itself only ever produces "stronghold".
     */
    @Override
    public List<String> getEvolutionChain() {
        return List.of("stronghold");
    }
}
