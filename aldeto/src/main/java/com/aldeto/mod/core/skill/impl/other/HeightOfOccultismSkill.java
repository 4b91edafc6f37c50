/*
 * Defines a one-level passive skill whose server-side tick adds MP while it stays enabled.
 * onToggle lets the skill be switched on only when the player also has the "wisdom" skill. onTick
 * then switches it back off if Wisdom is gone or the food value reaches zero. Otherwise onTick
 * adds a per-tick share of getMpRecoveryPerSecond whenever MP is below the maximum. The static
 * helpers give the per-second recovery and the cost-reduction fraction for a level.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class HeightOfOccultismSkill extends Skill {

    public HeightOfOccultismSkill() {
        // Registers the id "height_of_occultism", the display name, an icon path, the PASSIVE
        // skill type, a false flag and the "Other" category.
        super("height_of_occultism",
                "Height of Occultism",
                new ResourceLocation("aldeto", "textures/gui/skills/height_of_occultism.png"),
                SkillType.PASSIVE,
                false,
                "Other");
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean enabled) {
        // Returns without any change whenever f_46443_ on the player's level is true.
        if (player.m_9236_().f_46443_) {
            return;
        }

        // Disabling is always passed to the base class, whether or not the player has Wisdom.
        if (!enabled) {
            super.onToggle(player, instance, false);
            return;
        }

        // Activation requires Wisdom; otherwise the skill stays disabled
        PlayerSpiderData data = SpiderCapability.get(player);
        // Enabling is passed on only when spider data exists and contains "wisdom". Otherwise the
        // method returns without ever calling super.onToggle.
        if (data != null && data.hasSkill("wisdom")) {
            super.onToggle(player, instance, true);
            return;
        }
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Returns whenever f_46443_ on the player's level is true, so no MP is added in that case.
        if (player.m_9236_().f_46443_) {
            return;
        }

        // Check if skill is enabled via capability instance
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // Looked up by the same literal id given to the constructor, so renaming one means
            // renaming the other.
            SkillInstance instance = data.getSkillInstance("height_of_occultism");
            if (instance == null || !instance.isEnabled()) {
                return;
            }

            // Check for Wisdom existence
            if (!data.hasSkill("wisdom")) {
                // Auto-disable if Wisdom doesn't exist
                instance.setEnabled(false);
                // Once disabled here, later ticks stop at the isEnabled check, and turning it on
                // again through onToggle requires Wisdom.
                return;
            }

            // Auto-disable when the food level runs out
            if (player.m_36324_().m_38702_() <= 0) {
                // Checked only after Wisdom, so the loss of Wisdom is what disables the skill when
                // both conditions apply.
                instance.setEnabled(false);
                return;
            }

            // Apply MP regeneration (1000 MP per second = 50 MP per tick at 20 TPS, at least 1 per tick)
            int mpRecoveryPerTick = Math.max(1, getMpRecoveryPerSecond(level) / 20);

            // At level 1, 1000 / 20 gives 50 MP per tick. Integer division gives 0 for totals
            // under 20, which Math.max raises to 1. No MP is added once current MP reaches the
            // maximum.
            if (mpRecoveryPerTick > 0 && data.getMP() < data.getMaxMP()) {
                data.regenerateMP(mpRecoveryPerTick);
            }
        });
    }

    @Override
    public int getMaxLevel() {
        return 1;
    }

    @Override
    public int getBaseCost() {
        return -1;
    }

    @Override
    public float getBaseGain() {
        return 0; // Cannot gain proficiency
    }

    @Override
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public String getDescription() {
        return "You have transcended mortal limits in magical mastery. Your very existence channels infinite " +
               "arcane power with perfect efficiency, granting boundless mana regeneration and magical " +
               "abilities beyond mortal comprehension.";
    }

    @Override
    public List<String> getBehavior() {
        // The 1000 MP and 80% shown here match getMpRecoveryPerSecond(1) and
        // getMpConsumptionReductionPercent(1).
        return List.of(
                "Passive Effect: Ultimate MP mastery (Lv1)",
                "  • MP Recovery: +1000 MP per second",
                "  • MP Cost Reduction: 80%",
                "",
                "Additional Effects:",
                "  • Can use magic without Magic Power Operation/Perception",
                "  • Magic book learning: 100% chance",
                "",
                "Charge System Bonus:",
                "  • No MP cap on magic charge (unlimited pour)",
                "  • Linear damage scaling (no diminishing returns)",
                "",
                "Integration:",
                "  • Absorbs: MP Recovery Speed, MP Rapid Recovery",
                "  • Absorbs: MP Lessened Consumption, MP Minimized Consumption"
        );
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of(); // Ultimate skill - no evolution
    }

    /**
     * Scales linearly with level: 1000 at level 1, which onTick spreads as 50 per tick.
     */
    public static int getMpRecoveryPerSecond(int level) {
        return level * 1000; // 1000 MP per second at Lv1
    }

    /**
     * Returns a fraction rather than a whole percentage: level 1 gives 0.8, which the display text
     * shows as 80%.
     */
    public static float getMpConsumptionReductionPercent(int level) {
        return level * 0.8f; // 80% MP cost reduction at Lv1
    }

}
