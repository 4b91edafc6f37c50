/*
 * Runs a passive skill on the server tick: once every 20 ticks it restores HP, MP, SP Yellow and
 * SHP in proportion to the player's current skill points and adds skill experience. On every tick
 * it also checks whether the skill is at max level with full experience, and if so it replaces
 * itself with the "temperance" skill. That replacement respects the TRUE_UNIQUE game rule, carries
 * over the enabled flag, claims ownership of the new skill, and then notifies and syncs the
 * player. The remaining overrides return fixed tuning values and the text shown for the skill.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.ModGameRules;
import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.core.skill.UniqueSkillOwnershipData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * AsceticismSkill - Passive skill that regenerates HP, MP, SP Yellow, and SHP
 * based on current skill points, and passively gains EXP over time.
 * Evolves to Temperance at level 10 with 100% EXP.
 */
public class AsceticismSkill extends Skill {

    public AsceticismSkill() {
        super(
                "asceticism",
                "Asceticism",
                new ResourceLocation("aldeto", "textures/gui/skills/asceticism.png"),
                SkillType.PASSIVE,
                true,
                "Other"
        );
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public int getBaseCost() {
        return -1; // Cannot be purchased, only learned through evolution
    }

    @Override
    public String getDescription() {
        return "Strongly regenerates HP, MP, SP, and SHP based on current skill points. Passively gains EXP based on skill points held.";
    }

    @Override
    public float getBaseGain() {
        return 1.0f;
    }

    @Override
    public float getBaseExp() {
        return 30.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.5f;
    }

    @Override
    public float getDifficultyModifier() {
        return 0.9f;
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Only the server side runs regeneration and evolution, so values are changed in one place
        // and then synced.
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        // Without a stored instance there is no experience to add or evolution state to check, so
        // the tick does nothing.
        SkillInstance inst = data.getSkillInstance(getId());
        if (inst == null) return;

        // Passive regeneration - check every second
        if (player.f_19797_ % 20 == 0) {
            // Skill points are read once per second and feed all three formulas below.
            int currentSkillPoints = data.getSkillPoints();
            // Formula: (10 + (level - 1) * 1) / 100 per second * skill_points
            double regenPerSecond = (10.0 + (level - 1) * 1.0) * currentSkillPoints / 100.0;

            if (regenPerSecond > 0) {
                // Heal HP, flagged as skill healing
                float maxHp = player.m_21233_();
                float currentHp = player.m_21223_();
                if (currentHp < maxHp) {
                    // The heal is clamped to the missing HP, so 47.5 against 10 missing heals
                    // exactly 10.
                    float healAmount = (float) Math.min(maxHp - currentHp, regenPerSecond);
                    // The flag is set only for the duration of the heal call, so code reacting to
                    // this heal can tell it came from a skill; it is cleared right after.
                    data.setHealingFromSkill(true);
                    player.m_5634_(healAmount);
                    data.setHealingFromSkill(false);
                }

                // Regenerate MP
                int currentMP = data.getMP();
                int maxMP = data.getMaxMP();
                if (currentMP < maxMP) {
                    // Truncation means fractional regen is lost: 47.5 gives 47, and 5 points at
                    // level 1 gives 0.5, which heals HP but adds 0 MP.
                    int mpRegen = (int) regenPerSecond;
                    data.setMP(Math.min(maxMP, currentMP + mpRegen));
                }

                // Regenerate SP Yellow
                int currentSPYellow = data.getSPYellow();
                int maxSPYellow = data.getMaxSPYellow();
                if (currentSPYellow < maxSPYellow) {
                    // The same truncated amount as MP is used, capped at the SP Yellow maximum.
                    int spRegen = (int) regenPerSecond;
                    data.setSPYellow(Math.min(maxSPYellow, currentSPYellow + spRegen));
                }
            }

            // Regenerate SHP
            // Formula: (1 + (level - 1) * 0.444) / 100 per second * skill_points
            // Level 1: 1/100, Level 10: 5/100
            double shpRegenPerSecond = (1.0 + (level - 1) * 0.444) * currentSkillPoints / 100.0;

            if (shpRegenPerSecond > 0) {
                int currentSHP = data.getCurrentSHP();
                int maxSHP = data.getMaxSHP();
                if (currentSHP < maxSHP) {
                    // Truncated to a whole number, so at level 1 fewer than 100 points yields 0
                    // SHP.
                    int shpRegen = (int) shpRegenPerSecond;
                    data.setCurrentSHP(Math.min(maxSHP, currentSHP + shpRegen));
                }
            }

            // Passive EXP gain based on skill points
            // Formula: (1 + skill_points / 100) per second
            int expPerSecond = Math.min(5, 1 + (currentSkillPoints / 100)); // Cap at 5
            if (expPerSecond > 0) {
                inst.addExperience(expPerSecond, player);
            }
        }

        // Auto-evolve to Temperance at max level with full EXP, after true unique validation
        if (inst.isMaxLevel() && inst.getExperience() >= inst.getRequiredExperience() && canEvolve()) {
            evolveToTemperance(player, data, inst);
        }
    }

    /**
     * Swaps the current skill for "temperance" at level 1, claims ownership when the unique rule
     * is on, then messages and syncs the player.
     */
    private void evolveToTemperance(Player player, PlayerSpiderData data, SkillInstance currentInstance) {
        // True unique validation
        if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            boolean trueUniqueEnabled = serverPlayer.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE);
            if (trueUniqueEnabled) {
                UniqueSkillOwnershipData uData = UniqueSkillOwnershipData.get(serverPlayer.m_20194_());
                // When another player already owns "temperance", the method returns with nothing
                // changed, so the same check repeats on later ticks until it passes.
                boolean blocked = uData.ensureAndCheckOwnedByAnother(
                        serverPlayer.m_20194_(),
                        "temperance",
                        serverPlayer.m_20148_()
                );
                if (blocked) {
                    return;
                }
            }
        }

        // The enabled state is read before removal, because the instance cannot be read once the
        // skill is removed.
        boolean wasEnabled = currentInstance.isEnabled();

        // Remove Asceticism and add Temperance
        data.removeSkill(getId());
        data.addSkill("temperance", 1);

        SkillInstance newInstance = data.getSkillInstance("temperance");
        // If adding the skill produced no instance, the enabled state is not transferred, but the
        // rest of the evolution still proceeds.
        if (newInstance != null) {
            // Temperance keeps the enabled state that Asceticism had.
            newInstance.setEnabled(wasEnabled);
        }

        // Claim Temperance ownership
        if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            boolean trueUniqueEnabled = serverPlayer.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE);
            if (trueUniqueEnabled) {
                // Ownership is claimed only after the new skill has been added, and only while the
                // game rule is on.
                UniqueSkillOwnershipData.get(serverPlayer.m_20194_())
                        .claimForPlayer("temperance", serverPlayer.m_20148_());
            }
        }

        // Sync to client
        if (player instanceof ServerPlayer serverPlayer) {
            // The old skill is also removed from the client-facing capability, so the client stops
            // showing it.
            PlayerEventHandler.removeSkillFromCapability(serverPlayer, getId());

            Component divider = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component header = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);
            Component evolution = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Asceticism: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Temperance: LV. 1]").m_130940_(ChatFormatting.GREEN));

            serverPlayer.m_213846_(divider);
            serverPlayer.m_213846_(header);
            serverPlayer.m_213846_(evolution);
            serverPlayer.m_213846_(divider);

            // Marked dirty last, so the sync carries both the removal and the new skill.
            SpiderCapability.markDirty(serverPlayer);
        }
    }

    @Override
    public List<String> getEvolutionChain() {
        // Uses the same id, "temperance", that evolveToTemperance adds.
        return List.of("temperance");
    }

    @Override
    public List<String> getBehavior() {
        // These lines are display text only; the figures used at runtime come from onTick.
        return List.of(
                "Passive Effect: Strongly regenerates HP, MP, SP Yellow, and SHP",
                "  every second based on current skill points held",
                "",
                "HP/MP/SP Regen Formula: (10 + (level-1)) * skillPoints / 100 per second",
                "  Level 1:  10 * SP/100 per second",
                "  Level 10: 20 * SP/100 per second",
                "",
                "SHP Regen Formula: (1 + (level-1)*0.444) * skillPoints / 100 per second",
                "  Level 1:  1 * SP/100 per second",
                "  Level 10: 5 * SP/100 per second",
                "",
                "EXP Gain: 1 + skillPoints/100 per second (max 5/sec)",
                "",
                "Evolution: Auto-evolves to Temperance at LV.10 with 100% EXP",
                "  Requires true unique check (if enabled)"
        );
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
                "Evolve from Self-Restraint at max level"
        );
    }
}
