package com.aldeto.mod.core.skill.impl.stat;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * HP Ultrafast Recovery - Passive skill for Tier 3 species
 * MP cost per second: 25 (Lv1), 35 (Lv2), 48 (Lv3), 62 (Lv4), 78 (Lv5),
 *                     95 (Lv6), 115 (Lv7), 140 (Lv8), 170 (Lv9), 200 (Lv10)
 * HP recovery per second: 200 (Lv1) - 4000 (Lv10)
 * RottedHP recovery per second: 5-100
 * SpaceRottedHP recovery per second: 5-40 (Lv5+)
 * ROT timer reduction: 40%-85%
 *
 * EXP is awarded each second based on how much HP was actually healed.
 * If no HP was healed during the second, no EXP is gained.
 * Formula: expPerSecond = min(100, max(1, (int) (baseGain * levelFactor * impactMultiplier)))
 *   where impactMultiplier = (average per-tick healed / expected ratio) * 10, clamped 0.01-1.5
 */
public class HpUltraFastRecoverySkill extends Skill {

    /**
     * Per-player accumulator: [0] sums per-tick ratios of actual to expected healing (each capped
     * at 1), [1] counts the ticks that healed. Both are reset only when EXP is awarded.
     */
    private final Map<UUID, float[]> impactData = new HashMap<>();

    /**
     * Last SpaceRottedHP value seen for each player. A rise above it restarts the decay delay.
     * This map is static, so it is shared by every instance of this skill.
     */
    private static final Map<UUID, Float> LAST_SPACE_ROTTED = new HashMap<>();
    /**
     * Ticks left before SpaceRottedHP may start recovering. A missing entry or 0 means recovery is
     * allowed.
     */
    private static final Map<UUID, Integer> SPACE_DECAY_TIMER = new HashMap<>();

    public HpUltraFastRecoverySkill() {
        super(
                "hp_ultra_fast_recovery",
                "HP Ultra-fast Recovery",
                new ResourceLocation("aldeto", "textures/gui/skills/hp_ultra_fast_recovery.png"),
                SkillType.PASSIVE,
                false,
                "Stat & Ability"
        );
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("hp_ultra_fast_recovery");
            if (instance == null || !instance.isEnabled()) return;

            // When this value reaches zero the skill switches itself off, and nothing else runs
            // this tick.
            if (player.m_36324_().m_38702_() <= 0) {
                instance.setEnabled(false);
                return;
            }

            // MP cost per second (active drain, scales with level)
            if (player.f_19797_ % 20 == 0) {
                int mpCost = getMpCost(level);
                // MP is paid on the same 20-tick boundary as the per-second effects. A failed
                // payment disables the skill before any healing happens this tick.
                if (!data.consumeMP(mpCost)) {
                    instance.setEnabled(false);
                    return;
                }
            }

            boolean didHeal = false;

            float[] acc = impactData.computeIfAbsent(player.m_20148_(), k -> new float[]{0f, 0f});

            // ALWAYS HEAL EVERY TICK (scales with level) - track actual per-tick healing when not full
            int healAmount = getHealAmount(level);
            // Heals only below maximum, so ticks at full health add nothing to the accumulator and
            // earn no EXP.
            if (healAmount > 0 && player.m_21223_() < player.m_21233_()) {
                float hpBefore = player.m_21223_();
                player.m_5634_((float) healAmount);
                // The gain is measured from health before and after rather than taken from
                // healAmount. A heal that only partly lands counts only that part, e.g. 4 gained
                // of 10 gives a ratio of 0.4.
                float actualHeal = player.m_21223_() - hpBefore;
                if (actualHeal > 0.01f) {
                    didHeal = true;
                    // Accumulate the per-tick ratio of actual to expected healing, and the tick count
                    acc[0] += Math.min(1.0f, actualHeal / healAmount);
                    acc[1] += 1.0f;
                }
            }

            // REDUCE ROT TIMER once per second (20 ticks) for consistency
            if (player.f_19797_ % 20 == 0 && data.getRotTimer() > 0) {
                float reduction = getRotTimerReduction(level);
                // Example at Lv1: the reduction is 0.40, so ceil(20 * 0.40) = 8 extra ticks come
                // off the timer each second. The timer is floored at 0.
                int extraTicks = (int) Math.ceil(20 * reduction);
                data.setRotTimer(Math.max(0, data.getRotTimer() - extraTicks));
            }

            // RECOVER ROTTED HP (scales with level) once per second
            if (player.f_19797_ % 20 == 0) {
                float rottedHP = data.getRottedHP();
                if (rottedHP > 0) {
                    int rottedRecovery = getRottedRecoveryAmount(level);
                    // Flat recovery per second, floored at 0. For example, 30 RottedHP at Lv1
                    // loses 5 each second.
                    data.setRottedHP(Math.max(0, rottedHP - rottedRecovery));
                    didHeal = true;
                }
            }

            // Levels 5+ RECOVER SPACE ROTTED HP with timer
            if (level >= 5) {
                // Called every tick, because the space-rot delay counts down one per tick rather
                // than one per second.
                handleSpaceRottedHP(player, data, level);
            }

            // EXP gain happens once per second (20 ticks) for consistency
            // impactMultiplier = average per-tick healing ratio * 10, clamped 0.01-1.5
            // expPerSecond = min(100, max(1, (int) (baseGain * levelFactor * impactMultiplier)))
            if (player.f_19797_ % 20 == 0 && acc[1] > 0) {
                float baseGain = getBaseGain();
                // Lv1 gives 1/1.1 ≈ 0.909, Lv10 gives 0.5.
                float levelFactor = 1.0f / (1.0f + level * 0.1f);

                float avgImpact = acc[0] / acc[1];
                // Because of the ×10, an average ratio of 0.15 or more already reaches the 1.5
                // ceiling.
                float impactMultiplier = Math.max(0.01f, Math.min(1.5f, avgImpact * 10.0f));
                // Example at Lv1 with full heals: 4 * 0.909 * 1.5 = 5.45, so 5 EXP. Lv10 gives 4 *
                // 0.5 * 1.5 = 3. With baseGain 4 the cap of 100 is never reached.
                int expGain = Math.max(1, Math.min(100, (int) (baseGain * levelFactor * impactMultiplier)));

                instance.addExperience(expGain, player);

                // Reset accumulators after EXP award
                acc[0] = 0f;
                acc[1] = 0f;
            }
        });
    }

    /**
     * Handle recovery of SpaceRottedHP with timer
     */
    private void handleSpaceRottedHP(Player player, PlayerSpiderData data, int level) {
        UUID uuid = player.m_20148_();
        float currentSpaceRot = data.getSpaceRottedHP();
        float lastKnown = LAST_SPACE_ROTTED.getOrDefault(uuid, 0.0f);

        // If SpaceRottedHP increased, start/reset timer
        if (currentSpaceRot > lastKnown) {
            // Any rise restarts the full delay, even during a countdown already running.
            int decayTicks = getSpaceDecayTimerTicks(level);
            SPACE_DECAY_TIMER.put(uuid, decayTicks);
        }
        // Stored before the zero check so that a later rise from 0 is still detected.
        LAST_SPACE_ROTTED.put(uuid, currentSpaceRot);

        // If no SpaceRottedHP, clear timer
        if (currentSpaceRot <= 0) {
            SPACE_DECAY_TIMER.remove(uuid);
            return;
        }

        // If timer is active, don't heal yet
        Integer timer = SPACE_DECAY_TIMER.get(uuid);
        // Counts down one per tick. Lv5 waits 3600 ticks (180 s) and Lv10 waits 1200 ticks (60 s).
        // The tick that does the counting down never heals.
        if (timer != null && timer > 0) {
            SPACE_DECAY_TIMER.put(uuid, timer - 1);
            return;
        }

        // Recover SpaceRottedHP once per second (20 ticks)
        if (player.f_19797_ % 20 == 0) {
            // Once the delay has run out, recovery still waits for the 20-tick boundary.
            int spaceRecovery = getSpaceRottedRecoveryAmount(level);
            if (spaceRecovery > 0) {
                float newSpaceRot = Math.max(0, currentSpaceRot - (float) spaceRecovery);
                data.setSpaceRottedHP(newSpaceRot);
                if (newSpaceRot <= 0) {
                    SPACE_DECAY_TIMER.remove(uuid);
                }
            }
        }
    }

    /**
     * Get heal amount per tick based on skill level
     */
    private int getHealAmount(int level) {
        // Amounts are per tick, and ×20 gives the per-second figures, e.g. 10 → 200 at Lv1. Any
        // level outside 1–9 falls to 200.
        return switch (level) {
            case 1 -> 10;
            case 2 -> 20;
            case 3 -> 30;
            case 4 -> 45;
            case 5 -> 60;
            case 6 -> 80;
            case 7 -> 100;
            case 8 -> 130;
            case 9 -> 165;
            default -> 200;
        };
    }

    /**
     * Get ROT timer reduction percentage based on skill level
     */
    private float getRotTimerReduction(int level) {
        // Linear from 0.40 at Lv1, plus 0.05 per level, with no clamp.
        return 0.40f + (level - 1) * 0.05f;
    }

    /**
     * Get RottedHP recovery amount per second based on skill level
     */
    private int getRottedRecoveryAmount(int level) {
        return switch (level) {
            case 1 -> 5;
            case 2 -> 8;
            case 3 -> 12;
            case 4 -> 18;
            case 5 -> 25;
            case 6 -> 35;
            case 7 -> 45;
            case 8 -> 60;
            case 9 -> 80;
            default -> 100;
        };
    }

    /**
     * Get SpaceRottedHP decay timer in ticks based on skill level
     */
    private int getSpaceDecayTimerTicks(int level) {
        return switch (level) {
            // Only reached for level 5 and up. Level 10 and any other level outside 5–9 get 1200.
            case 5 -> 3600;
            case 6 -> 3000;
            case 7 -> 2400;
            case 8 -> 2000;
            case 9 -> 1600;
            default -> 1200;
        };
    }

    /**
     * Get SpaceRottedHP recovery amount per second based on skill level
     */
    private int getSpaceRottedRecoveryAmount(int level) {
        return switch (level) {
            // Only reached for level 5 and up. Level 10 and any other level outside 5–9 get 40.
            case 5 -> 5;
            case 6 -> 10;
            case 7 -> 15;
            case 8 -> 20;
            case 9 -> 30;
            default -> 40;
        };
    }

    /**
     * Get MP cost per second based on skill level
     */
    private int getMpCost(int level) {
        // Charged once per second. Any level outside 1–9 costs 200.
        return switch (level) {
            case 1 -> 25;
            case 2 -> 35;
            case 3 -> 48;
            case 4 -> 62;
            case 5 -> 78;
            case 6 -> 95;
            case 7 -> 115;
            case 8 -> 140;
            case 9 -> 170;
            default -> 200;
        };
    }

    @Override
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public float getBaseGain() {
        return 4.0f;
    }

    @Override
    public int getBaseCost() {
        return -1;
    }

    @Override
    public String getDescription() {
        return "Time itself bows to your will as flesh regenerates faster than the eye can follow. Wounds vanish in the blink of an eye, and even the void's corruption begins to fade before your inexorable renewal.";
    }

    @Override
    public float getBaseExp() {
        return 60.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.45f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.20f;
    }

    @Override
    public float getTypeModifier() {
        return 1.15f;
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: Ultra-fast HP recovery (Tier 3 evolution)",
                "  • Recovery: +10~200 HP per tick (200~4000 HP per second)",
                "  • MP Cost: 25~200 MP per second (scales with level)",
                "  • ROT Timer Reduction: 40%~85%",
                "  • RottedHP Recovery: 5~100 HP per second",
                "  • SpaceRottedHP Decay Timer: 180~60 sec at Lv5+",
                "  • SpaceRottedHP Recovery: 5~40 HP per second at Lv5+",
                "",
                "Recovery Per Second by Level:",
                "  • HP: Lv1=200, Lv2=400, Lv3=600, Lv4=900, Lv5=1200,",
                "         Lv6=1600, Lv7=2000, Lv8=2600, Lv9=3300, Lv10=4000",
                "  • MP: Lv1=25, Lv2=35, Lv3=48, Lv4=62, Lv5=78,",
                "         Lv6=95, Lv7=115, Lv8=140, Lv9=170, Lv10=200",
                "",
                "EXP Sources: Each time skill heals HP",
                "",
                "EXP per heal: min(100, max(1, floor(baseGain × levelFactor × healingRatio)))",
                "  • baseGain = 4",
                "  • levelFactor = 1 / (1 + skillLevel × 0.1)",
                "  • healingRatio = (HP_actually_healed / HP_expected_per_tick) × 10, clamped 0.1~1.5",
                "  • HP_expected_per_tick = skillRecoveryPerTick (Lv1=10, Lv10=200)"
        );
    }
}
