/*
 * Tops up a player's MP on each call to onTick while the player's instance of this passive skill
 * is enabled. It switches the instance off once the m_38702_ value read from m_36324_() drops to
 * zero or below. onTick fetches the spider data and checks the instance. It then turns the
 * per-second figure from getMpRecoveryPerSecond into a per-call amount and hands it to
 * regenerateMP. The static helpers give level-scaled numbers for other code to read, and
 * getBehavior only lists them as text.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class HeightOfOccultismSkill extends Skill {

    public HeightOfOccultismSkill() {
        // onTick repeats the id literal when it fetches its own instance, so the two must be
        // changed together.
        super(
                "height_of_occultism",
                "Height of Occultism",
                new ResourceLocation("aldeto", "textures/gui/skills/height_of_occultism.png"),
                SkillType.PASSIVE,
                false,
                "Other"
        );
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Returns at once when the f_46443_ flag of m_9236_() is set, so both the recovery and the
        // disabling below run only where that flag is false.
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("height_of_occultism");
            if (instance == null || !instance.isEnabled()) return;

            // Starving disables the skill
            if (player.m_36324_().m_38702_() <= 0) {
                // Once the instance is cleared, later ticks stop at the enabled check above, so
                // this method does not resume the bonus when the value rises again.
                instance.setEnabled(false);
                return;
            }

            int bonusPerSecond = getMpRecoveryPerSecond(level);
            // Integer division spreads the per-second amount over 20 calls: level 1 gives 1000 /
            // 20 = 50, while level 0 gives 0, which Math.max raises to 1.
            int bonusPerTick = Math.max(1, bonusPerSecond / 20);
            // Regeneration is requested only while current MP is below the maximum.
            if (bonusPerTick > 0 && data.getMP() < data.getMaxMP()) {
                data.regenerateMP(bonusPerTick);
            }
        });
    }

    public static int getMpRecoveryPerSecond(int level) {
        return level * 1000;
    }

    /**
     * Level 1 yields 0.8, which the behaviour text shows as an 80% reduction.
     */
    public static float getMpConsumptionReductionPercent(int level) {
        return level * 0.8f;
    }

    @Override
    public int getCooldown(int level) { return 0; }

    @Override
    public float getBaseGain() { return 0.0f; }

    @Override
    public int getBaseCost() { return -1; }

    @Override
    public int getMaxLevel() { return 1; }

    @Override
    public String getDescription() {
        return "You have transcended mortal limits in magical mastery. "
             + "Your very existence channels infinite arcane power with perfect "
             + "efficiency, granting boundless mana regeneration and magical "
             + "abilities beyond mortal comprehension.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: Ultimate MP mastery (Lv1)",
                "  • MP Recovery: +1000 MP per second",
                "  • MP Cost Reduction: 80%",
                "",
                "Additional Effects:",
                "  • Can use magic without Magic Power Operation/Perception",
                "  • Magic book learning: 100% chance",
                "",
                "Integration:",
                "  • Absorbs: MP Recovery Speed, MP Rapid Recovery",
                "  • Absorbs: MP Lessened Consumption, MP Minimized Consumption"
        );
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of();
    }
}
