package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Perseverance (Other) - Lv MAX.
 * <p>
 * Passive combat skill providing a powerful divinity field buff and universal MP damage redirect.
 * <ul>
 *   <li>Divinity Field: +50% to Max Divinity Field (stacks multiplicatively with Wrath and Divinity Expansion)</li>
 *   <li>Universal MP Redirect: ALL damage redirects to MP at 1:1 rate, HP cannot go below 1 while MP remains</li>
 * </ul>
 * Final tier - does not evolve further.
 */
public class PerseveranceSkill extends Skill {

    /**
     * Applied as a factor: a max divinity field of 200 becomes 300. Two 1.5 factors together give
     * 2.25.
     */
    private static final float DIVINITY_FIELD_MULTIPLIER = 1.5f;

    public PerseveranceSkill() {
        super("perseverance", "Perseverance",
                new ResourceLocation("aldeto", "textures/gui/skills/perseverance.png"),
                SkillType.PASSIVE, false, "Other");
    }

    public static float getDivinityFieldMultiplier() {
        return DIVINITY_FIELD_MULTIPLIER;
    }

    @Override
    public int getMaxLevel() {
        // A single level means the skill is at its maximum as soon as it is held.
        return 1;
    }

    @Override
    public int getBaseCost() {
        return -1; // Cannot be learned - acquired via skill evolution only
    }

    @Override
    public String getDescription() {
        return "n % of the power to reach godhood. Expands the user's divinity field. As long as MP is maintained, the user will survive with 1 HP regardless of the amount of damage taken. In addition, the user will gain the ability to surpass the W system and interfere with the MA field.";
    }

    /**
     * This overrides the one-argument getCooldown. The two-argument form that takes a mode index
     * is not overridden here.
     */
    @Override
    public int getCooldown(int level) {
        return 0; // Passive -- no cooldown
    }

    @Override
    public int getMpCost() {
        return 0; // Passive -- no activation cost
    }

    @Override
    public float getBaseGain() {
        return 50;
    }

    @Override
    public float getBaseExp() {
        return 50;
    }

    @Override
    public float getGrowthRate() {
        return 1.5f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.0f;
    }

    @Override
    public List<String> getEvolutionChain() {
        // The chain is empty, and onTick has no auto-evolve check, unlike Overeating.
        return List.of();
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Passive -- no per-tick logic
    }

    @Override
    public List<String> getBehavior() {
        // Worked example for the list: 200 damage on 100 HP leaves 1 HP, and the 101 points that
        // HP cannot absorb come from MP.
        return List.of(
                "Passive Effect: Divinity field expansion + universal MP damage redirect",
                "",
                "Divinity Field:",
                "  • Max Divinity Field multiplied by x1.5",
                "  • Stacks multiplicatively with Wrath and Divinity Expansion",
                "",
                "Universal MP Redirect:",
                "  • ALL damage redirects to MP at 1:1 rate",
                "  • HP will not drop below 1 as long as MP remains",
                "  • Example: 100 HP, take 200 damage -> HP goes to 1, lose 101 MP",
                "  • If MP is 0, takes normal damage and can die",
                "",
                "Note: Final tier — cannot evolve further.",
                "Note: MP acts as a second health bar for this skill.",
                "  MP consumption reduction skills do NOT apply."
        );
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
                "Skill evolution from Tenacity:",
                "Reach LV. 10 with 100% EXP on Tenacity"
        );
    }
}
