package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Taste Enhancement - Passive skill
 *
 * Passive:
 * - Increases nutrition gained from food
 * - +10% nutrition boost per level
 * - At level 5: +50% nutrition, level 10: +100% (double nutrition)
 *
 * Natural Learning:
 * - Unlocks naturally after consuming 100 rotten/tainted foods
 *
 * Cooldown: None
 */
public class TasteEnhancementSkill extends Skill {

    /**
     * Food nutrition boost: +10% per level.
     * At level 5, foods give 1.5x nutrition. At level 10, 2.0x (double).
     */
    public static final float FOOD_BOOST_PER_LEVEL = 10.0F;

    /**
     * Number of rotten/tainted food consumptions required before Taste Enhancement
     * can naturally unlock.
     */
    public static final int NATURAL_LEARNING_THRESHOLD = 100;

    public TasteEnhancementSkill() {
        super("taste_enhancement", "Taste Enhancement",
                new ResourceLocation("aldeto", "textures/gui/skills/taste_enhancement.png"),
                SkillType.PASSIVE, false, "Passive");
    }

    /**
     * Does nothing per tick; the nutrition boost only takes effect where applyFoodBoost is called.
     */
    @Override
    public void onTick(Player player, int skillLevel, int mode) {
    }

    @Override
    public List<String> getEvolutionChain() {
        // Same chain as VisionEnhancementSkill, so both senses lead to the same evolved skills.
        return List.of("five_senses_enhancement", "five_senses_super_enhancement");
    }

    /**
     * Get the food nutrition boost percentage for a given level.
     * TasteEnhancement gives +10% per level.
     * @param level The skill level (1-10)
     * @return The food boost percentage
     */
    public static int getFoodBoostPercent(int level) {
        // No clamp. Level 0 gives 0, level 12 gives 120, and a negative level gives a negative
        // percent.
        return level * 10;
    }

    /**
     * Applies the taste enhancement nutrition boost to a base nutrition value.
     * TasteEnhancement gives +10% per level (e.g., level 5 = +50%).
     *
     * @param baseNutrition The base nutrition from the food
     * @param skillLevel The TasteEnhancement skill level
     * @return The boosted nutrition value
     */
    public static float applyFoodBoost(float baseNutrition, int skillLevel) {
        // Zero and negative levels return the input unchanged, so a level of 0 never scales
        // nutrition. Nothing caps levels above 10.
        if (skillLevel <= 0) {
            return baseNutrition;
        }
        int boostPercent = getFoodBoostPercent(skillLevel);
        // Example: base 4 at level 5 gives 4 × (1 + 50/100) = 6.0. At level 10 it gives 8.0. The
        // result stays a float, and any rounding is up to the caller.
        return baseNutrition * (1.0f + (boostPercent / 100.0f));
    }

    @Override
    public int getCooldown(int level) { return 0; }  // No cooldown (passive)

    @Override
    public float getBaseGain() { return 3.0f; }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public int getMpCost() { return 0; }  // No MP cost (passive)

    @Override
    public String getDescription() {
        return "Your palate transcends mortal limits — what corrupts others only strengthens you. " +
                "Consuming tainted sustenance infuses your body with resilience, " +
                "each morsel of rot granting power that fresh provisions cannot match. " +
                "The boundary between poison and nourishment has ceased to exist for you.";
    }

    @Override
    public float getBaseExp() { return 40.0f; }

    @Override
    public float getGrowthRate() { return 1.3f; }

    @Override
    public float getDifficultyModifier() { return 1.5f; }

    @Override
    public float getTypeModifier() { return 1.1f; }

    @Override
    public List<String> getNaturalLearningConditions() {
        // The threshold comes from NATURAL_LEARNING_THRESHOLD, so this text follows that constant.
        return List.of(
                "Naturally learned by consumption:",
                "Consume " + NATURAL_LEARNING_THRESHOLD + " rotten or tainted food items",
                "Rotten flesh, suspicious stew, and similar items count toward progress"
        );
    }

    @Override
    public List<String> getBehavior() {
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
