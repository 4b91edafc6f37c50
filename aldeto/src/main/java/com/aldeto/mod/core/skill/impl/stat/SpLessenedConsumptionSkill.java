/*
 * Defines a passive SP-cost reduction skill. Other code reads getReductionPercent to scale SP
 * costs, while the server-side onTick turns the SP reduction events counted in PlayerSpiderData
 * into experience. Once every 20 ticks it takes the pending event count, awards experience, and
 * then checks whether the skill is at max level with a full bar and may evolve. If so,
 * evolveToMinimized swaps it for SP Minimized Consumption at level 1 and announces the change to a
 * ServerPlayer.
 */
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
 * SP Lessened Consumption Skill
 *
 * Evolves into SP Minimized Consumption at max level
 *
 * Effect (Tier 1): Reduces SP cost of ALL skills by a % (tracked via event counting).
 *
 * Reduction by level: 5%, 8%, 11%, 14%, 17%, 20%, 23%, 26%, 30%, 35%
 *
 * EXP Sources:
 * - Use skills with SP cost reduction event (tracked via PlayerSpiderData)
 * - EXP Formula: baseGain * levelFactor(level) * events, capped at 5 events/second
 *
 * Natural learning conditions:
 * - Deplete SP to 10% or below 15 times
 */
public class SpLessenedConsumptionSkill extends Skill {

    public SpLessenedConsumptionSkill() {
        super("sp_lessened_consumption",
              "SP Lessened Consumption",
              new ResourceLocation("aldeto", "textures/gui/skills/sp_lessened_consumption.png"),
              SkillType.PASSIVE,

              true, // Natural learning
              "Stat & Ability"
        );
    }

    @Override
    public float getBaseGain() {
        return 2.0f;
    }

    @Override
    public int getBaseCost() {
        return 200;
    }

    @Override
    public float getBaseExp() {
        return 60.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.40f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.05f;
    }

    @Override
    public float getTypeModifier() {
        return 1.10f;
    }

    @Override
    public int getCooldown(int level) {
        return 0; // Passive skill
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of("sp_minimized_consumption");
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Naturally learned when SP is depleted:",
            "Deplete SP to 10% or below 15 times"
        );
    }

    // ========== GETTER METHODS ==========

    /**
     * Get the SP cost reduction at a given skill level.
     * @param skillLevel The skill level (1-10)
     * @return Fraction of SP cost removed (0.05 - 0.35)
     */
    public static float getReductionPercent(int skillLevel) {
        // Any level outside 1 to 9 falls to the default and gets the 35% maximum, including 0,
        // negatives and anything above 10. Level 4, for example, returns 0.14.
        return switch (skillLevel) {
            case 1 -> 0.05f;  // 5%
            case 2 -> 0.08f;  // 8%
            case 3 -> 0.11f;  // 11%
            case 4 -> 0.14f;  // 14%
            case 5 -> 0.17f;  // 17%
            case 6 -> 0.20f;  // 20%
            case 7 -> 0.23f;  // 23%
            case 8 -> 0.26f;  // 26%
            case 9 -> 0.30f;  // 30%
            default -> 0.35f; // 35% at max level
        };
    }

    @Override
    public String getDescription() {
        return "Your movements become effortless, as if the world itself carries you forward. " +
               "Tasks that once exhausted others now barely wind you, and your stamina stretches further " +
               "with each passing moment.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: SP cost reduction (Tier 1)",
            "  • Reduction: 5% at Lv1, up to 35% at Lv10",
            "",
            "Reduction by Level:",
            "  • Lv1=5%, Lv2=8%, Lv3=11%, Lv4=14%, Lv5=17%,",
            "  • Lv6=20%, Lv7=23%, Lv8=26%, Lv9=30%, Lv10=35%",
            "",
            "EXP Sources:",
            "  • Use skills that consume SP (reduced cost events)",
            "",
            "EXP Formula: 2 × levelFactor × events, capped at 5 per second",
            "  • levelFactor = 1 / (1 + level × 0.15)",
            "  • Level scaling: Lv1=100%, Lv5=77%, Lv10=40%"
        );
    }

    @Override
    public void onTick(Player player, int skillLevel, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("sp_lessened_consumption");
            if (instance == null || !instance.isEnabled()) return;

            // Everything below, including the evolution check, runs only when the player's tick
            // count is a multiple of 20. Events counted in between are handled together at the
            // next such tick.
            if (player.f_19797_ % 20 != 0) return;

            // Only up to 5 of the returned events earn experience in one call, so a count of 8
            // pays the same as 5.
            int events = data.consumeSpReductionEvents();
            if (events > 0) {
                float baseGain = getBaseGain();
                // Uses the skillLevel argument, not instance.getLevel(). Level 1 gives 1 / 1.15 ≈
                // 0.87, and level 10 gives 1 / 2.5 = 0.4.
                float levelFactor = 1.0f / (1.0f + skillLevel * 0.15f);
                // The int cast truncates toward zero. Level 1 with 3 events gives 2 × 0.87 × 3 =
                // 5.22, which becomes 5. Level 10 with 5 or more events gives 2 × 0.4 × 5 = 4.
                // Level 10 with one event gives 0.8, which becomes 0 and is still passed to
                // addExperience.
                int exp = (int)(baseGain * levelFactor * Math.min(events, 5));
                instance.addExperience(exp, player);
            }

            // Check for evolution
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()
                && instance.canSkillEvolve()) {
                // Experience is added before this check, so an award that fills the bar at max
                // level can trigger evolution within the same call.
                evolveToMinimized(player, data, instance);
            }
        });
    }

    /**
     * The old entry is removed and the new one is added at level 1. The old enabled flag is copied
     * onto the new instance only when the lookup finds it.
     */
    private void evolveToMinimized(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        String oldSkillId = "sp_lessened_consumption";
        String newSkillId = "sp_minimized_consumption";

        boolean wasEnabled = oldInstance.isEnabled();
        data.removeSkill(oldSkillId);
        data.addSkill(newSkillId, 1);
        SkillInstance newInstance = data.getSkillInstance(newSkillId);
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        // The message parts are built first and then sent in the order separator, title, change,
        // separator. A non-server player gets the skill swap but no message and no dirty mark.
        if (player instanceof ServerPlayer sp) {
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("SP Lessened Consumption: LV. 10")
                            .m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[SP Minimized Consumption: LV. 1]")
                            .m_130940_(ChatFormatting.GREEN));

            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);
            SpiderCapability.markDirty(sp);
        }
    }

}
