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

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * HP Rapid Recovery Skill (Tier 2)
 * Evolved from HP Auto-Recovery. Life essence surges through every vein, knitting flesh and bone at a pace that defies mortal limits. Even the creeping decay of ROT withers before this relentless vitality.
 * Effects:
 * - +10-120 HP/sec passive regeneration (extremely powerful, scales with level)
 * - Reduces ROT timer significantly (20%~65%)
 * - Heals RottedHP at Lv4+
 * - MP cost: 8-40 per second (scales with level)
 * Level Scaling (Tiered):
 * - Lv1: 10 HP/sec, Lv2: 15 HP/sec, Lv3: 20 HP/sec
 * - Lv4: 30 HP/sec, Lv5: 40 HP/sec, Lv6: 50 HP/sec
 * - Lv7: 65 HP/sec, Lv8: 80 HP/sec, Lv9: 100 HP/sec, Lv10: 120 HP/sec
 * - Note: ROT Timer Reduction is applied at every level.
 * EXP Sources: Each time skill heals HP.
 *
 * Evolution: Reached from HP Auto-Recovery (requires being at max level with sufficient EXP)
 */
public class HpRapidRecoverySkill extends Skill {

    // Track healing impact for EXP formula
    private final Map<UUID, float[]> impactData = new HashMap<>();

    public HpRapidRecoverySkill() {
        super(
                "hp_rapid_recovery",
                "HP Rapid Recovery",
                new ResourceLocation("aldeto", "textures/gui/skills/hp_rapid_recovery.png"),
                SkillType.PASSIVE,
                true,
                "Stat & Ability"
        );
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Runs only on the logical server. The client side returns before any MP, HP or skill
        // state changes.
        if (player.m_9236_().f_46443_) return;

        // Per-player accumulators are kept in impactData keyed by UUID as [sum of tick impact
        // ratios, number of healing ticks since the last EXP grant].
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // Lazy-init impact accumulation data
            float[] acc = impactData.computeIfAbsent(player.m_20148_(), k -> new float[]{0f, 0f});
            // This snapshot is taken before this tick's heal, so the EXP step averages earlier
            // ticks only.
            float impactAccumulator = acc[0];
            int impactTickCount = (int) acc[1];

            SkillInstance instance = data.getSkillInstance("hp_rapid_recovery");
            // A missing or disabled instance skips everything, including the MP charge.
            if (instance == null || !instance.isEnabled()) return;

            // Check hunger (stop if too hungry)
            if (player.m_36324_().m_38702_() <= 0) {
                // An empty food bar switches the skill off, and it stays off as far as this method
                // goes.
                instance.setEnabled(false);
                return;
            }

            // Check MP (consume every second)
            if (player.f_19797_ % 20 == 0) {
                int mpCost = getMpCost(level);
                if (!data.consumeMP(mpCost)) {
                    instance.setEnabled(false);
                    return;
                }
            }

            boolean didHeal = false;

            // Apply HP recovery (distributed per tick: total_per_second / 20)
            int healAmount = getHealAmount(level);
            // Lv1 heals 10 / 20 = 0.5 HP per tick and Lv10 heals 120 / 20 = 6 HP per tick.
            float healPerTick = healAmount / 20.0f;
            float hpBefore = player.m_21223_();
            if (healAmount > 0 && hpBefore < player.m_21233_()) {
                player.m_5634_(healPerTick);
                float actualHeal = player.m_21223_() - hpBefore;
                // When the heal is clipped by max HP, gains of 0.01 or less are not counted as
                // healing ticks.
                if (actualHeal > 0.01f) {
                    didHeal = true;
                    // The ratio is 1.0 for a full heal and lower when max HP clipped it.
                    float tickImpact = healPerTick > 0 ? actualHeal / healPerTick : 0f;
                    acc[0] += tickImpact;
                    acc[1] += 1f;
                }
            }

            // ROT timer reduction (all levels)
            if (data.getRotTimer() > 0 && player.f_19797_ % 20 == 0) {
                float reduction = getRotTimerReduction(level);
                // This runs once per second: Lv1 removes about 20 × 0.20 = 4 timer ticks and Lv10 about
                // 20 × 0.65 = 13. It is rounded up, so float excess can add one more. The timer is
                // clamped at 0.
                int extraTicks = (int) Math.ceil(20.0 * reduction);
                data.setRotTimer(Math.max(0, data.getRotTimer() - extraTicks));
            }

            // RottedHP recovery (Lv4+, scaled by level)
            if (level >= 4) {
                float rottedHP = data.getRottedHP();
                if (rottedHP > 0) {
                    // The per-second table value from 2 to 15 is spread over 20 ticks.
                    float rottedRecovery = getRottedRecoveryAmount(level) / 20.0f;
                    data.setRottedHP(Math.max(0, rottedHP - rottedRecovery));
                    didHeal = true;
                }
            }

            // Gain EXP once per second (every 20 ticks)
            if (player.f_19797_ % 20 == 0 && impactTickCount > 0) {
                float baseGain = getBaseGain();
                float levelFactor = 1.0f / (1.0f + level * 0.15f);
                float avgImpact = impactAccumulator / impactTickCount;
                // A full heal gives avgImpact 1, which becomes 10 and is clamped to 1.5. The
                // multiplier drops only when the average impact is under 0.15.
                float impactMultiplier = Math.max(0.01f, Math.min(1.5f, avgImpact * 10f));
                // At Lv1, 3 × (1 / 1.15) × 1.5 ≈ 3.9 truncates to 3. At Lv10, 3 × 0.4 × 1.5 = 1.8
                // truncates to 1. The minimum is 1.
                int expGain = Math.max(1, Math.min(30, (int) (baseGain * levelFactor * impactMultiplier)));
                instance.addExperience(expGain, player);
                // Resetting makes the next grant average only the ticks after this one.
                acc[0] = 0f;
                acc[1] = 0f;
            }

            // Check if max level and can evolve
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
                if (instance.canSkillEvolve()) {
                    // Evolve to HP Ultra-fast Recovery
                    evolveToUltraFastRecovery(player, data, instance);
                }
            }
        });
    }

    /**
     * Evolve from HP Rapid Recovery to HP Ultra-fast Recovery
     */
    private void evolveToUltraFastRecovery(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        // The enabled flag is captured before removeSkill so the new skill keeps the same on/off
        // state at level 1.
        String oldSkillId = "hp_rapid_recovery";
        String newSkillId = "hp_ultra_fast_recovery";

        // Check if old skill was enabled
        boolean wasEnabled = oldInstance.isEnabled();

        // Remove old skill
        data.removeSkill(oldSkillId);

        // Add new skill
        data.addSkill(newSkillId, 1);
        SkillInstance newInstance = data.getSkillInstance(newSkillId);
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        // Send evolution message
        if (player instanceof ServerPlayer serverPlayer) {
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("HP Rapid Recovery: LV. 10")
                            .m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[HP Ultra-fast Recovery: LV. 1]")
                            .m_130940_(ChatFormatting.GREEN));

            serverPlayer.m_213846_(separator);
            serverPlayer.m_213846_(title);
            serverPlayer.m_213846_(change);
            serverPlayer.m_213846_(separator);

            // Marks the data dirty after the swap, only for a ServerPlayer.
            SpiderCapability.markDirty(serverPlayer);
        }
    }

    /**
     * Get MP cost per second based on level
     * Tier 2: Higher cost (8-40 MP/sec)
     */
    private int getMpCost(int level) {
        // Any level outside 1–9 falls to the default of 40 MP.
        return switch (level) {
            case 1 -> 8;       // 8 MP/sec
            case 2 -> 10;      // 10 MP/sec
            case 3 -> 13;      // 13 MP/sec
            case 4 -> 16;      // 16 MP/sec
            case 5 -> 20;      // 20 MP/sec
            case 6 -> 24;      // 24 MP/sec
            case 7 -> 28;      // 28 MP/sec
            case 8 -> 32;      // 32 MP/sec
            case 9 -> 36;      // 36 MP/sec
            default -> 40;     // 40 MP/sec (Lv10)
        };
    }

    /**
     * Get HP heal amount based on level
     * Tier 2: Extremely high healing
     */
    private int getHealAmount(int level) {
        // Any level outside 1–9 falls to the default of 120 HP/sec.
        return switch (level) {
            case 1 -> 10;      // 10 HP/sec
            case 2 -> 15;      // 15 HP/sec
            case 3 -> 20;      // 20 HP/sec
            case 4 -> 30;      // 30 HP/sec
            case 5 -> 40;      // 40 HP/sec
            case 6 -> 50;      // 50 HP/sec
            case 7 -> 65;      // 65 HP/sec
            case 8 -> 80;      // 80 HP/sec
            case 9 -> 100;     // 100 HP/sec
            default -> 120;    // 120 HP/sec (Lv10)
        };
    }

    /**
     * Get ROT timer reduction
     * Returns percentage (0.20 = 20% reduction at Lv1, up to 0.65 at Lv10)
     */
    private float getRotTimerReduction(int level) {
        // Lv1 gives 0.20 and each further level adds 0.05, so Lv10 gives 0.20 + 9 × 0.05 = 0.65.
        return 0.20f + (level - 1) * 0.05f;
    }

    /**
     * Get RottedHP recovery amount per second
     */
    private int getRottedRecoveryAmount(int level) {
        // onTick calls this only from Lv4. Levels outside 4–9 return the default of 15.
        return switch (level) {
            case 4 -> 2;
            case 5 -> 3;
            case 6 -> 5;
            case 7 -> 7;
            case 8 -> 10;
            case 9 -> 13;
            default -> 15; // Lv10
        };
    }

    @Override
    public int getCooldown(int level) {
        return 0; // Passive - no cooldown
    }

    @Override
    public float getBaseGain() {
        return 3.0f; // Higher base gain
    }

    @Override
    public int getBaseCost() {
        return -1;
    }

    @Override
    public String getDescription() {
        return "Life essence surges through every vein, knitting flesh and bone at a pace that defies mortal limits. Even the creeping decay of ROT withers before this relentless vitality.";
    }

    @Override
    public float getBaseExp() {
        return 55f;
    }

    @Override
    public float getGrowthRate() {
        return 1.4f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.1f;
    }

    @Override
    public float getTypeModifier() {
        return 1.15f;
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of("hp_ultra_fast_recovery");
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: Rapid HP recovery (Tier 2 evolution)",
                "  • Recovery: +10~120 HP per second",
                "  • MP Cost: 8~40 MP per second (scales with level)",
                "  • ROT Timer Reduction: 20%~65%",
                "  • RottedHP Recovery: 2~15 HP per second at Lv4+",
                "",
                "Recovery Per Second by Level:",
                "  • HP: Lv1=10, Lv2=15, Lv3=20, Lv4=30, Lv5=40,",
                "         Lv6=50, Lv7=65, Lv8=80, Lv9=100, Lv10=120",
                "  • MP: Lv1=8, Lv2=10, Lv3=13, Lv4=16, Lv5=20,",
                "         Lv6=24, Lv7=28, Lv8=32, Lv9=36, Lv10=40",
                "",
                "EXP Sources: Each time skill heals HP",
                "",
                "EXP per heal: min(30, max(1, floor(baseGain × levelFactor × healingRatio)))",
                "  • baseGain = 3",
                "  • levelFactor = 1 / (1 + skillLevel × 0.15)",
                "  • healingRatio = (HP_actually_healed / HP_expected_per_tick) × 10, clamped 0.1~1.5",
                "  • HP_expected_per_tick = skillRecoveryPerSecond / 20"
        );
    }
}
