/*
 * Implements a passive skill that, every 20 ticks on the server, restores HP, MP, SP yellow and
 * SHP in proportion to the player's skill points and gives the skill its own experience. On every
 * server tick it also checks for max level with full experience. If canEvolve agrees, it replaces
 * itself with "temperance" at level 1. When the TRUE_UNIQUE game rule is on, evolution is blocked
 * while another player owns temperance, and a successful evolution claims temperance for this
 * player. The formulas use the level passed into onTick, not instance.getLevel().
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
 * Asceticism Skill
 * 
 * Effects:
 * - Passive: Strongly regenerates HP, MP, SP Yellow, and SHP every second based on current skill points
 * - Passive: Passively gains EXP for this skill based on skill points held, 1 + skillPoints/100 every second (max 5/sec)
 * - HP/MP/SP Yellow regen formula: (10 + (level-1)) * skillPoints / 100 per second
 *   - Level 1: 10 * SP/100 per second
 *   - Level 10: 20 * SP/100 per second
 * - SHP regen formula: (1 + (level-1)*0.444) * skillPoints / 100 per second
 *   - Level 1: 1 * SP/100 per second
 *   - Level 10: 5 * SP/100 per second
 * - Has Evolution: Asceticism -> Temperance (auto-evolves at level 10 with 100% EXP)
 */
public class AsceticismSkill extends Skill {
    
    public AsceticismSkill() {
        super(
            "asceticism",
            "Asceticism",
            new ResourceLocation("aldeto", "textures/gui/skills/asceticism.png"),
            SkillType.PASSIVE,
            true,  // Auto-learning enabled
            "Other"
        );
    }
    
    @Override
    public int getMaxLevel() {
        return 10;
    }
    
    @Override
    public int getBaseCost() {
        return -1;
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
        // Everything below runs only when player.m_9236_().f_46443_ is false.
        if (player.m_9236_().f_46443_) return; 
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        
        SkillInstance instance = data.getSkillInstance(getId());
        // A disabled instance neither regenerates, gains experience nor evolves.
        if (instance == null || !instance.isEnabled()) {
            return;
        }
        
        // The tick counter modulo 20 limits regeneration and experience to once every 20 ticks.
        if (player.f_19797_ % 20 == 0) {
            int skillPoints = data.getSkillPoints();
            
            // Example: level 1 with 250 skill points gives 10 * 250 / 100 = 25.0, and level 10
            // gives 19 * 2.5 = 47.5. Zero or negative skill points give a value of 0 or below,
            // which skips HP, MP and SP yellow.
            double regenPerSecond = (10.0 + (level - 1) * 1.0) * skillPoints / 100.0;
            
            if (regenPerSecond > 0.0) {
                float currentHP = player.m_21223_();
                float maxHP = player.m_21233_();
                if (currentHP < maxHP) {
                    // The heal is clamped to the missing HP. The healing-from-skill flag is set
                    // only around this single heal call and is cleared right after it.
                    float healAmount = (float) Math.min(maxHP - currentHP, regenPerSecond);
                    data.setHealingFromSkill(true);
                    player.m_5634_(healAmount);
                    data.setHealingFromSkill(false);
                }
                
                int currentMP = data.getMP();
                int maxMP = data.getMaxMP();
                if (currentMP < maxMP) {
                    // The cast truncates, so 47.5 adds 47 MP; a rate below 1.0 still heals
                    // fractional HP but adds no MP or SP yellow.
                    data.setMP(Math.min(maxMP, currentMP + (int) regenPerSecond));
                }
                
                int currentSPYellow = data.getSPYellow();
                int maxSPYellow = data.getMaxSPYellow();
                if (currentSPYellow < maxSPYellow) {
                    data.setSPYellow(Math.min(maxSPYellow, currentSPYellow + (int) regenPerSecond));
                }
            }
            
            // Example: level 1 with 250 skill points gives 2.5, truncated to 2 SHP below; level 10
            // gives (1 + 3.996) * 2.5 ≈ 12.49, truncated to 12.
            double shpRegenPerSecond = (1.0 + (level - 1) * 0.444) * skillPoints / 100.0;
            if (shpRegenPerSecond > 0.0) {
                int currentSHP = data.getCurrentSHP();
                int maxSHP = data.getMaxSHP();
                if (currentSHP < maxSHP) {
                    data.setCurrentSHP(Math.min(maxSHP, currentSHP + (int) shpRegenPerSecond));
                }
            }

            // Integer division truncates: 0 to 99 points give 1, 250 give 3, and 400 or more hit
            // the cap of 5. At -150 points the result is 1 + (-1) = 0, which the check below
            // skips.
            int expPerSecond = Math.min(5, 1 + skillPoints / 100);
            if (expPerSecond > 0) {
                instance.addExperience(expPerSecond, player);
            }
        }
        
        // This check runs on every server tick, not only on the 20-tick boundary.
        if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
            if (canEvolve()) {
                evolveToTemperance(player, data, instance);
            }
        }
    }
    
    private void evolveToTemperance(Player player, PlayerSpiderData data, SkillInstance instance) {
        if (player instanceof ServerPlayer serverPlayer) {
            // The ownership check runs before any change. If another player owns temperance,
            // asceticism stays unchanged and the check repeats on later ticks.
            boolean trueUnique = serverPlayer.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE);
            if (trueUnique) {
                UniqueSkillOwnershipData ownershipData = UniqueSkillOwnershipData.get(serverPlayer.m_20194_());
                if (ownershipData.ensureAndCheckOwnedByAnother(serverPlayer.m_20194_(), "temperance", serverPlayer.m_20148_())) {
                    return;
                }
            }
        }
        
        // When reached from onTick this is always true, because onTick returns early for disabled
        // instances.
        boolean wasEnabled = instance.isEnabled();
        
        data.removeSkill(getId());
        data.addSkill("temperance", 1);
        
        SkillInstance newInstance = data.getSkillInstance("temperance");
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }
        
        if (player instanceof ServerPlayer serverPlayer) {
            boolean trueUnique = serverPlayer.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE);
            if (trueUnique) {
                // The claim is made only after temperance has been added, and only under
                // TRUE_UNIQUE.
                UniqueSkillOwnershipData.get(serverPlayer.m_20194_()).claimForPlayer("temperance", serverPlayer.m_20148_());
            }
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // The old skill is removed from the capability and the announcement is sent only for a
            // ServerPlayer.
            PlayerEventHandler.removeSkillFromCapability(serverPlayer, getId());
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.").m_130940_(ChatFormatting.GREEN);
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Asceticism: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Temperance: LV. 1]").m_130940_(ChatFormatting.GREEN));
            serverPlayer.m_213846_(separator);
            serverPlayer.m_213846_(title);
            serverPlayer.m_213846_(change);
            serverPlayer.m_213846_(separator);
            SpiderCapability.markDirty(serverPlayer);
        }
    }
    
    @Override
    public List<String> getEvolutionChain() {
        return List.of("temperance");
    }
    
    @Override
    public List<String> getBehavior() {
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
        // This text is not checked anywhere in this class.
        return List.of(
            "Evolve from Self-Restraint at max level"
        );
    }
}
