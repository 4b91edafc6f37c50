/*
 * Defines the tier 2 MP cost reduction skill, which MpLessenedConsumptionSkill's evolution
 * installs; it is not learned naturally. Its table gives 0.40 to 0.75. Once per second, onTick
 * turns the same PlayerSpiderData reduction events into EXP using a base gain of 3. Unlike the
 * tier 1 class, its onTick has no evolution step.
 */
package com.aldeto.mod.core.skill.impl.stat;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * MP Minimized Consumption skill (Tier 2 - evolved from MP Lessened Consumption).
 * Stat & Ability tab.
 * Reduces MP cost: 40%~75% (Lv1 ~ Lv10, starting from Lv1).
 * Cannot be naturally learned - acquired via evolution from MP Lessened Consumption.
 * Evolves into Height of Occultism.
 */
public class MpMinimizedConsumptionSkill extends Skill {

    public MpMinimizedConsumptionSkill() {
        super("mp_minimized_consumption", "MP Minimized Consumption",
                new ResourceLocation("aldeto", "textures/gui/skills/mp_minimized_consumption.png"),
                SkillType.PASSIVE, false,
                "Stat & Ability");
    }

    /**
     * Get MP cost reduction percentage for the given skill level.
     * Lv1=40%, Lv2=44%, Lv3=48%, Lv4=52%, Lv5=56%, Lv6=60%, Lv7=64%, Lv8=68%, Lv9=72%, Lv10=75%
     */
    public static float getReductionPercent(int skillLevel) {
        // Levels 1 to 9 rise by 4 points each and 9 to 10 by 3. The default arm covers level 10
        // and every value outside 1 to 9, so level 0 gives 0.75.
        return switch (skillLevel) {
            case 1 -> 0.40f;
            case 2 -> 0.44f;
            case 3 -> 0.48f;
            case 4 -> 0.52f;
            case 5 -> 0.56f;
            case 6 -> 0.60f;
            case 7 -> 0.64f;
            case 8 -> 0.68f;
            case 9 -> 0.72f;
            default -> 0.75f;
        };
    }

    @Override
    public void onTick(Player player, int skillLevel, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("mp_minimized_consumption");
            // A disabled or absent instance earns nothing, and the event counter is then left
            // unread on that tick.
            if (instance == null || !instance.isEnabled()) return;

            // MP-derived EXP: per second (every 20 ticks)
            if (player.f_19797_ % 20 != 0) return;

            // Consume MP reduction event count recorded during spell casting
            int events = data.consumeMpReductionEvents();
            // Nothing is added when the counter returns 0.
            if (events > 0) {
                float baseGain = getBaseGain();
                // This is the same curve as tier 1: level 1 gives 1 / 1.15 = 0.87, level 5 gives 1
                // / 1.75 = 0.57 and level 10 gives 1 / 2.5 = 0.4.
                float levelFactor = 1.0f / (1.0f + skillLevel * 0.15f);
                // The cast truncates: 5 events at level 1 give 3 * 0.87 * 5 = 13.04, which is 13
                // EXP, and 1 event at level 10 gives 1.2, which is 1; events above 5 count as 5.
                int exp = (int) (baseGain * levelFactor * Math.min(events, 5)); // max 5 per second
                instance.addExperience(exp, player);
            }
        });
    }

    @Override
    public int getCooldown(int skillLevel) { return 0; }

    @Override
    public float getBaseGain() { return 3.0f; }

    @Override
    public int getBaseCost() { return -1; }

    @Override
    public String getDescription() {
        return "Your understanding of magical efficiency transcends mortal comprehension. " +
               "The very fabric of mana bends to your will, and spells that once drained you " +
               "now cost barely a whisper of their original price.";
    }

    // ==================== EXP Parameters ====================

    @Override
    public float getBaseExp() { return 200.0f; }

    @Override
    public float getGrowthRate() { return 1.50f; }

    @Override
    public float getDifficultyModifier() { return 1.40f; }

    @Override
    public float getTypeModifier() { return 1.15f; }

    // ==================== Evolution ====================

    @Override
    public List<String> getEvolutionChain() {
        return List.of("height_of_occultism");
    }

    @Override
    public List<String> getBehavior() {
        // This describes the table and formula above for display, so keep its numbers in step with
        // getReductionPercent and onTick.
        return List.of(
            "Passive Effect: Massive MP cost reduction (Tier 2 evolution)",
            "  \u2022 Reduction: 40% at Lv1, up to 75% at Lv10",
            "",
            "Reduction by Level:",
            "  \u2022 Lv1=40%, Lv2=44%, Lv3=48%, Lv4=52%, Lv5=56%,",
            "  \u2022 Lv6=60%, Lv7=64%, Lv8=68%, Lv9=72%, Lv10=75%",
            "",
            "EXP Sources:",
            "  \u2022 Use skills that consume MP (reduced cost events)",
            "",
            "EXP Formula: 3 \u00d7 levelFactor \u00d7 events, capped at 5 per second",
            "  \u2022 levelFactor = 1 / (1 + level \u00d7 0.15)",
            "  \u2022 Level scaling: Lv1=100%, Lv5=77%, Lv10=40%"
        );
    }
}
