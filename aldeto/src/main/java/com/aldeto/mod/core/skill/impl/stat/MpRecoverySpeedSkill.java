package com.aldeto.mod.core.skill.impl.stat;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * MP Recovery Speed - Enhances passive mana recovery.
 * 
 * - Recovery: +1~35 MP per second through 10 levels
 * 
 * EXP Mechanics:
 * - Base EXP Gain: 2.0
 * - EXP = clamp((2 × levelFactor × efficiency), 1, 45)
 * - levelFactor = 1 / (1 + level × 0.15)
 * - efficiency = clamp(avg(actualRecovery / skillRecoveryRate) × 10, 0.01, 1.5)
 * 
 * Natural Learning: Regenerate 4000 MP total
 * 
 * Path: MpRecoverySpeed ---> Rapid Recovery ---> Height of Occultism
 */
public class MpRecoverySpeedSkill extends Skill {
    
    public MpRecoverySpeedSkill() {
        super(
            "mp_recovery_speed",
            "MP Recovery Speed",
            new ResourceLocation("aldeto", "textures/gui/skills/mp_recovery_speed.png"),
            SkillType.PASSIVE,
            true,  // activatable (can be toggled on/off)
            "Stat & Ability"
        );
    }

    /**
     * Sum of per-tick recovery ratios and the number of ticks with recovery,
     * collected between EXP awards.
     */
    private float mpImpactAccum = 0.0f;
    /**
     * Both counters move together. A recovering tick adds its ratio to the sum and one to the
     * count, so the count is zero only when the sum is zero too.
     */
    private int mpImpactTicks = 0;

    /** Per-player accumulator state: [0] = impact sum, [1] = tick count */
    private final Map<Player, float[]> impactByPlayer = new WeakHashMap<>();
    
    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Naturally learned by regenerating MP:",
            "Regenerate 4000 MP total"
        );
    }

    /**
     * Order per tick: enabled check, the hunger gate, recovery, the EXP window, then the evolution
     * check. Returning early at any gate skips everything after it.
     */
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) {
            return;
        }

        float[] state = impactByPlayer.computeIfAbsent(player, p -> new float[2]);
        mpImpactAccum = state[0];
        mpImpactTicks = (int) state[1];
        
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            
            SkillInstance instance = data.getSkillInstance("mp_recovery_speed");
            if (instance == null || !instance.isEnabled()) {
                return;
            }
            
            // No hunger = skill off
            if (player.m_36324_().m_38702_() <= 0) {
                // The skill turns itself off and returns before recovery or EXP. Later ticks then
                // stop at the enabled check above.
                instance.setEnabled(false);
                return;
            }
            
            // Apply MP recovery - passive regeneration from surroundings
            boolean didRecover = false;
            // The table's rate of 1 to 35 per second is spread over the 20 ticks of each second,
            // so some ticks recover nothing and the second as a whole recovers the full rate.
            int bonusRegen = getBonusMpRegen(level);
            // Convert per-second bonus into a per-tick value
            int tickInSecond = player.f_19797_ % 20;
            int perTick = bonusRegen * (tickInSecond + 1) / 20 - bonusRegen * tickInSecond / 20;
            // At full MP nothing is regenerated and the tick adds nothing to the measurement
            // window.
            if (perTick > 0 && data.getMP() < data.getMaxMP()) {
                int mpBefore = data.getMP();
                data.regenerateMP(perTick);
                // Calculate actual gained by diffing before/after to account for max MP caps
                int actualRegen = data.getMP() - mpBefore;
                // A tick that regenerates nothing, for example because MP is already capped, is
                // left out of the average instead of being counted as zero.
                if (actualRegen > 0) {
                    didRecover = true;
                    // Track how much of the skill's recovery was actually used this tick
                    // (1.0 = full utilization)
                    mpImpactAccum += perTick > 0 ? ((float)actualRegen / (float)perTick) : 0f;
                    mpImpactTicks++;
                }
            }
            
            // Award EXP once per second if any recovery happened
            if (player.f_19797_ % 20 == 0) {
                // The window closes on ticks where the counter is a multiple of 20. With no
                // recovering tick in the window nothing is awarded and the empty counters carry
                // over.
                if (mpImpactTicks > 0) {
                    // Worked example with perTick 1: avgImpact 1.0 × 10 = 10, clamped to 1.5.
                    // Level 1: factor 1/1.15 ≈ 0.870, 2 × 0.870 × 1.5 ≈ 2.61, truncated to 2.
                    // Level 10: factor 0.4, 2 × 0.4 × 1.5 = 1.2, truncated to 1.
                    float baseGain = getBaseGain();
                    
                    // Higher levels gain less EXP
                    float levelFactor = 1.0f / (1.0f + (float) level * 0.15f);

                    // Average efficiency over the measurement window (avg(actual/skill))
                    float avgImpact = mpImpactAccum / (float)mpImpactTicks;
                    // Scale impact into a multiplier (0.01 .. 1.5)
                    float impactMultiplier = Math.max(0.01f, Math.min(1.5f, avgImpact * 10.0f));

                    // compute raw gain and clamp to 1..45 range
                    int expGain = Math.max(1, Math.min(45, (int) (baseGain * levelFactor * impactMultiplier)));
                    instance.addExperience(expGain, player);

                    // Reset for the next measurement window
                    mpImpactAccum = 0.0f;
                    // Counters reset only after an award, so each award averages only the ticks
                    // since the previous one.
                    mpImpactTicks = 0;
                }
            }
            
            // Evolve once max level is reached with full EXP
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
                // This runs after the EXP step, so an award that fills the bar can evolve the
                // skill on the same tick. canSkillEvolve can still hold it back.
                if (instance.canSkillEvolve()) {
                    evolveToRapidRecovery(player, data, instance);
                }
            }
        });

        state[0] = mpImpactAccum;
        state[1] = mpImpactTicks;
    }
    
    /**
     * Replaces this skill with mp_rapid_recovery at level 1 and carries over the on/off state. EXP
     * and level of the old instance are not transferred.
     */
    private void evolveToRapidRecovery(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        String oldSkillId = "mp_recovery_speed";
        String newSkillId = "mp_rapid_recovery";
        
        // Read before removal, because the old instance leaves the player's data on the next line.
        boolean wasEnabled = oldInstance.isEnabled();
        
        data.removeSkill(oldSkillId);
        data.addSkill(newSkillId, 1);
        
        // Set enabled state of new skill to match the old one
        SkillInstance newInstance = data.getSkillInstance(newSkillId);
        // If addSkill did not produce an instance, the enabled state is simply not copied.
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }
        
        // transformation chat message
        if (player instanceof ServerPlayer sp) {
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);

            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);

            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("MP Recovery Speed: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[MP Rapid Recovery: LV. 1]").m_130940_(ChatFormatting.GREEN));

            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);

            // After mutating skills, mark capability dirty so client syncs the new state
            SpiderCapability.markDirty(sp);
        }
    }
    
    /**
     * Returns MP recovery per second for the given level.
     * Rates: 1, 3, 5, 7, 10, 13, 17, 22, 28, 35
     */
    private int getBonusMpRegen(int level) {
        // Rate in MP per second, turned into per-tick recovery in onTick.
        return switch (level) {
            case 1 -> 1;
            case 2 -> 3;    // 3 MP/sec at level 2
            case 3 -> 5;    // 5 MP/sec at level 3
            case 4 -> 7;    // 7 MP/sec at level 4
            case 5 -> 10;   // 10 MP/sec at level 5
            case 6 -> 13;   // 13 MP/sec at level 6
            case 7 -> 17;   // 17 MP/sec at level 7
            case 8 -> 22;   // 22 MP/sec at level 8
            case 9 -> 28;   // 28 MP/sec at level 9
            case 10 -> 35;  // Max: 35 MP/sec at level 10
            // Levels outside 1 to 10, including 0 and negatives, get the top rate of 35.
            default -> 35;
        };
    }

    @Override
    public int getBaseCost() {
        return 400;
    }

    @Override
    public String getDescription() {
        return "The ambient mana of the world flows into you like a gentle river, replenishing your magical reserves as you walk the path of the arcane.";
    }

    @Override
    public float getBaseGain() {
        // Base gain used in the per-second EXP formula
        return 2.0f;
    }

    @Override
    public float getBaseExp() {
        return 180.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.4f;
    }

    @Override
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.05f;
    }

    @Override
    public float getTypeModifier() {
        return 1.1f; // Passive skill
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of(
            "mp_rapid_recovery",
            "height_of_occultism"
        );
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: MP recovery boost (Tier 1)",
            "  • Recovery: +1~35 MP per second",
            "",
            "Recovery Per Second by Level:",
            "  • Lv1=1, Lv2=3, Lv3=5, Lv4=7, Lv5=10,",
            "  • Lv6=13, Lv7=17, Lv8=22, Lv9=28, Lv10=35",
            "",
            "EXP Formula: clamp(2 × levelFactor × efficiency, 1, 45)",
            "  • levelFactor = 1 / (1 + level × 0.15)",
            "  • efficiency = clamp(avg(actualRecovery / skillRecoveryRate) × 10, 0.01, 1.5)",
            "  • actualRecovery = MP gained this tick",
            "  • skillRecoveryRate = recovery per tick from skill bonus",
            "  • Level scaling: Lv1=100%, Lv5=77%, Lv10=40%"
        );
    }
}
