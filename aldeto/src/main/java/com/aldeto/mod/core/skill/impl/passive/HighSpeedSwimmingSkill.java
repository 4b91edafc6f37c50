/*
 * Runs a passive swimming skill whose onTick, on the server side and only while enabled, awards
 * EXP each second spent in water. While the player is fully underwater, it also hands back part of
 * each second's air loss. The air handling assumes a loss of 20 air per second and restores the
 * difference, so that air falls at the rate set by the max-level SwimSkill interval.
 * getSwimSpeedBonus is a pure level formula for other code to read; this class never applies it.
 */
package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * High-Speed Swimming
 *
 * While active:
 *  - Exposes a swim-speed bonus via {@link #getSwimSpeedBonus(int)}.
 *  - While underwater, restores air each tick so that air drains at the
 *    interval given by {@link #getAirLossInterval()} (the max-level
 *    {@link SwimSkill} interval).
 *  - Gains EXP once per second while the player is in water.
 */
public class HighSpeedSwimmingSkill extends Skill {

    public HighSpeedSwimmingSkill() {
        super(
            "high_speed_swimming",
            "High-Speed Swimming",
            new ResourceLocation("aldeto", "textures/gui/skills/high_speed_swimming.png"),
            SkillType.PASSIVE,
            false,
            "Passive"
        );
    }

    /**
     * Swim-speed bonus while HSS is enabled.
     * Lv1 = 0.5, Lv10 = 1.4.
     */
    public static double getSwimSpeedBonus(int level) {
        // Levels below 1 are treated as 1, so the bonus never drops under 0.5; level 10 gives 0.5
        // + 0.9 = 1.4.
        int l = Math.max(1, level);
        return 0.5 + 0.1 * (l - 1);
    }

    public static int getAirLossInterval() {
        return SwimSkill.getAirLossInterval(10);
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance inst = data.getSkillInstance("high_speed_swimming");
            if (inst == null || !inst.isEnabled()) return;
            if (player.m_9236_().f_46443_) return;

            // EXP counts when either water check holds, while air restoration below requires the
            // underwater check alone.
            boolean inWater = player.m_20069_() || player.m_5842_();
            if (inWater) {
                if (player.f_19797_ % 20 == 0) {
                    float baseGain = getBaseGain(); // 5.0
                    // Worked example: level 1 gives 5 / 1.1 = 4.54, truncated to 4 EXP per second;
                    // level 10 gives 2.5, truncated to 2.
                    float levelPenalty = 1.0f / (1.0f + level * 0.1f);
                    inst.addExperience((int)(baseGain * levelPenalty), player);
                }
            }

            if (player.m_5842_()) {
                int desiredLossInterval = getAirLossInterval();
                int vanillaLossPerSecond = 20;
                // For an interval of 4 ticks, 20 / 4 = 5 air should be lost per second, which
                // makes restorePerSecond 15.
                int desiredLossPerSecond = (int) Math.ceil((double) vanillaLossPerSecond / desiredLossInterval);
                int restorePerSecond = vanillaLossPerSecond - desiredLossPerSecond;
                if (restorePerSecond > 0) {
                    int currentAir = player.m_20146_();
                    int maxAir = player.m_6062_();
                    if (currentAir < maxAir) {
                        float perTickRestore = (float) restorePerSecond / 20.0f;
                        // For any interval of 1 or more, restorePerSecond is at most 19. That
                        // keeps perTickRestore below 1, so restorePerSecond air is spread over
                        // the 20 ticks of each second, capped at maxAir.
                        int tickInSecond = player.f_19797_ % 20;
                        // The difference of two floored products spreads restorePerSecond evenly
                        // over the second: with 15, ticks 0 to 4 restore 0, 1, 1, 1, 0, and the 20
                        // ticks telescope to exactly 15.
                        int restoreAmount = ((tickInSecond + 1) * restorePerSecond) / 20
                                - (tickInSecond * restorePerSecond) / 20;
                        // Capped at maxAir; the surrounding check also skips restoring once air is
                        // already full.
                        player.m_20301_(Math.min(maxAir, currentAir + restoreAmount));
                    }
                }
            }
        });
    }

    @Override public float getBaseGain()         { return 5.0f; }
    @Override public int getBaseCost()      { return -1; }
    @Override public int getMpCost()             { return 0; }
    @Override public int getCooldown(int level)  { return 0; }
    @Override public int getMaxLevel()      { return 10; }

    @Override public float getBaseExp() { return 40.0f; }
    @Override public float getGrowthRate() { return 1.3f; }
    @Override public float getDifficultyModifier() { return 1.5f; }
    @Override public float getTypeModifier() { return 1.1f; }

    @Override
    public String getDescription() {
        return "The sea itself parts before you — water becomes an extension of your will, rushing aside to speed your passage." +
               " Not merely breathing beneath the waves but commanding them, your strokes propel you faster than any surface creature could match." +
               " Where others sink and struggle, you glide like a torpedo made of flesh and determination.";
    }
}
