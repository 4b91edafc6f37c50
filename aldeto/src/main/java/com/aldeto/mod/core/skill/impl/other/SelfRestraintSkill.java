/*
 * Gives a passive skill whose server-side tick, once every 20 ticks, turns the player's held skill
 * points into HP, MP and SP Yellow regeneration and into experience for the skill itself. After
 * that step, each tick checks whether the skill is at max level with full experience. If so, and
 * evolution is allowed, the skill is replaced by asceticism at level 1 with its enabled flag kept,
 * and the change is announced in chat. The remaining overrides supply fixed tuning values and
 * display text.
 */
package com.aldeto.mod.core.skill.impl.other;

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
 * Self-Restraint Skill - Passive
 * - Slowly regenerates HP, MP, and SP based on current skill points
 * - The more skill points held, the faster the regeneration
 * - Passively gains EXP based on skill points held
 */
public class SelfRestraintSkill extends Skill {

    public SelfRestraintSkill() {
        super("self_restraint", "Self-Restraint", 
            new ResourceLocation("aldeto", "textures/gui/skills/self_restraint.png"), 
            SkillType.PASSIVE, true, "Other");
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public int getBaseCost() {
        return -1; // Cannot be purchased with skill points
    }

    @Override
    public String getDescription() {
        return "Slowly regenerates HP, MP, and SP based on current skill points. Passively gains EXP based on skill points held.";
    }

    @Override
    public float getBaseGain() {
        return 1.0f;
    }

    @Override
    public float getBaseExp() {
        return 30f;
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
        // Returns on the client-side level, so regeneration, experience gain and evolution run
        // only on the server copy of the player.
        if (player.m_9236_().f_46443_) return;
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        
        SkillInstance instance = data.getSkillInstance(getId());
        if (instance == null) return;
        
        // Every second (20 ticks)
        if (player.f_19797_ % 20 == 0) {
            int skillPoints = data.getSkillPoints();
            
            // Calculate regen based on skill points: level * skillPoints / 100
            // At level 1: 1 HP/MP/SP per second per 100 skill points
            // At level 10: 10 HP/MP/SP per second per 100 skill points
            double regenPerSecond = (1.0 + (level - 1) * 1.0) * skillPoints / 100.0;
            
            // Example: level 3 with 250 skill points gives (1 + 2) * 250 / 100 = 7.5. HP receives
            // up to 7.5, while MP and SP Yellow receive the truncated 7. Zero or negative skill
            // points give no regeneration at all.
            if (regenPerSecond > 0) {
                // Regenerate HP
                float currentHP = player.m_21223_();
                float maxHP = player.m_21233_();
                if (currentHP < maxHP) {
                    // Clamps the heal to the missing health, so the amount passed to the heal call
                    // never lifts HP above its maximum.
                    float healAmount = (float) Math.min(maxHP - currentHP, regenPerSecond);
                    // The flag is true only around this heal call and is reset right after it, so
                    // the skill-heal marker is set only while this heal runs.
                    data.setHealingFromSkill(true);
                    player.m_5634_(healAmount);
                    data.setHealingFromSkill(false);
                }
                
                // Regenerate MP
                int currentMP = data.getMP();
                int maxMP = data.getMaxMP();
                if (currentMP < maxMP) {
                    // The int cast drops the fraction, so a rate below 1, such as level 1 with 50
                    // points giving 0.5, heals HP but adds nothing to MP.
                    data.setMP(Math.min(maxMP, currentMP + (int) regenPerSecond));
                }
                
                // Regenerate SP Yellow
                int currentSPYellow = data.getSPYellow();
                int maxSPYellow = data.getMaxSPYellow();
                if (currentSPYellow < maxSPYellow) {
                    // Same truncation and cap as MP: SP Yellow rises by the whole part of the rate
                    // and stops at its maximum.
                    data.setSPYellow(Math.min(maxSPYellow, currentSPYellow + (int) regenPerSecond));
                }
            }
            
            // Gain EXP based on skill points held
            // Amount: 1 + (skill points held / 100), at most 5
            int expPerSecond = Math.min(5, 1 + skillPoints / 100);
            // The result is 1 at 0 points, 3 at 250 points, and capped at 5 from 400 points. It
            // only reaches 0, and so skips experience, when integer division of a negative total
            // brings it there, for example -150 / 100 = -1.
            if (expPerSecond > 0) {
                instance.addExperience(expPerSecond, player);
            }
        }
        
        // Check evolution condition
        if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
            // This check sits outside the 20-tick block, so evolution can trigger on any server
            // tick once experience is full, not only on whole seconds.
            if (canEvolve()) {
                evolveToAsceticism(player, data, instance);
            }
        }
    }
    
    private void evolveToAsceticism(Player player, PlayerSpiderData data, SkillInstance instance) {
        // The enabled flag is read before removal because the old instance is dropped from the
        // data once the skill is removed.
        boolean wasEnabled = instance.isEnabled();
        data.removeSkill(getId());
        data.addSkill("asceticism", 1);
        SkillInstance newInstance = data.getSkillInstance("asceticism");
        // Guards the case where adding asceticism left no instance to look up, so the enabled
        // state is copied only when it exists.
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }
        
        // Display evolution message in chat
        if (player instanceof ServerPlayer serverPlayer) {
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Self-Restraint: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Asceticism: LV. 1]").m_130940_(ChatFormatting.GREEN));
            
            serverPlayer.m_213846_(separator);
            serverPlayer.m_213846_(title);
            serverPlayer.m_213846_(change);
            serverPlayer.m_213846_(separator);
            
            // Marks the capability changed only for server players, after the skill swap and the
            // chat messages.
            SpiderCapability.markDirty(serverPlayer);
        }
    }
    
    @Override
    public List<String> getEvolutionChain() {
        // Lists asceticism first, the skill this one evolves into, followed by temperance.
        return List.of("asceticism", "temperance");
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: Regenerates HP, MP, SP Yellow every second",
            "  based on current skill points held",
            "",
            "Regen Formula: (1 + (level-1)) * skillPoints / 100 per second",
            "  Level 1:  1 * SP/100 per second",
            "  Level 10: 10 * SP/100 per second",
            "",
            "EXP Gain: 1 + skillPoints/100 per second (max 5/sec)",
            "",
            "Natural Learning Condition:",
            "  Hold at least 5000 skill points for 3 in-game days",
            "  without spending any skill points",
            "",
            "Evolution: Auto-evolves to Asceticism at LV.10 with 100% EXP"
        );
    }
    
    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Hold at least 5000 skill points for 3 in-game days",
            "without spending any skill points",
            "Skill auto-learns when condition is met"
        );
    }
}
