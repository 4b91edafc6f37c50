package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Vision Expansion - Passive skill that increases FOV by 2° per level
 * Requires 1 MP per second
 * Unlocked by mastering Night Vision at level 10
 */
public class VisionExpansionSkill extends Skill {

    /** FOV increase per skill level */
    public static final float FOV_PER_LEVEL = 2.0f; // 2° per level

    public VisionExpansionSkill() {
        super(
                "vision_expansion",
                "Vision Expansion",
                new ResourceLocation("aldeto", "textures/gui/skills/vision_expansion.png"),
                SkillType.PASSIVE,
                false,
                "Passive"
        );
    }

    @Override
    public int getBaseCost() {
        return -1;
    }

    @Override
    public float getBaseGain() {
        return 3.0f; // EXP gain per second while active
    }

    @Override
    public int getCooldown(int level) {
        return 0; // No cooldown for passive skill
    }

    @Override
    public int getMpCost() {
        return 1; // 1 MP per second
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("vision_expansion");
            // A missing or disabled instance exits before the side check, so nothing below runs
            // for it.
            if (instance == null || !instance.isEnabled()) return;

            // Only run on server
            if (player.m_9236_().f_46443_) return;

            // Check every second (20 ticks)
            if (player.m_9236_().m_46467_() % 20 == 0) {
                // Validate MP
                int mpCost = Math.max(0, getMpCost());
                // MP is consumed before the EXP block, which checks the same 20-tick condition.
                // When MP fails, the return skips that second's EXP.
                if (!data.consumeMP(mpCost)) {
                    // Not enough MP to continue
                    instance.setEnabled(false);
                    return;
                }
            }

            // Passive EXP gain every second
            if (player.m_9236_().m_46467_() % 20 == 0) {
                // Example with base 3: level 1 gives 2.73, truncated to 2; level 5 gives 2; level
                // 10 gives 1.
                float baseGainPerSecond = getBaseGain();
                float levelDamper = 1.0f / (1.0f + level * 0.1f);
                int expGain = (int)(baseGainPerSecond * levelDamper);
                instance.addExperience(expGain, player);
            }
        });
    }

    @Override
    public String getDescription() {
        return "See beyond the edges of existence — what lies at your periphery becomes as clear as what lies ahead. Your vision expands outward in all directions, letting you perceive threats before they fully enter your awareness. The world reveals its hidden angles to you.";
    }

    @Override
    public float getBaseExp() {
        return 50.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.3f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.5f;
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;
    }

    /**
     * Calculates the FOV expansion for a given skill level
     * @param level Skill level
     * @return FOV increase in degrees (e.g., 10.0 for level 5)
     */
    public static float getFovExpansion(int level) {
        // Level 0 or below gives 0. Level 5 gives 10° and level 10 gives 20°; nothing here caps
        // higher levels.
        if (level <= 0) return 0;
        return level * FOV_PER_LEVEL;
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        // This text is all this class says about learning; the grant from Night Vision is not made
        // here.
        return List.of(
                "Naturally learned by mastering:",
                "Reach Night Vision level 10",
                "(Auto-grants Vision Expansion Lv. 1)"
        );
    }

}
