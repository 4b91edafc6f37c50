package com.aldeto.mod.core.skill.impl.stat;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * SP Minimized Consumption Skill
 *
 * This is the Tier 2 evolution of SP Lessened Consumption.
 * Greatly reduces SP cost of ALL skills by a layered % (tracked via event counting).
 *
 * Reduction by level: 40%, 44%, 48%, 52%, 56%, 60%, 64%, 68%, 72%, 75%
 *
 * EXP Sources:
 * - Use skills with SP cost reduction event (tracked via PlayerSpiderData)
 * - EXP Formula: baseGain * levelFactor(level) * events, capped at 5 events/second
 */
public class SpMinimizedConsumptionSkill extends Skill {

    public SpMinimizedConsumptionSkill() {
        // The id must match the literal looked up in onTick, and the name given in
        // SpLessenedConsumptionSkill's evolution chain.
        super("sp_minimized_consumption",
              "SP Minimized Consumption",
              new ResourceLocation("aldeto", "textures/gui/skills/sp_minimized_consumption.png"),
              SkillType.PASSIVE,

              false, // Not naturally learned
              "Stat & Ability"
        );
    }

    @Override
    public float getBaseGain() {
        return 3.0f;
    }

    @Override
    public int getBaseCost() {
        return -1; // Passive
    }

    @Override
    public float getBaseExp() {
        return 200.0f; // Base EXP for Tier 2 evolution skill
    }

    @Override
    public float getGrowthRate() {
        return 1.5f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.4f;
    }

    @Override
    public float getTypeModifier() {
        return 1.15f;
    }

    @Override
    public int getCooldown(int level) {
        return 0;
    }

    // ========== GETTER METHODS ==========

    /**
     * Get the SP cost reduction at a given skill level.
     * @param skillLevel The skill level (1-10)
     * @return Fraction of SP cost removed (0.40 - 0.75)
     */
    public static float getReductionPercent(int skillLevel) {
        // Any level outside 1–9 gets 0.75, including 0 and negative levels.
        return switch (skillLevel) {
            case 1 -> 0.40f;  // 40%
            case 2 -> 0.44f;  // 44%
            case 3 -> 0.48f;  // 48%
            case 4 -> 0.52f;  // 52%
            case 5 -> 0.56f;  // 56%
            case 6 -> 0.60f;  // 60%
            case 7 -> 0.64f;  // 64%
            case 8 -> 0.68f;  // 68%
            case 9 -> 0.72f;  // 72%
            default -> 0.75f; // 75% at max level
        };
    }

    @Override
    public String getDescription() {
        return "You move through the world like a phantom untethered from mortal limits. " +
               "Actions that would leave others gasping for breath cost you nothing, " +
               "as if stamina itself has become a foreign concept to your transcendent body.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: Massive SP cost reduction (Tier 2 evolution)",
            "  • Reduction: 40% at Lv1, up to 75% at Lv10",
            "",
            "Reduction by Level:",
            "  • Lv1=40%, Lv2=44%, Lv3=48%, Lv4=52%, Lv5=56%,",
            "  • Lv6=60%, Lv7=64%, Lv8=68%, Lv9=72%, Lv10=75%",
            "",
            "EXP Sources:",
            "  • Use skills that consume SP (reduced cost events)",
            "",
            "EXP Formula: 3 × levelFactor × events, capped at 5 per second",
            "  • levelFactor = 1 / (1 + level × 0.15)",
            "  • Level scaling: Lv1=100%, Lv5=77%, Lv10=40%"
        );
    }

    @Override
    public void onTick(Player player, int skillLevel, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("sp_minimized_consumption");
            if (instance == null || !instance.isEnabled()) return;

            // Events accumulate between the calls where f_19797_ is a multiple of 20.
            if (player.f_19797_ % 20 != 0) return;

            // Shares the count with SpLessenedConsumptionSkill through the same data object.
            int events = data.consumeSpReductionEvents();
            if (events > 0) {
                float baseGain = getBaseGain();
                // Same level factor as the Tier 1 skill: Lv1 gives 0.87, and Lv10 gives 0.4.
                float levelFactor = 1.0f / (1.0f + skillLevel * 0.15f);
                // Example: 5 or more events at Lv1 give 3 × 0.87 × 5 = 13.04, truncated to 13. At
                // Lv10 they give 6. A single event at Lv10 gives 1.2, truncated to 1.
                int exp = (int)(baseGain * levelFactor * Math.min(events, 5));
                instance.addExperience(exp, player);
            }
        });
    }

}
