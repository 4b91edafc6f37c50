/*
 * Holds the stateless experience, level-up, regeneration and attribute rules for an AldetoMob,
 * reading and writing every counter through the mob's own accessors. tickRegen is the per-tick
 * entry point: it heals HP at an MP price, fills MP through a fractional accumulator, and restores
 * yellow SP once the action counter shows rest. onAction and MobSkillRunner.tryConsumeResources
 * reset that counter. getChunkMagicLevel feeds getMPRegenPerSecond, which sets the base MP rate,
 * and applyAttributes copies the mob's HP, attack, speed and defense stats into its entity
 * attributes.
 */
package com.aldeto.mod.core.entity;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.RaceSkillInstances;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Static growth and regeneration rules for AldetoMob; it keeps no state, and every counter lives
 * on the mob.
 */
public final class AldetoMobGrowthHelper {

    private AldetoMobGrowthHelper() {}

    /**
     * Adds experience only while the mob is below the level cap, which is the evolution's max
     * level, or 10 when the evolution id resolves to nothing. Nothing here compares the total with
     * getRequiredExp or raises the level.
     */
    public static void addExperience(AldetoMob mob, int amount) {
        Evolution evo = Evolution.fromId(mob.getMobEvolutionId());
        int maxLevel = (evo != null) ? evo.getMaxLevel() : 10;
        if (mob.getMobLevel() >= maxLevel) return;

        // 只累加经验值
        mob.addMobExperience(amount);
    }

    /**
     * Weights each stat of the growth delta RaceGrowth gives for the current level, then scales by
     * level. With a power gain of 10 at level 2, 20 + 10 * 5 = 70, and 70 * 1.2 = 84. Without a
     * known evolution it falls back to 50 + 30 per level, for example 140 at level 3. The max(1)
     * keeps the requirement positive.
     */
    public static int getRequiredExp(AldetoMob mob) {
        int level = mob.getMobLevel();
        Evolution evo = Evolution.fromId(mob.getMobEvolutionId());
        if (evo != null) {
            RaceGrowth.StatDelta delta = RaceGrowth.getGrowthDelta(evo, level);
            double powerGain = delta.hp() * 0.5 + delta.mp() * 0.3 + delta.spY() * 0.4 + delta.spR() * 0.4 + delta.atk() * 1.5 + delta.def() * 1.5 + delta.mag() * 1.4 + delta.res() * 1.4 + delta.spd() * 1.2;
            float requiredExp = 20.0f + (float) powerGain * 5.0f;
            requiredExp *= 1.0f + level * 0.1f;
            return Math.max(1, (int) requiredExp);
        }
        return 50 + level * 30;
    }

    /**
     * Returns the growth delta for newLevel, while the stats themselves are re-derived by
     * applyAllGrowthCorrections rather than by adding that delta. It returns null for an unknown
     * evolution and then skips the corrections.
     */
    public static RaceGrowth.StatDelta applyLevelUpBonus(AldetoMob mob, int newLevel) {
        Evolution evo = Evolution.fromId(mob.getMobEvolutionId());
        if (evo == null) return null;
        RaceGrowth.StatDelta delta = RaceGrowth.getGrowthDelta(evo, newLevel);
        mob.applyAllGrowthCorrections();
        return delta;
    }

    // 大迷宫维度的ResourceKey
    private static final ResourceKey<Level> LABYRINTH_KEY = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("aldeto", "the_great_elroe_labyrinth"));

    /**
     * 获取环境的以太浓度（MP回复效率基础值）
     * 普通世界：100 | 下界/末地/大迷宫：500
     */
    public static int getChunkMagicLevel(LivingEntity entity) {
        // A null entity falls back to the ordinary-world value of 100.
        if (entity == null) return 100;
        Level level = entity.m_9236_();
        
        // Matches the level's dimension key against the two built-in keys that the Javadoc names
        // as Nether and End, and against the labyrinth key built above.
        if (level.m_46472_() == Level.f_46429_ || level.m_46472_() == Level.f_46430_ || level.m_46472_() == LABYRINTH_KEY) {
            return 500; 
        }
        
        // 普通世界默认返回 100
        return 100; 
    }

    /**
     * 根据当前环境的浓度算出每秒的基础MP恢复
     * 100 -> 5/秒 | 500 -> 25/秒
     */
    public static int getMPRegenPerSecond(LivingEntity entity) {
        // Divides the concentration by 20, so 100 gives 5 and 500 gives 25. The max(1) keeps the
        // rate at 1 or more should the concentration ever fall below 20.
        return Math.max(1, getChunkMagicLevel(entity) / 20);
    }

    public static void tickRegen(AldetoMob mob) {
        LivingEntity entity = mob.asEntity();
        // Regeneration runs only on the server; on the client side it returns before touching any
        // counter.
        if (entity == null || entity.m_9236_().f_46443_) return;

        // 1. HP 快速恢复 (气质技能: 每秒恢复HP，需要消耗MP)
        int hpRegenLevel = mob.getMobSkills().getOrDefault("hp_rapid_recovery", 0);
        if (hpRegenLevel > 0) {
            // Skill levels 1 to 9 pick from the table, and any higher level gets the top row: 120
            // HP for 40 MP per second.
            int healAmount = switch(hpRegenLevel) {
                case 1 -> 10; case 2 -> 15; case 3 -> 20; case 4-> 30; case 5 -> 40;
                case 6 -> 50; case 7 -> 65; case 8 -> 80; case 9 -> 100; default -> 120;
            };
            int mpCost = switch(hpRegenLevel) {
                case 1 -> 8; case 2 -> 10; case 3 -> 13; case 4 -> 16; case 5 -> 20;
                case 6 -> 24; case 7 -> 28; case 8 -> 32; case 9 -> 36; default -> 40;
            };

            // MP消耗判断 (每秒消耗一次)
            boolean canPay = entity.m_21223_() < entity.m_21233_() && mob.getCurrentMP() >= mpCost;
            if (canPay && entity.f_19797_ % 20 == 0) {
                // MP is taken only when f_19797_ is a multiple of 20; healing below runs on every
                // call while the mob is wounded and holds at least the cost.
                mob.consumeMobMP(mpCost);
            }

            // Spreads the per-second heal over 20 ticks. At level 1 that is 10 / 20 = 0.5 per
            // tick, so 10 HP per second for 8 MP.
            float healPerTick = (float)healAmount / 20.0f;
            if (canPay) {
                entity.m_5634_(healPerTick);
            }
        }

        // 2. MP 自然恢复与气质快速恢复
        // 使用累积值处理小于 1.0 的回复速率
        float mpPerSec = getMPRegenPerSecond(entity);
        int mpRapidLevel = mob.getMobSkills().getOrDefault("mp_rapid_recovery", 0);
        if (mpRapidLevel > 0) {
            int bonusRegen = switch(mpRapidLevel) {
                case 1 -> 50; case 2 -> 70; case 3 -> 100; case 4 -> 140; case 5 -> 190;
                case 6 -> 250; case 7 -> 320; case 8 -> 400; case 9 -> 500; default -> 600;
            };
            // The skill bonus stacks on the environment rate: level 1 in the ordinary world gives
            // 5 + 50 = 55 MP per second.
            mpPerSec += (float)bonusRegen; 
        }
        
        float mpPerTick = mpPerSec / 20.0f;
        // Fractions build up across ticks because MP is an int. At 5 per second each tick adds
        // 0.25, so one MP lands every fourth tick. At 55 per second, 2.75 per tick first yields 2,
        // then 3 once the 0.75 carry is added.
        mob.addMpRegenAccumulator(mpPerTick);
        
        if (mob.getMpRegenAccumulator() >= 1.0f) {
            // Only the whole part is drained, so the fraction carries over to the next tick. The
            // gain is capped at the MP stat.
            int toRegen = (int) mob.getMpRegenAccumulator();
            mob.drainMpRegenAccumulator(toRegen);
            int maxMP = mob.getStatMP(); 
            int newMP = Math.min(maxMP, mob.getCurrentMP() + toRegen);
            mob.setMobMP(newMP);
        }

        // 3. SP 自然恢复 (静息恢复)
        mob.incrementTicksSinceLastAction();
        boolean isResting = mob.getTicksSinceLastAction() >= 600;
        
        int maxSP = mob.getStatSPYellow();
        int currentSP = mob.getCurrentSPYellow();
        if (isResting && currentSP < maxSP) {
            // 每两 tick 恢复 1 点黄色SP，前提是红色SP尚有剩余
            if (mob.getTicksSinceLastAction() % 2 == 0 && mob.getCurrentSPRed() > 0) {
                mob.setMobSPYellow(Math.min(maxSP, currentSP + 1));
                // Re-reads SP so that the skill bonus below sees the value after this point was
                // added.
                currentSP = mob.getCurrentSPYellow();
            }
        }

        // SP 快速恢复技能：静息时加成更高
        int spRapidLevel = mob.getMobSkills().getOrDefault("sp_rapid_recovery", 0);
        if (spRapidLevel > 0 && currentSP < maxSP) {
            int bonusPerSec = 0;
            // Resting selects the larger table, and levels above 9 use the default row of either
            // table.
            if (isResting) {
                bonusPerSec = switch(spRapidLevel) {
                    case 1 -> 60; case 2 -> 80; case 3 -> 100; case 4 -> 130; case 5 -> 160;
                    case 6 -> 200; case 7 -> 250; case 8 -> 310; case 9 -> 380; default -> 460;
                };
            } else {
                bonusPerSec = switch(spRapidLevel) {
                    case 1 -> 15; case 2 -> 20; case 3 -> 25; case 4 -> 30; case 5 -> 40;
                    case 6 -> 50; case 7 -> 60; case 8 -> 75; case 9 -> 90; default -> 110;
                };
            }
            // The remainder is spread over the first ticks of each second
            int perTick = bonusPerSec / 20 + ((entity.f_19797_ % 20) < (bonusPerSec % 20) ? 1 : 0);
            // For 130 per second, 130 / 20 = 6 with remainder 10. Ticks whose f_19797_ % 20 is
            // below 10 add 7 and the rest add 6, which totals 130 over a second. The result is
            // capped at the yellow SP stat.
            mob.setMobSPYellow(Math.min(maxSP, mob.getCurrentSPYellow() + perTick));
        }
    }

    /** 重置行动计时，打断生物的自然 SP 恢复 */
    public static void onAction(AldetoMob mob) {
        mob.resetTicksSinceLastAction();
    }

    /**
     * Adds, at its listed level, each base skill of the mob's evolution that is missing from the
     * skill map. Skills already present keep their level, extra skills stay, and an unknown
     * evolution changes nothing.
     */
    public static void validateMobSkills(AldetoMob mob) {
        String evoId = mob.getMobEvolutionId();
        Map<String, Integer> current = mob.getMobSkills();
        Evolution evo = Evolution.fromId(evoId);
        if (evo != null) {
            List<RaceSkillInstances.SkillEntry> expected = RaceSkillInstances.getBaseSkills(evo);
            for (RaceSkillInstances.SkillEntry entry : expected) {
                if (!current.containsKey(entry.name())) mob.setMobSkill(entry.name(), entry.level());
            }
        }
    }

    public static void applyAttributes(AldetoMob mob) {
        LivingEntity entity = mob.asEntity();
        if (entity == null) return;
        AttributeInstance healthAttr = entity.m_21051_(Attributes.f_22276_);
        if (healthAttr != null) {
            healthAttr.m_22100_(mob.getStatHP());
            // After the health attribute's base value is replaced, current health above the new HP
            // stat is cut down to it.
            if (entity.m_21223_() > mob.getStatHP()) entity.m_21153_(mob.getStatHP());
        }
        AttributeInstance atkAttr = entity.m_21051_(Attributes.f_22281_);
        // The attack stat is scaled down by ten, so 45 becomes 4.5.
        if (atkAttr != null) atkAttr.m_22100_(mob.getStatAttack() / 10.0);
        AttributeInstance speedAttr = entity.m_21051_(Attributes.f_22279_);
        if (speedAttr != null) {
            // A speed stat of 15 maps to 0.2, and each further 15 points adds another 0.2. A stat
            // of 45 gives 0.6, while 60 would give 0.8 but is clamped to 0.6.
            double speedValue = 0.2 * ((double) mob.getStatSpeed() / 15.0);
            if (speedValue > 0.6) speedValue = 0.6;
            speedAttr.m_22100_(speedValue);
        }
        AttributeInstance armorAttr = entity.m_21051_(Attributes.f_22284_);
        // The defense stat is copied unscaled into armorAttr.
        if (armorAttr != null) armorAttr.m_22100_(mob.getStatDefense());
    }
}
