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
 * HP Auto-Recovery Skill (Tier 1)
 * The body begins to mend itself, as if guided by an unseen hand. Wounds that would linger slowly knit shut, and old scars fade with time.
 * Effects:
 * - +1~6 HP/sec passive regeneration (scales with level)
 * - Reduces ROT timer at Lv4+ (5%~35%)
 * - Heals RottedHP at Lv8+
 * - MP cost: 1~6 per second (scales with level)
 * - EXP gain: min(20, max(1, floor(2 × levelFactor × healingRatio)))
 * Level Scaling (Tiered):
 * Heal Amount (HP/sec):
 *   - Lv1-2: 1 HP/sec
 *   - Lv3-4: 2 HP/sec
 *   - Lv5-6: 3 HP/sec
 *   - Lv7-8: 4 HP/sec
 *   - Lv9: 5 HP/sec
 *   - Lv10: 6 HP/sec
 * MP Cost (per second):
 *   - Lv1: 1 MP/sec
 *   - Lv2-3: 2 MP/sec
 *   - Lv4-5: 3 MP/sec
 *   - Lv6-7: 4 MP/sec
 *   - Lv8: 5 MP/sec
 *   - Lv9-10: 6 MP/sec
 * EXP Sources: Every time the skill heals HP, gains EXP based on healing share.
 */
public class HpAutoRecoverySkill extends Skill {

    // Track healing impact for EXP formula
    private final Map<UUID, float[]> impactData = new HashMap<>(); // [impactAccumulator, tickCount]

    public HpAutoRecoverySkill() {
        super(
                "hp_auto_recovery",
                "HP Auto Recovery",
                new ResourceLocation("aldeto", "textures/gui/skills/hp_auto_recovery.png"),
                SkillType.PASSIVE,
                true,
                "Stat & Ability"
        );
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
                "Naturally learned by healing HP:",
                "Heal 200 HP total"
        );
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Runs only on the logical server. The client copy returns before touching MP, HP or skill
        // state.
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // Lazy-init impact accumulation data
            float[] acc = impactData.computeIfAbsent(player.m_20148_(), k -> new float[]{0f, 0f});
            // These are read before this tick's heal is added, so the EXP step below averages only
            // earlier ticks. This tick's impact counts toward the next grant.
            float impactAccumulator = acc[0];
            int impactTickCount = (int) acc[1];

            SkillInstance instance = data.getSkillInstance("hp_auto_recovery");
            // A missing or disabled instance does nothing, not even drain MP.
            if (instance == null || !instance.isEnabled()) return;

            // Check hunger (stop if too hungry)
            if (player.m_36324_().m_38702_() <= 0) {
                // An empty food bar switches the skill off, and nothing in this method switches it
                // back on.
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
            // This is the per-tick share of the per-second heal: Lv1 gives 1 / 20 = 0.05 HP and
            // Lv10 gives 6 / 20 = 0.3 HP.
            float healPerTick = healAmount / 20.0f;
            float hpBefore = player.m_21223_();
            // Skipped at full health, so no impact is recorded and EXP stops while HP is full.
            if (healAmount > 0 && hpBefore < player.m_21233_()) {
                player.m_5634_(healPerTick);
                float actualHeal = player.m_21223_() - hpBefore;
                // Near max HP the heal can be clipped below healPerTick. Gains under 0.01 are
                // ignored so rounding noise never counts as a healing tick.
                if (actualHeal > 0.01f) {
                    didHeal = true;
                    // Calculate healing impact ratio for this tick
                    float tickImpact = healPerTick > 0 ? actualHeal / healPerTick : 0f;
                    // The stored ratio is actual / expected heal: 1.0 for a full heal, less when
                    // clipped.
                    acc[0] += tickImpact;
                    acc[1] += 1f;
                }
            }

            // ROT timer reduction (Lv4+)
            if (level >= 4 && data.getRotTimer() > 0 && player.f_19797_ % 20 == 0) {
                float reduction = getRotTimerReduction(level);
                // This runs once per second, removing ceil(20 × reduction) timer ticks each time. Lv4
                // gives 20 × 0.05 ≈ 1 and Lv10 gives 20 × 0.35 ≈ 7, rounded up, so a float excess
                // in the reduction adds one more tick. The timer is clamped at 0.
                int extraTicks = (int) Math.ceil(20.0 * reduction);
                int newTimer = Math.max(0, data.getRotTimer() - extraTicks);
                data.setRotTimer(newTimer);
            }

            // RottedHP recovery (Lv8+)
            if (level >= 8) {
                float rottedHP = data.getRottedHP();
                if (rottedHP > 0) {
                    // The per-second amount is spread over 20 ticks: 1 / 20 = 0.05 RottedHP per
                    // tick, which is 1 per second.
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
                // A full heal gives avgImpact 1, which becomes 10 after ×10 and is clamped to 1.5.
                // The multiplier falls below 1.5 only when the average impact is under 0.15.
                float impactMultiplier = Math.max(0.01f, Math.min(1.5f, avgImpact * 10f));
                // At Lv1, 2 × (1 / 1.15) × 1.5 ≈ 2.6 truncates to 2. At Lv10, 2 × 0.4 × 1.5 = 1.2
                // truncates to 1. The result is never below 1.
                int expGain = Math.max(1, Math.min(20, (int) (baseGain * levelFactor * impactMultiplier)));
                instance.addExperience(expGain, player);
                // Reset accumulator
                acc[0] = 0f;
                acc[1] = 0f;
            }

            // Check if max level and can evolve
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
                if (instance.canSkillEvolve()) {
                    // Evolve to HP Rapid Recovery
                    evolveToRapidRecovery(player, data, instance);
                }
            }
        });
    }

    /**
     * Evolve from HP Auto-Recovery to HP Rapid Recovery
     */
    private void evolveToRapidRecovery(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        // The enabled flag is read before removeSkill so the new skill starts at level 1 in the
        // same on/off state.
        String oldSkillId = "hp_auto_recovery";
        String newSkillId = "hp_rapid_recovery";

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
                    .m_7220_(Component.m_237113_("HP Auto-Recovery: LV. 10")
                            .m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[HP Rapid Recovery: LV. 1]")
                            .m_130940_(ChatFormatting.GREEN));

            serverPlayer.m_213846_(separator);
            serverPlayer.m_213846_(title);
            serverPlayer.m_213846_(change);
            serverPlayer.m_213846_(separator);

            // Marks the data dirty after the skill swap. This only happens when the player is a
            // ServerPlayer.
            SpiderCapability.markDirty(serverPlayer);
        }
    }

    /**
     * Get MP cost per second based on level
     * Tier 1: Low cost
     */
    private int getMpCost(int level) {
        // Any level outside 1–8, including 0 or above 10, falls to the default of 6 MP.
        return switch (level) {
            case 1 -> 1;      // 1 MP/sec (very low cost)
            case 2, 3 -> 2;   // 2 MP/sec
            case 4, 5 -> 3;   // 3 MP/sec
            case 6, 7 -> 4;   // 4 MP/sec
            case 8 -> 5;      // 5 MP/sec
            default -> 6;     // 6 MP/sec (Lv9-10)
        };
    }

    /**
     * Get HP heal amount based on level
     * Tier 1: Low healing
     */
    private int getHealAmount(int level) {
        // Any level outside 1–9 falls to the default of 6 HP/sec.
        return switch (level) {
            case 1, 2 -> 1;      // 1 HP/sec
            case 3, 4 -> 2;      // 2 HP/sec
            case 5, 6 -> 3;      // 3 HP/sec
            case 7, 8 -> 4;      // 4 HP/sec
            case 9 -> 5;         // 5 HP/sec
            default -> 6;        // 6 HP/sec (Lv10)
        };
    }

    /**
     * Get ROT timer reduction (Lv4+)
     * Returns percentage (0.05 = 5% reduction, 0.35 = 35% reduction)
     */
    private float getRotTimerReduction(int level) {
        // Lv4 gives 1 × 0.05 = 0.05 and Lv10 gives 7 × 0.05 = 0.35.
        if (level < 4) return 0f;
        // Reduction increases: Lv4 = 5%, Lv10 = 35%
        return (level - 3) * 0.05f; // 5% per level
    }

    /**
     * Get RottedHP recovery amount (Lv8+)
     */
    private int getRottedRecoveryAmount(int level) {
        // Nonzero only from Lv8. onTick divides this by 20 per tick.
        if (level < 8) return 0;
        return 1;
    }

    @Override
    public int getCooldown(int level) {
        return 0; // Passive - no cooldown
    }

    @Override
    public float getBaseGain() {
        return 2.0f; // Base gain for EXP formula
    }

    @Override
    public int getBaseCost() {
        return 200;
    }

    @Override
    public String getDescription() {
        return "The body begins to mend itself, as if guided by an unseen hand. Wounds that would linger slowly knit shut, and old scars fade with time.";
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
        return List.of("hp_rapid_recovery", "hp_ultra_fast_recovery");
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: HP recovery over time (Tier 1)",
                "  • Recovery: +1~6 HP per second",
                "  • MP Cost: 1~6 MP per second (scales with level)",
                "  • ROT Timer Reduction: 10%~40% at Lv4+",
                "  • RottedHP Recovery: 1 HP per second at Lv8+",
                "",
                "Recovery Per Second by Level:",
                "  • HP: Lv1-2=1, Lv3-4=2, Lv5-6=3, Lv7-8=4, Lv9=5, Lv10=6",
                "  • MP: Lv1=1, Lv2-3=2, Lv4-5=3, Lv6-7=4, Lv8=5, Lv9-10=6",
                "",
                "EXP Sources: Each time skill heals HP",
                "",
                "EXP per heal: min(20, max(1, floor(baseGain × levelFactor × healingRatio)))",
                "  • baseGain = 2",
                "  • levelFactor = 1 / (1 + skillLevel × 0.15)",
                "  • healingRatio = (HP_actually_healed / HP_expected_per_tick) × 10, clamped 0.1~1.5",
                "  • HP_expected_per_tick = skillRecoveryPerSecond / 20"
        );
    }
}
