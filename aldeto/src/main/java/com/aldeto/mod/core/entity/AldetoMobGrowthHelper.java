package com.aldeto.mod.core.entity;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.logic.ExpGainConfig;
import com.aldeto.mod.core.logic.MagicTraceManager;

/**
 * Helper class for entity growth logic.
 * Provides static methods for adding XP, calculating levels, and processing regeneration.
 */
public final class AldetoMobGrowthHelper {

    /**
     * Only static methods; the class is never instantiated.
     */
    private AldetoMobGrowthHelper() {}

    // =====================================================================
    // Experience
    // =====================================================================

    /**
     * Adds experience to the mob. Checks if the mob has reached max level before adding.
     * Applies server-side exp multiplier from ExpGainConfig before adding.
     */
    public static void addExperience(AldetoMob mob, int amount) {
        Evolution evo = Evolution.fromId(mob.getMobEvolutionId());
        // An unknown evolution id falls back to a cap of 10.
        int maxLevel = evo != null ? evo.getMaxLevel() : 10;
        if (mob.getMobLevel() >= maxLevel) return;
        // Apply server-configured experience gain multiplier
        double serverMult = ExpGainConfig.getExpMultiplier();
        if (serverMult != 1.0) {
            // The result is rounded after the multiplier. Example: 3 × 1.5 = 4.5 rounds to 5, and
            // 4 × 0.1 rounds to 0.
            amount = (int) Math.round(amount * serverMult);
        }
        mob.addMobExperience(amount);
    }

    /**
     * Calculates the required experience to reach the next level.
     * Scaled by level-up gains: higher stat gains = more experience required.
     */
    public static int getRequiredExp(AldetoMob mob) {
        int level = mob.getMobLevel();
        Evolution evo = Evolution.fromId(mob.getMobEvolutionId());
        if (evo != null) {
            RaceGrowth.StatDelta delta = RaceGrowth.getGrowthDelta(evo, level);
            // Base XP requirement = 20 + 5 * (weighted stat points gained)
            double powerGain = delta.hp() * 0.5 + delta.mp() * 0.3 +
                               delta.spY() * 0.4 + delta.spR() * 0.4 +
                               delta.atk() * 1.5 + delta.def() * 1.5 +
                               delta.mag() * 1.4 + delta.res() * 1.4 +
                               delta.spd() * 1.2;
            // Example: with an all-zero delta, level 0 needs 20 XP and level 5 needs 20 × 1.5 =
            // 30.
            float requiredExp = 20.0f + (float)powerGain * 5.0f; 
            
            // Scale by +10% per level
            requiredExp *= (1.0f + level * 0.1f);
            
            // Negative deltas can push the total below 1, so the floor keeps at least 1 XP
            // required.
            return Math.max(1, (int) requiredExp);
        }
        // Without an evolution the rule is 50 + 30 per level, so level 3 needs 140.
        return 50 + level * 30;
    }

    // =====================================================================
    // Level-up logic
    // =====================================================================

    /**
     * Applies the growth correction for a specific mob level gain.
     * Returns the RaceGrowth delta for the new level.
     */
    public static RaceGrowth.StatDelta applyLevelUpBonus(AldetoMob mob, int newLevel) {
        Evolution evo = Evolution.fromId(mob.getMobEvolutionId());
        // Callers must handle null when the evolution id is unknown.
        if (evo == null) return null;
        RaceGrowth.StatDelta delta = RaceGrowth.getGrowthDelta(evo, newLevel);
        // All growth corrections are reapplied, not just the delta for newLevel, which is only
        // returned.
        mob.applyAllGrowthCorrections();
        return delta;
    }

    // =====================================================================
    // Regeneration
    // =====================================================================

    private static final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> LABYRINTH_KEY = 
            net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, 
            new net.minecraft.resources.ResourceLocation("aldeto", "the_great_elroe_labyrinth"));

    /**
     * Extracts the current 'magic level' from the level the entity is currently in.
     * Overworld, Nether and Labyrinth = 500, any other level = 100.
     */
    public static int getChunkMagicLevel(net.minecraft.world.entity.LivingEntity entity) {
        // A null entity is treated as the low-magic case.
        if (entity == null) return 100;
        net.minecraft.world.level.Level level = entity.m_9236_();
        
        if (level.m_46472_() == net.minecraft.world.level.Level.f_46429_ || 
            level.m_46472_() == net.minecraft.world.level.Level.f_46430_ ||
            level.m_46472_() == LABYRINTH_KEY) {
            return 500;
        }
        
        return 100;
    }

    /**
     * Extracts the natural MP Regeneration Amount (MpPerSecond) from the magic level.
     */
    public static int getMPRegenPerSecond(net.minecraft.world.entity.LivingEntity entity) {
        // 500 gives 25 MP/s and 100 gives 5 MP/s. The floor keeps regen at 1 or more if the level
        // ever drops below 20.
        return Math.max(1, getChunkMagicLevel(entity) / 20);
    }

    /**
     * Attempts to consume the specified MP amount from the mob.
     * Excess MP is consumed first. Returns false if insufficient.
     */
    public static boolean consumeMobMP(AldetoMob mob, int amount) {
        // Non-positive costs return before the reduction, so a zero cost is never raised to the
        // minimum of 1 the reduction applies.
        if (amount <= 0) return true;
        
        // --- SKILL REDUCTION LOGIC (MP) ---
        amount = applyMpConsumptionReduction(mob, amount);

        if (mob.getExcessMP() + mob.getCurrentMP() < amount) return false;

        // 1. Consume Excess MP first
        if (mob.getExcessMP() > 0) {
            // Excess MP is spent before the main pool and only up to the cost.
            int fromExcess = Math.min(mob.getExcessMP(), amount);
            mob.setExcessMP(mob.getExcessMP() - fromExcess);
            amount -= fromExcess;
            if (amount <= 0) {
                return true;
            }
        }

        // 2. Consume MobMP
        if (mob.getCurrentMP() >= amount) {
            mob.setMobMP(mob.getCurrentMP() - amount);
            
            // Leave a magic trace unless the mob has Precise Magic Power Operation
            if (amount > 0) {
                // A trace is left only when the main MP pool is drawn on. A cost fully covered by
                // excess MP leaves none.
                net.minecraft.world.entity.LivingEntity entity = mob.asEntity();
                if (entity != null && entity.m_9236_() != null && !entity.m_9236_().m_5776_()) {
                    // A missing skill and a level-0 skill both leave a trace.
                    if (mob.getMobSkills().getOrDefault("precise_magic_power_operation", 0) == 0) {
                        MagicTraceManager.registerOrReinforceTrace(entity.m_9236_(), entity.m_20183_(), 20);
                    }
                }
            }
            
            return true;
        }
        
        return false;
    }

    /**
     * Attempts to consume the specified SP amount from the mob.
     * Prioritizes consuming Excess SP and Yellow SP before attacking Red SP.
     * Returns false if insufficient.
     */
    public static boolean consumeMobSP(AldetoMob mob, int amount) {
        if (amount <= 0) return true;

        // --- SKILL REDUCTION LOGIC (SP) ---
        amount = applySpConsumptionReduction(mob, amount);

        int afterExcessYellow = Math.max(0, amount - mob.getExcessSPYellow());
        if (mob.getCurrentSPYellow() < afterExcessYellow
                && mob.getExcessSPRed() + mob.getCurrentSPRed() < afterExcessYellow) return false;

        // 1. Consume Excess SP Yellow
        if (mob.getExcessSPYellow() > 0) {
            // Excess Yellow is drained before the Yellow pool, in the same way as excess MP.
            int fromExcess = Math.min(mob.getExcessSPYellow(), amount);
            mob.setExcessSPYellow(mob.getExcessSPYellow() - fromExcess);
            amount -= fromExcess;
            if (amount <= 0) return true;
        }

        // 2. Consume Yellow SP
        if (mob.getCurrentSPYellow() >= amount) {
            mob.setMobSPYellow(mob.getCurrentSPYellow() - amount);
            return true;
        }
        
        // For consumption > yellow SP, we must eat past their yellow and hit their Red SP!
        
        // 2.5. Consume Excess SP Red
        if (mob.getExcessSPRed() > 0) {
            int fromExcess = Math.min(mob.getExcessSPRed(), amount);
            mob.setExcessSPRed(mob.getExcessSPRed() - fromExcess);
            amount -= fromExcess;
            if (amount <= 0) return true;
        }

        // Yellow SP only pays when it covers the whole remainder. Otherwise Red pays the full
        // remainder and Yellow is set to 0. Example: Yellow 5, excess Red 0, Red 20, cost 8 gives
        // Yellow 0 and Red 12.
        if (mob.getCurrentSPRed() >= amount) {
            mob.setMobSPYellow(0);
            mob.setMobSPRed(mob.getCurrentSPRed() - amount);
            // The idle timer is reset only when Red SP is used, so spending Yellow or excess SP
            // alone does not end a rest.
            onAction(mob); // Reset the idle timer
            return true;
        }
        
        return false; // Insufficient SP
    }

    /**
     * Applies the MP consumption reduction based on the highest active skill ("Height of Occultism" overrides "MP Minimized Consumption").
     */
    private static int applyMpConsumptionReduction(AldetoMob mob, int amount) {
        java.util.Map<String, Integer> skills = mob.getMobSkills();
        
        // The skills are checked in a fixed order and the first one present wins, even if a later
        // one has a higher level. This holds in both reduction methods.
        if (skills.getOrDefault("height_of_occultism", 0) > 0) {
            int level = skills.get("height_of_occultism");
            float reduction = level * 0.80f; // 80% reduction per level
            // Height of Occultism cuts 80% per level, so level 1 leaves about a fifth of the cost
            // (10 becomes about 2). From level 2 on the factor is negative and the Math.max sets
            // every cost to 1.
            return Math.max(1, (int) Math.ceil(amount * (1.0f - reduction)));
        } else if (skills.getOrDefault("mp_minimized_consumption", 0) > 0) {
            int level = skills.get("mp_minimized_consumption");
            float reduction = com.aldeto.mod.core.skill.impl.stat.MpMinimizedConsumptionSkill.getReductionPercent(level);
            return Math.max(1, (int) Math.ceil(amount * (1.0f - reduction)));
        } else if (skills.getOrDefault("mp_lessened_consumption", 0) > 0) {
            int level = skills.get("mp_lessened_consumption");
            float reduction = com.aldeto.mod.core.skill.impl.stat.MpLessenedConsumptionSkill.getReductionPercent(level);
            return Math.max(1, (int) Math.ceil(amount * (1.0f - reduction)));
        }
        return amount;
    }

    /**
     * Applies the SP consumption reduction based on the highest active skill ("Sp Minimized Consumption" overrides "Sp Lessened Consumption").
     */
    private static int applySpConsumptionReduction(AldetoMob mob, int amount) {
        java.util.Map<String, Integer> skills = mob.getMobSkills();
        
        if (skills.getOrDefault("sp_minimized_consumption", 0) > 0) {
            int level = skills.get("sp_minimized_consumption");
            float reduction = com.aldeto.mod.core.skill.impl.stat.SpMinimizedConsumptionSkill.getReductionPercent(level);
            return Math.max(1, (int) Math.ceil(amount * (1.0f - reduction)));
        } else if (skills.getOrDefault("sp_lessened_consumption", 0) > 0) {
            int level = skills.get("sp_lessened_consumption");
            float reduction = com.aldeto.mod.core.skill.impl.stat.SpLessenedConsumptionSkill.getReductionPercent(level);
            return Math.max(1, (int) Math.ceil(amount * (1.0f - reduction)));
        }
        return amount;
    }

    /**
     * Regeneration tick: HP, MP and SP regeneration, plus periodic attribute sync.
     */
    public static void tickRegen(AldetoMob mob) {
        net.minecraft.world.entity.LivingEntity entity = mob.asEntity();
        if (entity == null || entity.m_9236_().f_46443_) return;

        if (mob.getNeedsHeroBoostHeal()) {
            // The flag is cleared first so the full heal happens once per request.
            mob.setNeedsHeroBoostHeal(false);
            // Re-apply attributes to update health bar and other stats
            applyAttributes(mob);
            // Full HP
            entity.m_21153_(entity.m_21233_());
            // Full MP and SP
            mob.setMobMP(mob.getStatMP());
            // Only Yellow SP is refilled; Red SP is left as it is.
            mob.setMobSPYellow(mob.getStatSPYellow());
        }
        
        // Ensure attributes match stats (lazy check every 10 ticks)
        boolean needsSync = false;
        // The check runs every 10 ticks and uses exact comparisons. These formulas must match
        // applyAttributes exactly, or a resync will run on every check.
        if (entity.f_19797_ % 10 == 0) {
            if (entity.m_21233_() != (float)mob.getStatHP()) {
                needsSync = true;
            } else {
                net.minecraft.world.entity.ai.attributes.AttributeInstance atkAttr = entity.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_);
                if (atkAttr != null && atkAttr.m_22135_() != (mob.getStatAttack() / 10.0)) {
                    needsSync = true;
                } else {
                    net.minecraft.world.entity.ai.attributes.AttributeInstance spdAttr = entity.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
                    if (spdAttr != null) {
                        // Speed reaches the 0.6 cap at a speed stat of 45.
                        double expectedSpeed = Math.min(0.6, 0.2 * ((double)mob.getStatSpeed() / 15.0));
                        if (spdAttr.m_22135_() != expectedSpeed) {
                            needsSync = true;
                        }
                    }
                }
            }
        }
        
        if (needsSync) applyAttributes(mob);

        // --- SKILL REGENERATION LOGIC ---
        int hpAutoLevel = mob.getMobSkills().getOrDefault("hp_auto_recovery", 0);
        int hpRapidLevel = mob.getMobSkills().getOrDefault("hp_rapid_recovery", 0);
        int hpUltraLevel = mob.getMobSkills().getOrDefault("hp_ultra_fast_recovery", 0);
        
        // Take the highest level among the three conditional HP skills
        int hpLevel = hpUltraLevel > 0 ? hpUltraLevel : (hpRapidLevel > 0 ? hpRapidLevel : hpAutoLevel);
        
        if (hpLevel > 0) {
            int mpCost = 0;
            if (hpUltraLevel > 0) {
                mpCost = switch (hpUltraLevel) {
                    case 1 -> 25;
                    case 2 -> 35;
                    case 3 -> 48;
                    case 4 -> 62;
                    case 5 -> 78;
                    case 6 -> 95;
                    case 7 -> 115;
                    case 8 -> 140;
                    case 9 -> 170;
                    // The default arm covers level 10 and any level above it. The same holds for
                    // every level table in this method.
                    default -> 200; // LV 10 / MAX
                };
            } else if (hpRapidLevel > 0) {
                mpCost = switch (hpRapidLevel) {
                    case 1 -> 8;
                    case 2 -> 10;
                    case 3 -> 13;
                    case 4 -> 16;
                    case 5 -> 20;
                    case 6 -> 24;
                    case 7 -> 28;
                    case 8 -> 32;
                    case 9 -> 36;
                    default -> 40; // 10
                };
            } else {
                mpCost = switch (hpAutoLevel) {
                    case 1 -> 1;
                    case 2 -> 2;
                    case 3 -> 2;
                    case 4 -> 3;
                    case 5 -> 3;
                    case 6 -> 4;
                    case 7 -> 4;
                    case 8 -> 5;
                    case 9 -> 5;
                    default -> 6; // 10
                };
            }

            // Only consume MP every second (20 ticks)
            // Between charges, healing requires enough MP to cover the cost
            boolean mpPaid;
            if (entity.f_19797_ % 20 == 0) {
                mpPaid = consumeMobMP(mob, mpCost);
            } else {
                mpPaid = mob.getExcessMP() + mob.getCurrentMP() >= applyMpConsumptionReduction(mob, mpCost);
            }
                
            // HP Regeneration:
            // Ultra Fast: flat amount every tick
            // Auto / Rapid: amount per second, spread over 20 ticks
            if (hpUltraLevel > 0) {
                int healAmount = switch (hpUltraLevel) {
                    case 1 -> 10;
                    case 2 -> 20;
                    case 3 -> 30;
                    case 4 -> 45;
                    case 5 -> 60;
                    case 6 -> 80;
                    case 7 -> 100;
                    case 8 -> 130;
                    case 9 -> 165;
                    default -> 200; // 10
                };
                if (mpPaid && healAmount > 0 && entity.m_21223_() < entity.m_21233_()) {
                    // Ultra heals its full amount every tick, so level 1 already restores 200 HP
                    // per second.
                    entity.m_5634_((float)healAmount);
                }
            } else {
                int baseHeal = switch (hpLevel) {
                    case 1 -> 1;
                    case 2 -> 1;
                    case 3 -> 2;
                    case 4 -> 2;
                    case 5 -> 3;
                    case 6 -> 3;
                    case 7 -> 4;
                    case 8 -> 4;
                    case 9 -> 5;
                    default -> 6; // 10
                };

                if (hpRapidLevel > 0) {
                    // Rapid replaces the Auto table. Level 1 gives 10 per second, which is 0.5 HP
                    // per tick after the division below.
                    baseHeal = switch (hpRapidLevel) {
                        case 1 -> 10;
                        case 2 -> 15;
                        case 3 -> 20;
                        case 4 -> 30;
                        case 5 -> 40;
                        case 6 -> 50;
                        case 7 -> 65;
                        case 8 -> 80;
                        case 9 -> 100;
                        default -> 120; // 10
                    };
                }

                // baseHeal HP per second: Auto LV2 ~ 1/s, MAX ~ 6/s
                float healPerTick = (float)baseHeal / 20.0f; 
                if (mpPaid && baseHeal > 0 && entity.m_21223_() < entity.m_21233_()) {
                    entity.m_5634_(healPerTick);
                }
            }
        }
            
        // MP Regeneration (float accumulator handles fractional per-tick amounts)
        float mpPerSec = (float) getMPRegenPerSecond(entity);
        int mpRecoveryLevel = mob.getMobSkills().getOrDefault("mp_recovery_speed", 0);
        int mpRapidLevel = mob.getMobSkills().getOrDefault("mp_rapid_recovery", 0);
        int mpLevel = mpRapidLevel > 0 ? mpRapidLevel : mpRecoveryLevel;

        if (mpLevel > 0) {
            int bonusRegen = switch (mpLevel) {
                case 1 -> mpRapidLevel > 0 ? 50 : 1;
                case 2 -> mpRapidLevel > 0 ? 70 : 3;
                case 3 -> mpRapidLevel > 0 ? 100 : 5;
                case 4 -> mpRapidLevel > 0 ? 140 : 7;
                case 5 -> mpRapidLevel > 0 ? 190 : 10;
                case 6 -> mpRapidLevel > 0 ? 250 : 13;
                case 7 -> mpRapidLevel > 0 ? 320 : 17;
                case 8 -> mpRapidLevel > 0 ? 400 : 22;
                case 9 -> mpRapidLevel > 0 ? 500 : 28;
                default -> mpRapidLevel > 0 ? 600 : 35; // 10
            };
            // Example: in a level worth 500, Rapid level 1 gives 25 + 50 = 75 MP/s.
            mpPerSec += (float) bonusRegen;
        }

        float mpPerTick = mpPerSec / 20.0f;
        mob.addMpRegenAccumulator(mpPerTick);
        
        if (mob.getMpRegenAccumulator() >= 1.0f) {
            // The whole part is taken and the fraction stays for later ticks. Example: magic level
            // 100 gives 5 MP/s, which is 0.25 per tick, so 1 MP is added every 4 ticks.
            int toRegen = (int) mob.getMpRegenAccumulator();
            mob.drainMpRegenAccumulator(toRegen);
            
            int maxMP = mob.getStatMP();
            // The accumulator is drained even when MP is full, so regen past the maximum is lost,
            // not stored.
            int newMP = Math.min(maxMP, mob.getCurrentMP() + toRegen);
            mob.setMobMP(newMP);
        }

        // SP Regeneration Aldeto Yellow SP Logic
        mob.incrementTicksSinceLastAction();
        // The counter is incremented first, so a reset on the previous tick counts as 1 here. At
        // 20 ticks per second, 600 ticks is 30 s.
        boolean isResting = mob.getTicksSinceLastAction() >= 600; // 30s rest
        int maxSP = mob.getStatSPYellow();
        int currentSP = mob.getCurrentSPYellow();

        if (isResting && currentSP < maxSP) {
            // +1 SP per 2 ticks (while resting and Red SP remains)
            if (mob.getTicksSinceLastAction() % 2 == 0) {
                // Aldeto Logic: Yellow SP can ONLY regen if Red SP > 0
                if (mob.getCurrentSPRed() > 0) {
                    mob.setMobSPYellow(Math.min(maxSP, currentSP + 1));
                    // The local value is refreshed so the skill bonus below caps against the
                    // updated Yellow SP.
                    currentSP = mob.getCurrentSPYellow(); // Synchronize local memory
                }
            }
        }

        // SP recovery skills work outside rest too, with a larger bonus while resting
        int spRecoveryLevel = mob.getMobSkills().getOrDefault("sp_recovery_speed", 0);
        int spRapidLevel = mob.getMobSkills().getOrDefault("sp_rapid_recovery", 0);
        int spLevel = spRapidLevel > 0 ? spRapidLevel : spRecoveryLevel;
        
        // Unlike resting regen, the skill bonus does not require Red SP above 0.
        if (spLevel > 0 && currentSP < maxSP) {
            int bonusPerSec = 0;
            if (spRapidLevel > 0) {
                if (isResting) {
                    bonusPerSec = switch (spRapidLevel) {
                        case 1 -> 60;
                        case 2 -> 80;
                        case 3 -> 100;
                        case 4 -> 130;
                        case 5 -> 160;
                        case 6 -> 200;
                        case 7 -> 250;
                        case 8 -> 310;
                        case 9 -> 380;
                        default -> 460; // 10
                    };
                } else {
                     bonusPerSec = switch (spRapidLevel) {
                        case 1 -> 15;
                        case 2 -> 20;
                        case 3 -> 25;
                        case 4 -> 30;
                        case 5 -> 40;
                        case 6 -> 50;
                        case 7 -> 60;
                        case 8 -> 75;
                        case 9 -> 90;
                        default -> 110; // 10
                    };
                }
            } else {
                // Normal or Outside Rest
                if (isResting) {
                    bonusPerSec = switch (spRecoveryLevel) {
                        case 1 -> 2;
                        case 2 -> 4;
                        case 3 -> 6;
                        case 4 -> 9;
                        case 5 -> 12;
                        case 6 -> 16;
                        case 7 -> 20;
                        case 8 -> 25;
                        case 9 -> 30;
                        default -> 40; // 10
                    };
                } else {
                    bonusPerSec = switch (spRecoveryLevel) {
                        case 1, 2 -> 1;
                        case 3, 4 -> 2;
                        case 5, 6 -> 3;
                        case 7 -> 4;
                        case 8 -> 5;
                        case 9 -> 6;
                        default -> 8; // 10
                    };
                }
            }

            // Convert bonusPerSec into a perTick integer sum here
            // The remainder is spread over the first ticks of each second
            int perTick = bonusPerSec / 20 + ((entity.f_19797_ % 20) < (bonusPerSec % 20) ? 1 : 0);
            mob.setMobSPYellow(Math.min(maxSP, mob.getCurrentSPYellow() + perTick));
        }
    }

    // =====================================================================
    // Idle Tracking
    // =====================================================================

    public static void onAction(AldetoMob mob) {
        mob.resetTicksSinceLastAction();
    }

    // =====================================================================
    // Validation
    // =====================================================================

    /**
     * Compares MobSkills against base skills of its race.
     * If any base skill is missing, restores it at its base level.
     */
    public static void validateMobSkills(AldetoMob mob) {
        String evoId = mob.getMobEvolutionId();
        java.util.Map<String, Integer> current = mob.getMobSkills();
        Evolution evo = Evolution.fromId(evoId);
        if (evo == null) return;

        java.util.List<com.aldeto.mod.core.evolution.RaceSkillInstances.SkillEntry> expected = 
                com.aldeto.mod.core.evolution.RaceSkillInstances.getBaseSkills(evo);

        for (var entry : expected) {
            // Only missing skills are restored. A skill already present keeps its level, even 0 or
            // one below the base.
            if (!current.containsKey(entry.name())) {
                mob.setMobSkill(entry.name(), entry.level());
            }
        }
    }

    // =====================================================================
    // Attribute sync
    // =====================================================================

    /**
     * Applies the mob's HP/Attack/Speed stats to the corresponding Minecraft entity attributes.
     */
    public static void applyAttributes(AldetoMob mob) {
        net.minecraft.world.entity.LivingEntity entity = mob.asEntity();
        if (entity == null) return;
        net.minecraft.world.entity.ai.attributes.AttributeInstance hpAttr =
                entity.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_);
        if (hpAttr != null) {
            // The base value is set before health is clamped, so current health never stays above
            // the new maximum.
            hpAttr.m_22100_((double) mob.getStatHP());

            // Clamp current health if it exceeds the stat HP
            if (entity.m_21223_() > mob.getStatHP()) {
                entity.m_21153_(mob.getStatHP());
            }
        }
        net.minecraft.world.entity.ai.attributes.AttributeInstance atkAttr =
                entity.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_);
        if (atkAttr != null) {
            // Attack is scaled down by ten, so a stat of 45 gives 4.5.
            atkAttr.m_22100_((double) mob.getStatAttack() / 10.0);
        }
        net.minecraft.world.entity.ai.attributes.AttributeInstance spdAttr =
                entity.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
        if (spdAttr != null) {
            // Movement speed scaling
            double speedVal = 0.2 * (mob.getStatSpeed() / 15.0);
            if (speedVal > 0.6) speedVal = 0.6; // Absolute cap
            spdAttr.m_22100_(speedVal);
        }
    }
}
