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
 * Running - Movement speed increase through traveling.
 * 
 * Detailed behavior:
 * - Speed +1 per skill level, +10 at max level
 * 
 * EXP Calculation:
 * - Per 50 blocks moved: +1 EXP (scaled by level penalty)
 * - Not gained from movement while Skanda or Acceleration is owned
 * - Dodging attacks: 1.33 × impact / levelPenalty
 * 
 * Natural Learning: Move 2000 blocks total
 * 
 * Path: Running ---> Acceleration ---> Skanda
 */
public class RunningSkill extends Skill {
    
    public static final int SPEED_PER_LEVEL = 1;
    
    // Blocks moved per movement EXP award
    private static final int MOVEMENT_EXP_INTERVAL = 50;
    
    public RunningSkill() {
        super(
            "running",
            "Running",
            new ResourceLocation("aldeto", "textures/gui/skills/running.png"),
            SkillType.PASSIVE,
            true,
            "Stat & Ability"
        );
    }
    
    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Naturally learned by moving:",
            "Move 2000 blocks total"
        );
    }

    /**
     * Movement EXP first, then the evolution check, so a batch of movement EXP that fills the bar
     * can evolve the skill in the same tick.
     */
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) {
            return;
        }

        SpiderCapability.getSpiderData(player).ifPresent(data -> {

            SkillInstance instance = data.getSkillInstance("running");
            if (instance == null || !instance.isEnabled()) {
                return;
            }

            // Movement EXP: checked once per second (20 ticks), skipped while
            // Skanda or Acceleration is owned
            if (!data.hasSkill("skanda") && !data.hasSkill("acceleration") && player.f_19797_ % 20 == 0) {
                // Check total blocks moved vs consumed counter
                int blocksSinceStart = data.getBlocksMovedCount();
                // Movement is measured as the gap between the moved counter and the consumed
                // counter kept in the player's data.
                int previouslyConsumed = data.getBlocksExpConsumed();
                // While Skanda or Acceleration is owned, the consumed counter is not advanced.
                int pendingBlocks = blocksSinceStart - previouslyConsumed;
                
                if (pendingBlocks > 0) {
                    // Calculate how many EXP ticks this movement represents
                    int expTicks = pendingBlocks / MOVEMENT_EXP_INTERVAL;
                    
                    // Only whole multiples of 50 are consumed and the remainder carries over.
                    // Example: 130 pending blocks give expTicks 2, the consumed counter rises by
                    // 100, and 30 blocks wait for the next check.
                    if (expTicks > 0) {
                        // Consume these blocks (increment the counter)
                        data.setBlocksExpConsumed(previouslyConsumed + (expTicks * MOVEMENT_EXP_INTERVAL));
                        
                        // Award EXP for movement (1 EXP per 50 blocks)
                        float levelPenalty = 1.0f + (level - 1) * 0.12f;
                        // Truncated, with a floor of 1. At level 10, 2 expTicks / 2.08 ≈ 0.96 → 0
                        // → 1. At level 1, 2 expTicks give 2.
                        int exp = Math.max(1, (int) (expTicks / levelPenalty));
                        instance.addExperience(exp, player);
                    }
                }
            }
            // Evolution check
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
                if (instance.canSkillEvolve()) {
                    evolveToAcceleration(player, data, instance);
                }
            }
        });
    }
    
    /**
     * Replaces running with acceleration at level 1 and keeps only the enabled flag. Once
     * Acceleration is owned, the movement branch above is skipped.
     */
    private void evolveToAcceleration(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        String oldSkillId = "running";
        String newSkillId = "acceleration";
        
        // Read before the old instance is removed from the data.
        boolean wasEnabled = oldInstance.isEnabled();
        
        data.removeSkill(oldSkillId);
        data.addSkill(newSkillId, 1);
        
        SkillInstance newInstance = data.getSkillInstance(newSkillId);
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }
        
        if (player instanceof ServerPlayer sp) {
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);

            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);

            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Running: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Acceleration: LV. 1]").m_130940_(ChatFormatting.GREEN));

            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);

            // Mark capability dirty so the client receives the updated skills
            SpiderCapability.markDirty(sp);
        }
    }
    
    /**
     * Calculates the EXP for dodging an attack.
     * Formula: base_exp = (1.33 × (attacker_speed / defender_speed)) / levelPenalty
     * 
     * @param attackerSpeed The attacker's speed value
     * @param defenderSpeed The defender's speed value
     * @param skillLevel The current Running skill level
     * @return The calculated EXP value
     */
    public static float calculateDodgeExp(float attackerSpeed, float defenderSpeed, int skillLevel) {
        // Defender speed is floored at 1 so zero or negative speeds cannot divide by zero or flip
        // the sign. The ratio is then held within 0.5 to 3.0.
        float baseGain = 1.33f;
        
        // Calculate speed ratio impact
        float ratio = attackerSpeed / Math.max(1.0f, defenderSpeed);
        // Cap the impact and ensure it's at least 0.5x to give some EXP
        float impact = Math.max(0.5f, Math.min(3.0f, ratio));
        
        // Calculate level-based penalty
        float levelPenalty = 1.0f + (skillLevel - 1) * 0.12f;
        
        // Returned as a float without rounding. Example: attacker 6 vs defender 2 gives impact 3,
        // so 3.99 at level 1 and ≈ 1.92 at level 10. Attacker 1 vs defender 4 is raised to 0.5, so
        // 0.665 at level 1.
        return (baseGain * impact) / levelPenalty;
    }
    
    /**
     * Running is passive and has no cooldown; EXP comes from movement and dodging.
     */
    @Override
    public int getCooldown(int level) {
        return 0;
    }
    
    @Override
    public int getBaseCost() {
        return 200;
    }
    
    @Override
    public String getDescription() {
        return "Your legs carry you with increasing swiftness, as if the ground itself urges you forward. With each journey, your body grows lighter and your strides longer, until even the wind struggles to overtake you.";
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
        return List.of("acceleration", "skanda");
    }
    
    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: +10 Speed at max level (+1 Speed per skill level)",
            "",
            "EXP Sources:",
            "  • Move: 1 EXP per 50 blocks moved",
            "  • Dodge attacks: base 1.33 × impact / levelPenalty",
            "",
            "Level Penalty: 1.0 + (level - 1) * 0.12",
            "  → Lv10 penalty = 2.08 (EXP at ~48% of base)"
        );
    }
}
