/*
 * Passive Protection skill that grants no EXP from its own tick and only checks whether it is
 * ready to evolve. EXP comes through the two static award methods, which scale a base amount down
 * with a level penalty that grows by 0.12 per level past 1. Once the instance is at max level with
 * full EXP and is allowed to evolve, evolve swaps the skill for "talisman" at level 1 and keeps
 * the enabled flag. For a server player it then posts a four-line chat notice and marks the
 * capability dirty.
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
 * Protection - Resistance maximum value increase through magic damage.
 * 
 * Detailed behavior:
 * - Resistance +1 per skill level, +10 at max level
 * 
 * EXP Calculation:
 * - Magic damage taken: EXP = round(damage / 10 / levelPenalty), capped at 50
 * - Kills: EXP = round(8 / levelPenalty) per kill
 * 
 * Level Penalty: levelPenalty = 1.0 + (level - 1) * 0.12
 * 
 * Natural Learning: Take 2000 magic damage total
 * 
 * Path: Protection ---> Talisman ---> Sanctum
 */
public class ProtectionSkill extends Skill {

    public ProtectionSkill() {
        super(
            "protection",
            "Protection",
            new ResourceLocation("aldeto", "textures/gui/skills/protection.png"),
            SkillType.PASSIVE,
            true,
            "Stat & Ability"
        );
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Naturally learned by taking magic damage:",
            "Take 2000 magic damage total"
        );
    }

    /**
     * Runs only on the server side; client ticks return at once so the skill swap happens in one
     * place.
     */
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) {
            return;
        }

        // If the player has no spider data, nothing happens.
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("protection");
            // A missing or disabled instance never evolves, even at full EXP.
            if (instance == null || !instance.isEnabled()) {
                return;
            }

            // All three conditions must hold: max level, EXP at or above the requirement, and
            // canSkillEvolve.
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
                if (instance.canSkillEvolve()) {
                    evolve(player, data, instance);
                }
            }
        });
    }

    private void evolve(Player player, PlayerSpiderData data, SkillInstance old) {
        // Read before removeSkill so the new skill can inherit the toggle state of the one being
        // replaced.
        boolean wasEnabled = old.isEnabled();
        data.removeSkill("protection");
        data.addSkill("talisman", 1);

        // Checked for null because the lookup result after addSkill is not guaranteed here; if it
        // is null, the new skill keeps whatever default enabled state it has.
        SkillInstance nw = data.getSkillInstance("talisman");
        if (nw != null) {
            nw.setEnabled(wasEnabled);
        }

        // The chat notice and markDirty run only for a ServerPlayer, so any other Player is
        // changed without a sync request.
        if (player instanceof ServerPlayer sp) {
            Component sep = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            sp.m_213846_(sep);
            sp.m_213846_(Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN));
            sp.m_213846_(Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Protection: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Talisman: LV. 1]").m_130940_(ChatFormatting.GREEN)));
            sp.m_213846_(sep);
            SpiderCapability.markDirty(sp);
        }
    }

    /**
     * Convenience: +1 per level for resistance.
     */
    public static int getResistancePlusCorrection(int level) {
        // The bonus equals the level, for example level 10 gives +10 resistance.
        return level; // +1 per skill level for resistance
    }

    /**
     * Award damage-based EXP when magic damage is taken.
     * base_exp = max(1, round((magic_damage / 10) / levelPenalty)), capped at 50
     * levelPenalty = 1.0 + (skillLevel - 1) * 0.12
     */
    public static void awardDamageExp(Player player, SkillInstance instance, float damageTaken) {
        // A missing or disabled instance earns nothing, so callers may pass null.
        if (instance == null || !instance.isEnabled()) return;
        float levelPenalty = 1.0f + (instance.getLevel() - 1) * 0.12f;
        // At level 10 the penalty is 2.08, so 300 damage gives 30 / 2.08 = 14.42, which rounds to
        // 14.
        float rawGain = (damageTaken / 10.0f) / levelPenalty;
        // The result stays in 1 to 50: 2 damage at level 1 rounds 0.2 to 0 and is raised to 1, and
        // 600 damage at level 1 gives 60, which is cut to 50.
        int expGain = Math.min(50, Math.max(1, Math.round(rawGain)));
        instance.addExperience(expGain, player);
    }

    /**
     * Award kill-based growth cycle EXP.
     * base_exp = max(1, round(8 / levelPenalty))
     */
    public static void awardCombatGrowthExp(Player player, SkillInstance instance) {
        if (instance == null || !instance.isEnabled()) return;
        float levelPenalty = 1.0f + (instance.getLevel() - 1) * 0.12f;
        // The result is 8 at level 1 and 8 / 2.08 = 3.85, which rounds to 4, at level 10; it is
        // never below 1.
        int expGain = Math.max(1, Math.round(8 / levelPenalty));
        instance.addExperience(expGain, player);
    }

    @Override
    public int getCooldown(int level) {
        // Passive; EXP comes from the award methods
        return 0;
    }

    @Override
    public int getBaseCost() {
        return 150;
    }

    @Override
    public String getDescription() {
        return "Your magical resistance deepens through enduring arcane assaults. Each time you withstand magical damage, your resistance grows, as if an invisible ward crystallizes around you.";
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
        return List.of("celestial_power", "talisman", "sanctum");
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: +10 Resistance at max level (+1 Resistance per skill level)",
            "",
            "EXP Sources:",
            "  • Take magic damage: round(damage / 10 / levelPenalty), capped at 50",
            "  • Kill enemies: round(8 / levelPenalty)",
            "",
            "Level Penalty: 1.0 + (level - 1) * 0.12",
            "  → Lv10 penalty = 2.08 (EXP at ~48% of base)"
        );
    }
}
