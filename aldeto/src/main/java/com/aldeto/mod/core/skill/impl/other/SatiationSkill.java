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
 * Satiation Skill - Passive
 * - Allows the user to ingest food beyond normal limitations
 * - HP, MP, and SP will recover accordingly
 * - Surplus is stored as pure energy (no weight gain)
 * - Can stock more with higher skill levels
 */
public class SatiationSkill extends Skill {

    public SatiationSkill() {
        super("satiation", "Satiation", 
            new ResourceLocation("aldeto", "textures/gui/skills/satiation.png"), 
            SkillType.PASSIVE, true, "Other");
    }


    /**
     * Get player's satiation level (0 if not learned)
     */
    @SuppressWarnings("null")
    public static int getSatiationLevel(Player player) {
        // A null player or missing spider data means not learned, so the level is 0.
        if (player == null) return 0;
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return 0;
        
        SkillInstance instance = data.getSkillInstance("satiation");
        return instance != null ? instance.getLevel() : 0;
    }
    
    /**
     * Check if player has satiation skill
     */
    public static boolean hasSatiation(Player player) {
        return getSatiationLevel(player) > 0;
    }
    
    /**
     * Calculate food boost percentage based on skill level.
     * Level 1: 110%, Level 5: 150%, Level 10: 200%
     */
    public static int getFoodBoostPercent(int level) {
        // Level 1 gives 110, level 5 gives 150, and level 10 gives 200. There is no upper clamp,
        // so the level must stay within getMaxLevel.
        return 100 + (level * 10);
    }
    
    /**
     * Apply food nutrition boost based on satiation level.
     * Returns modified nutrition value.
     * 
     * @param baseNutrition The base nutrition from the food
     * @param skillLevel The player's satiation skill level (0 = no boost)
     * @return Boosted nutrition value
     */
    @SuppressWarnings("unused")
    public static float applyFoodBoost(float baseNutrition, int skillLevel) {
        // A level of 0 or below returns the input unchanged.
        if (skillLevel <= 0) return baseNutrition;
        
        int boostPercent = getFoodBoostPercent(skillLevel);
        // The percent is added on top of 1.0. For example, 4 nutrition at level 1 gives 4 × (1 +
        // 1.10) = 8.4, and at level 10 it gives 4 × 3.0 = 12.
        return baseNutrition * (1.0f + boostPercent / 100.0f);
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
    public float getBaseGain() {
        return 1f;
    }
    
    @Override
    public float getBaseExp() {
        return 40f;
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
    public String getDescription() {
        return "Allows the user to ingest food beyond normal limitations. HP, MP, and SP will recover accordingly. In addition, the excess can be stocked as surplus. Surplus is stored as pure energy, so the user will not gain weight. The amount that can be stocked increases with higher skill levels.";
    }
    
    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: +100% + 10% per level food nutrition",
            "  - Lv1: +110%, Lv5: +150%, Lv10: +200% nutrition boost",
            "",
            "Passive Effect: Excess food heals HP, MP, SP Yellow (1/3 split each)",
            "  - If one stat is full, its share goes to the others",
            "  - If all 3 are full, stored as excess HP, MP, SP Red (pure energy)",
            "",
            "Passive Effect: No weight gain (pure energy conversion)",
            "",
            "EXP Gain: Eat food items",
            "",
            "Evolution: Auto-evolves to Gluttony at LV.10 with 100% EXP",
            "  - If trueUnique gamerule is on, checks Gluttony ownership first"
        );
    }
    
    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Evolve from Overeating at max level",
            "Cannot be learned through combat or purchase"
        );
    }
    
    @Override
    public List<String> getEvolutionChain() {
        return List.of("gluttony");
    }
    
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Evolution runs only on the server side.
        if (player.m_9236_().f_46443_) return;
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        
        SkillInstance instance = data.getSkillInstance(getId());
        if (instance == null) return;
        
        // Check evolution condition
        if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
            if (canEvolve()) {
                // Satiation is removed during evolution, so this fires at most once.
                evolveToGluttony(player, data, instance);
            }
        }
    }
    
    private void evolveToGluttony(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        // Check trueUnique gamerule and Gluttony ownership
        if (player instanceof ServerPlayer serverPlayer) {
            // The ownership check comes before any change. A refused evolution leaves Satiation
            // intact, and it is tried again every tick while the condition holds.
            boolean trueUnique = serverPlayer.m_9236_().m_46469_()
                    .m_46207_(ModGameRules.TRUE_UNIQUE);
            
            if (trueUnique) {
                UniqueSkillOwnershipData ownershipData = 
                        UniqueSkillOwnershipData.get(serverPlayer.m_20194_());
                
                if (ownershipData.ensureAndCheckOwnedByAnother(
                        serverPlayer.m_20194_(), "gluttony", serverPlayer.m_20148_())) {
                    // Another player owns Gluttony, cannot evolve
                    return;
                }
            }
        }
        
        // Get old values
        boolean wasEnabled = oldInstance.isEnabled();
        
        // Remove the Satiation skill
        data.removeSkill(getId());
        
        // Add the Gluttony skill at LV.1
        data.addSkill("gluttony", 1);
        
        // Carry over the enabled state to Gluttony
        SkillInstance newInstance = data.getSkillInstance("gluttony");
        if (newInstance != null) {
            // Gluttony inherits Satiation's enabled state instead of starting disabled.
            newInstance.setEnabled(wasEnabled);
        }
        
        // Mark unique as owned if trueUnique is on
        if (player instanceof ServerPlayer serverPlayer) {
            boolean trueUnique = serverPlayer.m_9236_().m_46469_()
                    .m_46207_(ModGameRules.TRUE_UNIQUE);
            if (trueUnique) {
                // The claim is made only after Gluttony has been added.
                UniqueSkillOwnershipData.get(serverPlayer.m_20194_()).claimForPlayer("gluttony", serverPlayer.m_20148_());
            }
        }
        
        // Remove skill from capability to refresh player's skill list
        if (player instanceof ServerPlayer serverPlayer) {
            PlayerEventHandler.removeSkillFromCapability(serverPlayer, getId());
            
            // Display evolution message in chat
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Satiation: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Gluttony: LV. 1]").m_130940_(ChatFormatting.GREEN));
            
            serverPlayer.m_213846_(separator);
            serverPlayer.m_213846_(title);
            serverPlayer.m_213846_(change);
            serverPlayer.m_213846_(separator);
            
            // Synced last, after every change to the data.
            SpiderCapability.markDirty(serverPlayer);
        }
    }
}
