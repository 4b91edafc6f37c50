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
 * Persistent - SP (Red) maximum value increase.
 * 
 * - Max SP (Red) increase: +1 per skill level, +10 at max level
 * 
 * EXP Sources:
 * - Consuming SP Red: round(SP spent / 10 / levelPenalty), between 1 and 50
 * - Max SP Red increases: round(8 / levelPenalty)
 * - levelPenalty = 1.0 + (level - 1) * 0.12
 * 
 * Natural Learning: Consume 2000 SP Red total
 * 
 * Path: Persistent ---> Endurance ---> Fortune
 */
public class PersistentSkill extends Skill {
    
    public PersistentSkill() {
        super(
            "persistent",
            "Persistent",
            new ResourceLocation("aldeto", "textures/gui/skills/persistent.png"),
            SkillType.PASSIVE,
            true,  // activatable (can be toggled on/off)
            "Stat & Ability"
        );
    }
    
    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Naturally learned by consuming SP Red:",
            "Consume 2000 SP Red (food) total"
        );
    }

    /**
     * EXP comes only from the static award methods, so this tick handler only checks for
     * evolution.
     */
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) {
            return;
        }
        
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            
            SkillInstance instance = data.getSkillInstance("persistent");
            if (instance == null || !instance.isEnabled()) {
                return;
            }
            
            // EXP is awarded through the static award methods; only
            // evolution is checked here.
            // Evolution condition: max level with full EXP
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
                // Evolution needs max level and a full EXP bar, and canSkillEvolve must allow it.
                if (instance.canSkillEvolve()) {
                    evolve(player, data, instance);
                }
            }
        });
    }

    /**
     * Swaps persistent for endurance at level 1. Only the enabled flag carries over, and the chat
     * message plus the sync happen only for a ServerPlayer.
     */
    private void evolve(Player player, PlayerSpiderData data, SkillInstance old) {
        // Captured before removeSkill discards the old instance.
        boolean wasEnabled = old.isEnabled();
        data.removeSkill("persistent");
        data.addSkill("endurance", 1);

        SkillInstance nw = data.getSkillInstance("endurance");
        if (nw != null) {
            nw.setEnabled(wasEnabled);
        }

        if (player instanceof ServerPlayer sp) {
            Component sep = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            sp.m_213846_(sep);
            sp.m_213846_(Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN));
            sp.m_213846_(Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Persistent: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Endurance: LV. 1]").m_130940_(ChatFormatting.GREEN)));
            sp.m_213846_(sep);
            SpiderCapability.markDirty(sp);
        }
    }

    /**
     * SP (Red) bonus for the given skill level.
     */
    public static int getSpRedPlusCorrection(int level) {
        // Returns the raw level with no clamp, so level 10 gives +10.
        return level; // +1 per skill level for SP (Red)
    }

    /**
     * Award consumption-based EXP using the unified formula:
     * base_exp = max(1, (SP consumed / 10) / levelPenalty), capped at 50
     * levelPenalty = 1.0 + (skillLevel - 1) * 0.12
     */
    public static void awardConsumeExp(net.minecraft.world.entity.player.Player player, SkillInstance instance, int spRedSpent) {
        // A missing or disabled instance earns nothing. Callers may pass null without checking
        // first.
        if (instance == null || !instance.isEnabled()) return;
        // Penalty 1.0 at level 1, 1.48 at level 5 and 2.08 at level 10.
        float levelPenalty = 1.0f + (instance.getLevel() - 1) * 0.12f;
        float rawGain = (spRedSpent / 10f) / levelPenalty;
        // Worked example: 100 SP spent gives 10 at level 1 and 100/10/2.08 ≈ 4.8, rounded to 5, at
        // level 10. Spending 0 or less still yields 1. The cap of 50 is reached at 500 SP at level
        // 1.
        int healthEffect = Math.min(50, Math.max(1, Math.round(rawGain)));
        instance.addExperience(healthEffect, player);
    }

    /**
     * Award growth cycle EXP (maximum SP increase achieved).
     * base_exp = max(1, round(8 / levelPenalty))
     */
    public static void awardGrowthCycleExp(net.minecraft.world.entity.player.Player player, SkillInstance instance) {
        if (instance == null || !instance.isEnabled()) return;
        float levelPenalty = 1.0f + (instance.getLevel() - 1) * 0.12f;
        // 8 at level 1, 8/1.48 ≈ 5.4 → 5 at level 5, and 8/2.08 ≈ 3.85 → 4 at level 10.
        int healthEffect = Math.max(1, Math.round(8 / levelPenalty));
        instance.addExperience(healthEffect, player);
    }

    /**
     * PersistentSkill is passive and has no cooldown.
     */
    @Override
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public int getBaseCost() {
        return 150;
    }

    @Override
    public String getDescription() {
        return "Your red stamina deepens through relentless hunger and endurance. Each time you push your SP (Red) to its limits, your capacity expands, as if an invisible furnace within you burns ever brighter.";
    }

    @Override
    public float getBaseGain() {
        return 2.0f;
    }

    @Override
    public float getBaseExp() {
        return 36.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.65f;
    }

    @Override
    public float getDifficultyModifier() {
        return 0.6f;
    }

    @Override
    public float getTypeModifier() {
        return 1.0f; // Passive skill
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of("endurance", "fortune");
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: +10 SP Red at max level (+1 SP Red per skill level)",
            "",
            "EXP Sources:",
            "  • Consume SP Red (food): round(SP_spent / 10 / levelPenalty), capped at 50",
            "  • Max SP Red increases: round(8 / levelPenalty)",
            "",
            "Level Penalty: 1.0 + (level - 1) * 0.12",
            "  → Lv10 penalty = 2.08 (EXP at ~48% of base)"
        );
    }
}
