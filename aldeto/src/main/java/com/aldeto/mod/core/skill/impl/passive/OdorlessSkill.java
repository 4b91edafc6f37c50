package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Odorless - Passive skill that reduces detection range of Olfactory Enhancement.
 * Counters Olfactory Enhancement by reducing its effective level by 1 per level.
 * Max level 10 makes the player completely invisible to Olfactory Enhancement.
 * Can be toggled on/off in the Skill List.
 */
public class OdorlessSkill extends Skill {
    public OdorlessSkill() {
        super(
            "odorless",
            "Odorless",
            new ResourceLocation("aldeto", "textures/gui/skills/odorless.png"),
            SkillType.PASSIVE,
            false,  // canModeSwitch
            "Passive"  // Tag
        );
    }

    /**
     * 10 equals OlfactoryEnhancementSkill's max level, and getEffectiveReduction returns the level
     * unchanged, so the top reduction equals the top Olfactory level.
     */
    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public int getCooldown(int level) {
        return 0;  // No cooldown
    }

    @Override
    public int getMpCost() {
        return 1;  // 1 MP per second while toggled on
    }

    @Override
    public float getBaseGain() {
        return 3f;  // EXP per second while toggled on
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Only process on server side
        if (player.m_9236_().f_46443_) return;
        
        SpiderCapability.getSpiderData(player).ifPresent(cap -> {
            SkillInstance inst = cap.getSkillInstance("odorless");
            // Unlike Olfactory Enhancement, running out of MP here only calls setEnabled(false),
            // with no onToggle call.
            if (inst != null && inst.isEnabled()) {
                // Handle MP consumption and EXP gain every second while toggled on
                if (player.m_9236_().m_46467_() % 20 == 0) {
                    // Clamped so a negative cost is never passed to consumeMP.
                    int mpCost = Math.max(0, getMpCost());
                    if (!cap.consumeMP(mpCost)) {
                        // Not enough MP, turn off the skill
                        inst.setEnabled(false);
                        // Returning skips this second's EXP, so EXP is only gained on seconds
                        // whose MP was paid.
                        return;
                    }
                    
                    // Gain EXP while toggled on
                    float baseGain = getBaseGain();
                    // Worked EXP: level 1 gives 3 × 1/1.1 ≈ 2.73, truncated to 2. Level 10 gives
                    // 1.5, truncated to 1.
                    float levelFactor = 1f / (1f + level * 0.1f);
                    int gained = (int)(baseGain * levelFactor);
                    inst.addExperience(gained, player);
                }
            }
        });
    }

    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance inst) {
        return true;  // Can be toggled on/off from Skill List
    }

    @Override
    public boolean isToggleActive(Player player, SkillInstance inst) {
        // Reports only the enabled flag. A null instance reads as off.
        return inst != null && inst.isEnabled();
    }

    /**
     * Get the effective odorless reduction for the player.
     * Reduces the effective level of Olfactory Enhancement by this amount.
     * 
     * @param odorlessLevel Player's Odorless skill level
     * @return Number of levels to reduce from Olfactory Enhancement detection
     */
    public static int getEffectiveReduction(int odorlessLevel) {
        // Each level reduces effective Olfactory Enhancement level by 1
        // Level 10 = Remove all detection (Olfactory Enhancement level effectively 0)
        return odorlessLevel;
    }

    @Override
    public String getDescription() {
        return "You move as a ghost, leaving no scent trace for those with heightened olfactory senses. " +
               "Even the most sensitive nose cannot detect your passage — your footsteps betray " +
               "nothing, your presence leaves no echo in the world of smell.";
    }

    @Override
    public float getBaseExp() {
        return 40f;
    }

    @Override
    public float getGrowthRate() {
        return 1.3f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.5f;  // Initial difficulty
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;  // Default type modifier
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Skill: Counter Olfactory Enhancement",
            "",
            "Effect: Reduces detection range of Olfactory Enhancement",
            "  • Each level reduces effective Olfactory level by 1",
            "  • Level 10 = Completely invisible to Olfactory Enhancement",
            "",
            "Scaling:",
            "  Effective Olfactory Level = Olfactory Level - Odorless Level",
            "  Level 1: -1 effective level",
            "  Level 5: -5 effective level",
            "  Level 10: No detection (100% invisible)",
            "",
            "Toggle ON: Activate odorless effect",
            "Toggle OFF: Normal detection applies",
            "",
            "MP Cost: 1 MP per second while toggled on",
            "EXP Gain: 3 EXP per second while toggled on"
        );
    }
}
