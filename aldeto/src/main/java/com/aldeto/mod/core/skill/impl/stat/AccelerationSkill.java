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
 * Acceleration - Passive Stat Skill
 *
 * Passive: +10 Speed per skill level (+100 Speed at Lv10)
 * +1 Speed on character level up per skill level (Lv5 = +5 Speed)
 *
 * EXP Sources:
 * - Move 150 blocks: 1 EXP (when NOT Skanda)
 * - Dodge attack: base 2.67 × impact / levelPenalty
 *
 * On Evolution: -> Skanda
 */
public class AccelerationSkill extends Skill {

    public static final int SPEED_PER_LEVEL = 10;       // Per-level bonus
    public static final int SPEED_BONUS_ON_LEVEL_UP = 1; // On character level up
    private static final int MOVEMENT_EXP_INTERVAL = 150; // Blocks per 1 EXP

    public AccelerationSkill() {
        super("acceleration", "Acceleration",
                new ResourceLocation("aldeto", "textures/gui/skills/acceleration.png"),
                SkillType.PASSIVE, true, "Stat & Ability");
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        // Here we track movement for EXP gain
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("acceleration");
            if (instance == null || !instance.isEnabled()) return;

            // EXP from movement is NOT gained once Skanda is acquired
            if (!data.hasSkill("skanda") && player.f_19797_ % 20 == 0) {
                // Movement is checked only when player.f_19797_ % 20 == 0, not on every call.
                int totalBlocks = data.getBlocksMovedCount();
                int consumed = data.getBlocksExpConsumed();
                // Blocks moved but not yet turned into EXP.
                int delta = totalBlocks - consumed;

                if (delta > 0) {
                    // Integer division keeps the remainder. For example, delta 320 gives expGain
                    // 2; consumed advances by 300 and 20 blocks carry over to a later check.
                    int expGain = delta / MOVEMENT_EXP_INTERVAL;
                    if (expGain > 0) {
                        // The counter advances only by whole intervals, so leftover blocks are
                        // never lost.
                        data.setBlocksExpConsumed(consumed + (expGain * MOVEMENT_EXP_INTERVAL));

                        float levelPenalty = 1.0f + (level - 1) * 0.15f;
                        // Level 1 has penalty 1.0. Level 10 has penalty 2.35, so expGain 2 → 0.85
                        // → raised to 1. Every converted interval gives at least 1 EXP.
                        int exp = Math.max(1, (int)(expGain / levelPenalty));
                        instance.addExperience(exp, player);
                    }
                }
            }

            // Check for auto-evolution to Skanda
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience() && instance.canSkillEvolve()) {
                // After evolution "acceleration" is removed, so later ticks return at the null
                // check. Having "skanda" also stops movement EXP.
                evolveToSkanda(player, data, instance);
            }
        });
    }

    /**
     * Evolve Acceleration to Skanda at max level.
     * When a skill evolves, it's removed and the evolution skill is added.
     */
    private void evolveToSkanda(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        // The enabled state is read from oldInstance before removeSkill and carried over to
        // Skanda.
        String oldSkillId = "acceleration";
        String newSkillId = "skanda";

        // Store enabled state from old skill
        boolean wasEnabled = oldInstance.isEnabled();

        // Remove old skill
        data.removeSkill(oldSkillId);

        // Add Skanda at level 1
        data.addSkill(newSkillId, 1);

        // Restore enabled state
        SkillInstance newInstance = data.getSkillInstance(newSkillId);
        // If addSkill produced no instance, the enabled state is left as it is.
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        // Show evolution message
        if (player instanceof ServerPlayer sp) {
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);

            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);

            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Acceleration: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Skanda: LV. 1]").m_130940_(ChatFormatting.GREEN));

            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);

            // The data is marked dirty only in the ServerPlayer branch.
            SpiderCapability.markDirty(sp);
        }
    }

    /**
     * Call this when the player successfully dodges an attack.
     * @param attackerSpeed Speed of the attacking entity
     * @param defenderSpeed Speed of the defending player
     * @param skillLevel Current Acceleration level
     * @return Calculated EXP bonus
     */
    public static float calculateDodgeExp(float attackerSpeed, float defenderSpeed, int skillLevel) {
        float baseGain = 2.67f;
        // The defender's speed is floored at 1, so zero or negative speeds cannot divide by zero
        // or flip the sign.
        float ratio = attackerSpeed / Math.max(1.0f, defenderSpeed);
        // Impact is clamped to [0.5, 3]. Attacker 20 vs defender 10 → 2.0, attacker 100 vs
        // defender 10 → 3.0.
        float impact = Math.max(0.5f, Math.min(3.0f, ratio));
        float levelPenalty = 1.0f + (skillLevel - 1) * 0.15f;
        // Attacker 20, defender 10: level 1 → 2.67 × 2 = 5.34; level 10 → 5.34 / 2.35 ≈ 2.27. The
        // result is an unrounded float.
        return (baseGain * impact) / levelPenalty;
    }

    @Override
    public int getCooldown(int level) { return 0; } // Passive

    @Override
    public float getBaseGain() { return 3.0f; }

    @Override
    public int getBaseCost() { return -1; } // Passive no uses

    @Override
    public String getDescription() {
        return "Time itself seems to slow as you push beyond mortal limits. Your body accelerates with each " +
                "mastery, leaving afterimages in your wake. The world bends to your newfound momentum, and " +
                "with each breakthrough, your base speed permanently transcends its former ceiling.";
    }

    @Override
    public float getBaseExp() {
        return 54.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.65f;
    }

    @Override
    public float getDifficultyModifier() {
        return 0.9f;
    }

    @Override
    public float getTypeModifier() {
        return 1.0f;
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of("skanda");
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: +100 Speed at max level (+10 Speed per skill level)",
                "On Level Up: +[skill level] Speed (e.g., Lv5 skill = +5 Speed on character level up)",
                "",
                "EXP Sources:",
                "  • Move: 1 EXP per 150 blocks moved",
                "  • Dodge attacks: base 2.67 × impact / levelPenalty",
                "",
                "Level Penalty: 1.0 + (level - 1) * 0.15",
                "  → Lv10 penalty = 2.35 (EXP at ~43% of base)"
        );
    }
}
