package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Taste Enhancement - Passive skill that enhances food effectiveness based on skill level
 * Nutrition boost = 10% × skill level
 * Unlocked by eating rotten food (100 times)
 */
public class TasteEnhancementSkill extends Skill {

    /** Nutrition boost percentage per skill level */
    public static final float FOOD_BOOST_PER_LEVEL = 10.0f; // 10% per level

    /** Rotten foods consumed required for natural learning */
    public static final int NATURAL_LEARNING_THRESHOLD = 100;

    public TasteEnhancementSkill() {
        super(
                "taste_enhancement",
                "Taste Enhancement",
                new ResourceLocation("aldeto", "textures/gui/skills/taste_enhancement.png"),
                SkillType.PASSIVE,
                false,
                "Passive"
        );
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public float getBaseGain() {
        return 3.0f;
    }

    @Override
    public int getCooldown(int level) {
        return 0; // No cooldown for passive skill
    }

    @Override
    public int getMpCost() {
        return 0; // Passive skill - no MP cost
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Passive skill - applied during food consumption, nothing to do per tick
    }

    /**
     * Calculates the nutrition boost percentage for a given skill level
     * @param level Skill level
     * @return Boost percentage (e.g., 50 for level 5)
     */
    public static int getFoodBoostPercent(int level) {
        // The int cast truncates, but 10.0f times a whole level is already whole, so level 3 gives
        // exactly 30. Negative levels give a negative percent here.
        return (int)(level * FOOD_BOOST_PER_LEVEL);
    }

    /**
     * Applies the skill effect to food nutrition
     * @param baseNutrition Base nutrition value from the food
     * @param skillLevel Player's skill level in this skill
     * @return Enhanced nutrition value
     */
    public static float applyFoodBoost(float baseNutrition, int skillLevel) {
        // A level of zero or below returns the input unchanged, so a negative percent never
        // shrinks nutrition.
        if (skillLevel <= 0) {
            return baseNutrition;
        }

        int boostPercent = getFoodBoostPercent(skillLevel);
        // Example: base 4 at level 5 gives boostPercent 50, so 4 × 1.5 = 6.0; level 10 doubles it.
        // There is no upper clamp, so the result grows linearly with level.
        return baseNutrition * (1.0f + boostPercent / 100.0f);
    }

    @Override
    public String getDescription() {
        return "Your palate transcends mortal limits — what corrupts others only strengthens you. Consuming tainted sustenance infuses your body with resilience, each morsel of rot granting power that fresh provisions cannot match. The boundary between poison and nourishment has ceased to exist for you.";
    }

    @Override
    public float getBaseExp() {
        return 40.0f;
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

    @Override
    public List<String> getNaturalLearningConditions() {
        // The count 100 is written into the text and not read from NATURAL_LEARNING_THRESHOLD, so
        // both must be changed together.
        return List.of(
                "Naturally learned by consumption:",
                "Consume 100 rotten or tainted food items",
                "Rotten flesh, suspicious stew, and similar items count toward progress"
        );
    }

    @Override
    public List<String> getBehavior() {
        // The 10% figures are typed into the text and not built from FOOD_BOOST_PER_LEVEL, so both
        // must be changed together.
        return List.of(
                "Passive Skill: +10% food nutrition per level",
                "",
                "Effect: Gain +10.0% nutrition boost when consuming food",
                "  - Boost = 10.0% × skill level",
                "  - Lv1: +10%, Lv5: +50%, Lv10: +100% nutrition boost",
                "",
                "Natural Learning:",
                "  - Learn automatically after consuming 100 rotten foods",
                "  - Earns EXP when consuming food items"
        );
    }
}
