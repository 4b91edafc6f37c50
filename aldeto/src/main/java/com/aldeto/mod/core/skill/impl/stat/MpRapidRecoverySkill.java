package com.aldeto.mod.core.skill.impl.stat;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * MP Rapid Recovery skill (Tier 2).
 * Stat & Ability tab.
 * Passive: Greatly increases MP recovery per second.
 * Cannot be naturally learned.
 * Evolves into Height of Occultism.
 */
public class MpRapidRecoverySkill extends Skill {

    /** Accumulated MP_actual/expected ratios for EXP scaling */
    private float mpImpactAccum = 0;
    /**
     * Counts ticks with real regen since the last EXP grant and serves as the divisor for the
     * average. Both accumulators are loaded from and saved back to a per-player entry around each
     * tick, and are reset only on the once-per-second EXP tick.
     */
    private int mpImpactTicks = 0;

    /** Per-player accumulator state: [0] = impact sum, [1] = tick count */
    private final Map<Player, float[]> impactByPlayer = new WeakHashMap<>();

    public MpRapidRecoverySkill() {
        super("mp_rapid_recovery", "MP Rapid Recovery",
                new ResourceLocation("aldeto", "textures/gui/skills/mp_rapid_recovery.png"),
                SkillType.PASSIVE, false,
                "Stat & Ability");
    }

    @Override
    public void onTick(Player player, int skillLevel, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        float[] state = impactByPlayer.computeIfAbsent(player, p -> new float[2]);
        mpImpactAccum = state[0];
        mpImpactTicks = (int) state[1];

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("mp_rapid_recovery");
            if (instance == null || !instance.isEnabled()) return;

            // The skill switches itself off when the food level reaches 0
            if (player.m_36324_().m_38702_() <= 0) {
                // From here on, the enabled check above skips all regen and EXP until the flag is
                // set again.
                instance.setEnabled(false);
                return;
            }

            boolean didRecover = false;

            // Bonus MP recovery - every tick (only while enabled)
            int bonusRegen = getBonusMpRegen(skillLevel);
            // The remainder of the division is spread over the first ticks of each second: Lv1
            // 50 gives 3 on 10 ticks and 2 on 10 (50 per second), Lv10 600 / 20 = 30. Never below 1.
            int perTick = Math.max(1, bonusRegen / 20 + (player.f_19797_ % 20 < bonusRegen % 20 ? 1 : 0));
            if (perTick > 0 && data.getMP() < data.getMaxMP()) {
                int mpBefore = data.getMP();
                data.regenerateMP(perTick);
                // Measured after the call, so it can fall short of perTick near the cap. For
                // example, 2 MP short of max with perTick 30 gives a ratio of 2 / 30 ≈ 0.07.
                int actualRegen = data.getMP() - mpBefore;
                if (actualRegen > 0) {
                    didRecover = true;
                    mpImpactAccum += perTick > 0 ? (float) actualRegen / perTick : 0;
                    mpImpactTicks++;
                }
            }

            // EXP per second if bonus regen happened during this second
            if (player.f_19797_ % 20 == 0 && mpImpactTicks > 0) {
                float baseGain = getBaseGain();
                float levelFactor = 1.0f / (1.0f + skillLevel * 0.15f);
                float avgImpact = mpImpactAccum / mpImpactTicks;
                // The ratio × 10 is clamped to 0.01–1.5, so any average of 0.15 or more counts as
                // full. A second of full regen has ratio 1.0, which gives 10, clamped to 1.5.
                float impactMultiplier = Math.max(0.01f, Math.min(1.5f, avgImpact * 10.0f));
                // For levels 1–10 the product is at most 3 × 0.87 × 1.5 ≈ 3.9, so 3 at Lv1, and 3
                // × 0.4 × 1.5 = 1.8, so 1 at Lv10. The 75 cap never binds here; the floor of 1
                // can.
                int exp = Math.max(1, Math.min(75, (int)(baseGain * levelFactor * impactMultiplier)));
                instance.addExperience(exp, player);
                // Reset accumulators
                mpImpactAccum = 0;
                mpImpactTicks = 0;
            }
        });

        state[0] = mpImpactAccum;
        state[1] = mpImpactTicks;
    }

    /**
     * Per-second amounts; onTick divides them by 20 per tick. Any level outside 1–9 gets 600.
     */
    private int getBonusMpRegen(int skillLevel) {
        return switch (skillLevel) {
            case 1 -> 50;
            case 2 -> 70;
            case 3 -> 100;
            case 4 -> 140;
            case 5 -> 190;
            case 6 -> 250;
            case 7 -> 320;
            case 8 -> 400;
            case 9 -> 500;
            default -> 600;
        };
    }

    @Override
    public int getCooldown(int skillLevel) { return 0; }

    @Override
    public float getBaseGain() { return 3.0f; }

    @Override
    public int getBaseCost() { return -1; }

    @Override
    public String getDescription() {
        return "You become a living conduit for the world's magical energy, drawing power from the very air. " +
               "Mana rushes into your core like a waterfall, filling you with boundless arcane potential.";
    }

    // ==================== EXP Parameters ====================

    @Override
    public float getBaseExp() { return 210.0f; }

    @Override
    public float getGrowthRate() { return 1.40f; }

    @Override
    public float getDifficultyModifier() { return 1.15f; }

    @Override
    public float getTypeModifier() { return 1.15f; }

    // ==================== Evolution ====================

    @Override
    public List<String> getEvolutionChain() {
        return List.of("height_of_occultism");
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: Massive MP recovery boost (Tier 2 evolution)",
            "  \u2022 Recovery: +50~600 MP per second",
            "",
            "Recovery Per Second by Level:",
            "  \u2022 Lv1=50, Lv2=70, Lv3=100, Lv4=140, Lv5=190,",
            "  \u2022 Lv6=250, Lv7=320, Lv8=400, Lv9=500, Lv10=600",
            "",
            "EXP Sources: Each tick skill recovers MP",
            "",
            "EXP per tick: min(75, max(1, floor(baseGain \u00d7 levelFactor \u00d7 recoveryRatio)))",
            "  \u2022 baseGain = 3",
            "  \u2022 levelFactor = 1 / (1 + skillLevel \u00d7 0.15)",
            "  \u2022 recoveryRatio = (MP_actually_gained / MP_expected_per_tick) \u00d7 10, clamped 0.1~1.5",
            "  \u2022 MP_expected_per_tick = skillRecoveryPerSecond / 20"
        );
    }
}
