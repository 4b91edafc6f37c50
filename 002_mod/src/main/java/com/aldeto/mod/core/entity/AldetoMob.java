/*
 * Defines the contract for a mob that has leveled base stats, a skill map and resource pools, plus
 * default logic that turns those raw values into effective stats. Each getStat* method first adds
 * the raw value to skill-driven bonuses. Capacity corrections are found by reflection, and passive
 * armor, scale and toggle bonuses are added alongside them. The sum then passes through fear, the
 * hero-boost floor and, for most stats, a glitch multiplier. Hero combat boost state lives in one
 * static WeakHashMap keyed by entity UUID: applyHeroCombatBoost writes it, tickHeroCombatBoost
 * counts it down and removeHeroCombatBoost clears it. Implementers supply the raw stats, the skill
 * map, the resource counters and asEntity, which most defaults depend on.
 */
package com.aldeto.mod.core.entity;

import com.aldeto.mod.core.ModGameRules;
import com.aldeto.mod.core.entity.skillai.MobSkillConfig;
import com.aldeto.mod.core.entity.skillai.MobSkillLoader;
import com.aldeto.mod.core.entity.skillai.SkillConfig;
import com.aldeto.mod.core.logic.StatGlitchManager;
import com.aldeto.mod.core.logic.effect.FearStatCalculator;
import com.aldeto.mod.core.skill.impl.passive.DragonScalesSkill;
import com.aldeto.mod.core.skill.impl.passive.HardArmorSkill;
import com.aldeto.mod.core.skill.impl.passive.HeavyArmorSkill;
import com.aldeto.mod.core.skill.impl.passive.OreBodySkill;
import com.aldeto.mod.core.skill.impl.passive.ShellSkill;
import com.aldeto.mod.core.skill.impl.stat.AccelerationSkill;
import com.aldeto.mod.core.skill.impl.stat.CelestialPowerSkill;
import com.aldeto.mod.core.skill.impl.stat.DevaSkill;
import com.aldeto.mod.core.skill.impl.stat.EnduranceSkill;
import com.aldeto.mod.core.skill.impl.stat.FortitudeSkill;
import com.aldeto.mod.core.skill.impl.stat.FortuneSkill;
import com.aldeto.mod.core.skill.impl.stat.HerculeanStrengthSkill;
import com.aldeto.mod.core.skill.impl.stat.InstantBodySkill;
import com.aldeto.mod.core.skill.impl.stat.InstantaneousSkill;
import com.aldeto.mod.core.skill.impl.stat.LifeSkill;
import com.aldeto.mod.core.skill.impl.stat.LongevitySkill;
import com.aldeto.mod.core.skill.impl.stat.MagicHoardSkill;
import com.aldeto.mod.core.skill.impl.stat.MagicMassSkill;
import com.aldeto.mod.core.skill.impl.stat.MonkSkill;
import com.aldeto.mod.core.skill.impl.stat.PersistentSkill;
import com.aldeto.mod.core.skill.impl.stat.ProtectionSkill;
import com.aldeto.mod.core.skill.impl.stat.RunningSkill;
import com.aldeto.mod.core.skill.impl.stat.SanctumSkill;
import com.aldeto.mod.core.skill.impl.stat.SkandaSkill;
import com.aldeto.mod.core.skill.impl.stat.SoliditySkill;
import com.aldeto.mod.core.skill.impl.stat.StrengthSkill;
import com.aldeto.mod.core.skill.impl.stat.StrongholdSkill;
import com.aldeto.mod.core.skill.impl.stat.SturdySkill;
import com.aldeto.mod.core.skill.impl.stat.TalismanSkill;
import com.aldeto.mod.core.skill.impl.stat.TechniqueUserSkill;
import com.aldeto.mod.core.skill.impl.stat.UltimateLifeSkill;
import com.aldeto.mod.core.skill.impl.stat.UltimateMagicSkill;
import com.aldeto.mod.core.skill.impl.stat.UltimateMovementSkill;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public interface AldetoMob {
    /**
     * The getRaw* values are the unmodified base stats; every getStat* and getMaxStat* method
     * starts its sum from them.
     */
    int getMobLevel();
    String getMobEvolutionId();
    String getMobRaceId(); // 获取该 Mob 的种族 ID
    int getRawHP();
    int getRawMP();
    int getRawSPYellow();
    int getRawSPRed();
    int getRawAttack();
    int getRawDefense();
    int getRawMagic();
    int getRawResistance();
    int getRawSpeed();

    default boolean isMagicWarfareActive() { return false; }
    default void setMagicWarfareActive(boolean active) {}
    /**
     * Adds ten per level of magic_warfare, only while the toggle is on; level 3 gives 30. The same
     * value goes into attack, defense, magic, resistance and speed. The default toggle always
     * reads false unless an implementer overrides the getter and setter pair.
     */
    default int getMagicWarfareStatBonus() {
        if (!isMagicWarfareActive()) return 0;
        int level = getMobSkills().getOrDefault("magic_warfare", 0);
        return level * 10;
    }

    default boolean isFlameWrapActive() { return false; }
    default void setFlameWrapActive(boolean active) {}
    /**
     * Scales with both raw attack and fire_wyrm level. It is computed in float, truncated, then
     * capped at 120: raw 500 at level 5 gives 500*5*1.2/100 = 30, while raw 3000 at level 5 would
     * give 180 and is capped to 120.
     */
    default int getFlameWrapAttackBonus() {
        if (!isFlameWrapActive()) return 0;
        int level = getMobSkills().getOrDefault("fire_wyrm", 0);
        return Math.min(120, (int)(getRawAttack() * level * 1.2f / 100.0f));
    }
    /**
     * Same shape as the attack bonus, with factor 0.8 and cap 80: raw 400 at level 5 gives
     * 400*5*0.8/100 = 16.
     */
    default int getFlameWrapDefenseBonus() {
        if (!isFlameWrapActive()) return 0;
        int level = getMobSkills().getOrDefault("fire_wyrm", 0);
        return Math.min(80, (int)(getRawDefense() * level * 0.8f / 100.0f));
    }

    default void triggerAttackAnimation(String skillId, int modeIndex) {}

    /**
     * HP adds only the capacity bonus and then the hero-boost floor; unlike the combat stats it
     * skips fear and the glitch multiplier.
     */
    default int getStatHP() {
        int base = applyHPBoost(getRawHP() + getHpCapacityBonus());
        return base;
    }

    /**
     * MP applies the hero floor first and the glitch multiplier after, so a glitch modifier also
     * scales a boosted value; fear is not applied to MP.
     */
    default int getStatMP() {
        int base = applyMPBoost(getRawMP() + getMpCapacityBonus());
        if (StatGlitchManager.isGlitched(asEntity())) {
            base = Math.round(base * StatGlitchManager.getModifier(asEntity()));
        }
        return base;
    }

    default int getStatSPYellow() {
        int base = applySPYellowBoost(getRawSPYellow() + getSpCapacityBonus());
        if (StatGlitchManager.isGlitched(asEntity())) {
            base = Math.round(base * StatGlitchManager.getModifier(asEntity()));
        }
        return base;
    }

    /**
     * Red SP gets the capacity bonus and the hero floor only, with no glitch scaling, unlike
     * yellow SP.
     */
    default int getStatSPRed() {
        return applySPRedBoost(getRawSPRed() + getSpRedCapacityBonus());
    }

    /**
     * Order matters here. Raw attack plus the capacity, magic-warfare and flame-wrap bonuses are
     * summed, and fear adjusts that sum. The hero floor then raises it to at least the boost
     * value, and a glitch finally scales it with rounding. If the floor ran after the glitch, an
     * active boost would mask the glitch.
     */
    default int getStatAttack() {
        int base = applyAttackBoost(FearStatCalculator.applyFearToStat(asEntity(),
                getRawAttack() + getAttackCapacityBonus() + getMagicWarfareStatBonus() + getFlameWrapAttackBonus()));
        if (StatGlitchManager.isGlitched(asEntity())) {
            base = Math.round(base * StatGlitchManager.getModifier(asEntity()));
        }
        return base;
    }

    default int getStatDefense() {
        // Defense stacks the most sources: capacity, ore body, shell armor, dragon scales, magic
        // warfare and flame wrap. The total then goes through the same fear, floor and glitch
        // steps as attack.
        int base = applyDefenseBoost(FearStatCalculator.applyFearToStat(asEntity(),
                getRawDefense() + getDefenseCapacityBonus() + getOreBodyDefenseBonus() + getShellArmorBonus() + getDragonScalesBonus() + getMagicWarfareStatBonus() + getFlameWrapDefenseBonus()));
        if (StatGlitchManager.isGlitched(asEntity())) {
            base = Math.round(base * StatGlitchManager.getModifier(asEntity()));
        }
        return base;
    }

    default int getStatMagic() {
        int base = applyMagicBoost(FearStatCalculator.applyFearToStat(asEntity(),
                getRawMagic() + getMagicCapacityBonus() + getMagicWarfareStatBonus()));
        if (StatGlitchManager.isGlitched(asEntity())) {
            base = Math.round(base * StatGlitchManager.getModifier(asEntity()));
        }
        return base;
    }

    /**
     * Resistance also receives getDragonScalesBonus, so a scale skill raises both defense and
     * resistance by the same amount.
     */
    default int getStatResistance() {
        int base = applyResistanceBoost(FearStatCalculator.applyFearToStat(asEntity(),
                getRawResistance() + getResistanceCapacityBonus() + getDragonScalesBonus() + getMagicWarfareStatBonus()));
        if (StatGlitchManager.isGlitched(asEntity())) {
            base = Math.round(base * StatGlitchManager.getModifier(asEntity()));
        }
        return base;
    }

    default int getStatSpeed() {
        int base = applySpeedBoost(FearStatCalculator.applyFearToStat(asEntity(),
                getRawSpeed() + getSpeedCapacityBonus() + getMagicWarfareStatBonus()));
        if (StatGlitchManager.isGlitched(asEntity())) {
            base = Math.round(base * StatGlitchManager.getModifier(asEntity()));
        }
        return base;
    }

    /**
     * These getMaxStat* sums repeat the additive part of each getStat* method but leave out fear,
     * the hero floor and glitch scaling, so temporary states do not change them.
     */
    default int getMaxStatHP() { return getRawHP() + getHpCapacityBonus(); }
    default int getMaxStatMP() { return getRawMP() + getMpCapacityBonus(); }
    default int getMaxStatSPYellow() { return getRawSPYellow() + getSpCapacityBonus(); }
    default int getMaxStatSPRed() { return getRawSPRed() + getSpRedCapacityBonus(); }
    default int getMaxStatAttack() { return getRawAttack() + getAttackCapacityBonus() + getMagicWarfareStatBonus() + getFlameWrapAttackBonus(); }
    default int getMaxStatDefense() { return getRawDefense() + getDefenseCapacityBonus() + getOreBodyDefenseBonus() + getShellArmorBonus() + getDragonScalesBonus() + getMagicWarfareStatBonus() + getFlameWrapDefenseBonus(); }
    default int getMaxStatMagic() { return getRawMagic() + getMagicCapacityBonus() + getMagicWarfareStatBonus(); }
    default int getMaxStatResistance() { return getRawResistance() + getResistanceCapacityBonus() + getDragonScalesBonus() + getMagicWarfareStatBonus(); }
    default int getMaxStatSpeed() { return getRawSpeed() + getSpeedCapacityBonus() + getMagicWarfareStatBonus(); }

    /**
     * Maps skill id to level. Most defaults below call get on this map without a null check, so an
     * implementation must return a non-null map.
     */
    Map<String, Integer> getMobSkills();
    /**
     * Defaults to null, so callers must null-check before using cooldowns from an implementation
     * that does not override this.
     */
    default Map<String, Integer> getSkillCooldowns() { return null; }
    void setMobSkill(String skillId, int level);
    void removeMobSkill(String skillId);

    int getCurrentMP();
    int getCurrentSPYellow();
    int getCurrentSPRed();
    void setMobMP(int mp);
    void setMobSPYellow(int sp);
    boolean consumeMobMP(int amount);
    boolean consumeMobSP(int amount);

    int getMobExperience();
    int getMobRequiredExp();
    void addMobExperience(int amount);

    float getMpRegenAccumulator();
    void addMpRegenAccumulator(float amount);
    void drainMpRegenAccumulator(int amount);

    int getTicksSinceLastAction();
    void incrementTicksSinceLastAction();
    void resetTicksSinceLastAction();

    Set<String> getMobTitles();
    int getMobSkillPoints();
    void setMobSkillPoints(int points);

    /**
     * Looks up the config by evolution id and writes each listed skill level through setMobSkill,
     * overwriting any existing level for the same id. Skills that are not in the config are left
     * as they are. When no config exists it returns null and changes nothing.
     */
    default MobSkillConfig loadMobSkillsFromConfig() {
        String evolutionId = getMobEvolutionId();
        MobSkillConfig config = MobSkillLoader.getConfig(evolutionId);
        if (config == null) return null;
        for (SkillConfig skill : config.getSkills()) {
            setMobSkill(skill.getSkillId(), skill.getLevel());
        }
        return config;
    }

    // ==================== 皇帝技能 ====================
    default boolean hasEmperorSkill() {
        // A null map or a missing key both yield false, and a stored level of 0 also counts as not
        // having the skill.
        Map<String, Integer> skills = getMobSkills();
        return skills != null && skills.containsKey("emperor") && skills.get("emperor") > 0;
    }
    default int getEmperorSkillLevel() {
        Map<String, Integer> skills = getMobSkills();
        if (skills == null) return 0;
        return skills.getOrDefault("emperor", 0);
    }

    /**
     * The trust, forced-contract and rebel defaults keep no state; an implementation must override
     * the getter and setter together for a value to persist.
     */
    default int getTrustedValue() { return 0; }
    default void setTrustedValue(int value) {}
    default void addTrustedValue(int amount) {}

    default boolean isForcedContract() { return false; }
    default void setForcedContract(boolean forced) {}

    // 反抗能力
    default boolean canRebel() { return false; }
    default void setCanRebel(boolean canRebel) {}
    /**
     * The chunk magic level, the boost table and every fear and glitch lookup reach the world
     * through this entity.
     */
    LivingEntity asEntity();

    // 光/暗属性状态接口
    default boolean isLightAttribute() { return false; }
    default void setLightAttribute(boolean active) {}
    default boolean isDarkAttribute() { return false; }
    default void setDarkAttribute(boolean active) {}

    // ★★★ 动态容量加成：读取已装备技能修正值 ★★★
    default int getCapacityBonus(String[] skillIds, Class<?>[] correctionClasses, String methodSuffix) {
        Map<String, Integer> skills = getMobSkills();
        for (int i = 0; i < skillIds.length; i++) {
            Integer level = skills.get(skillIds[i]);
            if (level != null && level > 0) {
                try {
                    Method m = correctionClasses[i].getMethod("get" + methodSuffix, int.class);
                    // The cast unboxes the value returned by invoke; a method returning a
                    // non-Integer throws here and lands in the catch, giving 0.
                    return (int) m.invoke(null, level);
                } catch (Exception ignored) { return 0; }
            }
        }
        return 0;
    }

    /**
     * Attack priority is fortitude, then herculean_strength, then strength.
     */
    default int getAttackCapacityBonus() {
        return getCapacityBonus(new String[]{"fortitude", "herculean_strength", "strength"},
                new Class[]{FortitudeSkillClass(), HerculeanStrengthSkillClass(), StrengthSkillClass()},
                "AttackPlusCorrection");
    }
    /**
     * Defense priority is stronghold, then sturdy, then solidity; this capacity bonus adds on top
     * of the ore body, shell and scale bonuses in getStatDefense.
     */
    default int getDefenseCapacityBonus() {
        return getCapacityBonus(new String[]{"stronghold", "sturdy", "solidity"},
                new Class[]{StrongholdSkillClass(), SturdySkillClass(), SoliditySkillClass()},
                "DefensePlusCorrection");
    }

    /**
     * Tiers are checked from 3 down to 1 and the first positive one wins. That tier number and
     * that skill's level go to OreBodySkill.getDefenseBonus, whose result is truncated to int.
     */
    default int getOreBodyDefenseBonus() {
        Map<String, Integer> skills = getMobSkills();
        Integer t3 = skills.get("ultra_steel_body");
        if (t3 != null && t3 > 0) return (int) OreBodySkill.getDefenseBonus(3, t3);
        Integer t2 = skills.get("steel_body");
        if (t2 != null && t2 > 0) return (int) OreBodySkill.getDefenseBonus(2, t2);
        Integer t1 = skills.get("ore_body");
        if (t1 != null && t1 > 0) return (int) OreBodySkill.getDefenseBonus(1, t1);
        return 0;
    }

    /**
     * Same highest-tier-first rule as the ore body chain: heavy_armor, then hard_armor, then
     * shell, each calling its own class's correction with its own level.
     */
    default int getShellArmorBonus() {
        Map<String, Integer> skills = getMobSkills();

        // 优先检查高阶甲壳技能
        Integer heavy = skills.get("heavy_armor");
        if (heavy != null && heavy > 0) {
            return HeavyArmorSkill.getDefensePlusCorrection(heavy);
        }

        Integer hard = skills.get("hard_armor");
        if (hard != null && hard > 0) {
            return HardArmorSkill.getDefensePlusCorrection(hard);
        }

        Integer shell = skills.get("shell");
        if (shell != null && shell > 0) {
            return ShellSkill.getDefensePlusCorrection(shell);
        }

        return 0;
    }

    /**
     * celestial_power heads the magic, resistance and MP lists, so that one skill feeds three
     * capacity bonuses through differently named correction methods.
     */
    default int getMagicCapacityBonus() {
        return getCapacityBonus(new String[]{"celestial_power", "deva", "monk", "technique_user"},
                new Class[]{CelestialPowerSkillClass(), DevaSkillClass(), MonkSkillClass(), TechniqueUserSkillClass()},
                "MagicPlusCorrection");
    }
    default int getResistanceCapacityBonus() {
        return getCapacityBonus(new String[]{"celestial_power", "sanctum", "talisman", "protection"},
                new Class[]{CelestialPowerSkillClass(), SanctumSkillClass(), TalismanSkillClass(), ProtectionSkillClass()},
                "ResistancePlusCorrection");
    }
    default int getMpCapacityBonus() {
        return getCapacityBonus(new String[]{"celestial_power", "ultimate_magic", "magic_hoard", "magic_mass"},
                new Class[]{CelestialPowerSkillClass(), UltimateMagicSkillClass(), MagicHoardSkillClass(), MagicMassSkillClass()},
                "MpPlusCorrection");
    }
    /**
     * HP priority is ultimate_life, then longevity, then life; the SP and red SP lists below
     * follow the same first-match rule.
     */
    default int getHpCapacityBonus() {
        return getCapacityBonus(new String[]{"ultimate_life", "longevity", "life"},
                new Class[]{UltimateLifeSkillClass(), LongevitySkillClass(), LifeSkillClass()},
                "HpPlusCorrection");
    }
    default int getSpCapacityBonus() {
        return getCapacityBonus(new String[]{"ultimate_movement", "instant_body", "instantaneous"},
                new Class[]{UltimateMovementSkillClass(), InstantBodySkillClass(), InstantaneousSkillClass()},
                "SpPlusCorrection");
    }
    default int getSpRedCapacityBonus() {
        return getCapacityBonus(new String[]{"fortune", "endurance", "persistent"},
                new Class[]{FortuneSkillClass(), EnduranceSkillClass(), PersistentSkillClass()},
                "SpRedPlusCorrection");
    }
    /**
     * Unlike the capacity lookups, all three speed sources add together: running 4 and
     * acceleration 2 give 4 + 20 = 24, before any skanda term.
     */
    default int getSpeedCapacityBonus() {
        Map<String, Integer> skills = getMobSkills();
        int bonus = 0;

        // 1. 跑步 (按等级累加)
        Integer runningLv = skills.get("running");
        if (runningLv != null && runningLv > 0) {
            bonus += runningLv;
        }

        // 2. 随等级加分：加速 (每级 +10)
        Integer accelLv = skills.get("acceleration");
        if (accelLv != null && accelLv > 0) {
            bonus += accelLv * 10;
        }

        // 3. 战神 (每级 SPEED_PER_LEVEL)
        Integer skandaLv = skills.get("skanda");
        if (skandaLv != null && skandaLv > 0) {
            try {
                // 反射读取 SkandaSkill 里的常量
                int speedPerLv = (int) SkandaSkillClass().getField("SPEED_PER_LEVEL").get(null);
                bonus += skandaLv * speedPerLv;
            } catch (Exception ignored) {}
        }

        return bonus;
    }
    /**
     * Interface fields are implicitly public static final, so this key is shared by every
     * implementer; getChunkMagicLevel compares it with ==.
     */
    ResourceKey<Level> LABYRINTH_KEY = ResourceKey.m_135785_(
            Registries.f_256858_,              // 维度注册表
            new ResourceLocation("aldeto", "the_great_elroe_labyrinth")
    );
    // ========== 当前位置法力水平获取 ==========
    // 获取当前区块的法力水平（主世界、下界、迷宫 500，其余 100）
    default int getChunkMagicLevel() {
        // 尝试从实体获取维度，需要实体实例
        net.minecraft.world.entity.LivingEntity entity = this.asEntity();
        // With no entity the method falls back to the lower level of 100.
        if (entity == null) return 100;
        net.minecraft.world.level.Level level = entity.m_9236_();
        // The level's key is compared with == against two Level constants and LABYRINTH_KEY, and
        // any match gives 500.
        if (level.m_46472_() == net.minecraft.world.level.Level.f_46429_ ||level.m_46472_() == net.minecraft.world.level.Level.f_46430_||level.m_46472_() == LABYRINTH_KEY) {
            return 500;
        }
        return 100;
    }

    // 每秒 MP 恢复量 = 法力水平 / 20
    default int getMPRegenPerSecond() {
        // A level of 500 gives 25 per second and 100 gives 5; the max keeps the rate at least 1
        // should the level ever fall below 20.
        return Math.max(1, getChunkMagicLevel() / 20);
    }

    // ★★★ 默认方法：检测并应用所有技能修正值成长 ★★★
    default void applyAllGrowthCorrections() {
        applySpeedGrowthCorrection();
        applyMagicCapacityGrowthCorrection();
        applyLifeGrowthCorrection();
        applySpGrowthCorrection();
        applySpRedGrowthCorrection();
        applyAttackGrowthCorrection();
        applyDefenseGrowthCorrection();
        applyMagicGrowthCorrection();
        applyResistanceGrowthCorrection();
    }

    // 以下默认实现仅计算修正值，未应用到基础值

    default void applySpeedGrowthCorrection() {
        // Unlike the chained methods below, the skanda and acceleration terms both add into bonus.
        // Acceleration contributes its flat SPEED_BONUS_ON_LEVEL_UP whatever its level, while
        // skanda multiplies SPEED_PER_PLAYER_LEVEL by its level.
        Map<String, Integer> skills = getMobSkills();
        int bonus = 0;

        Integer skandaLv = skills.get("skanda");
        if (skandaLv != null && skandaLv > 0) {
            try {
                bonus += skandaLv * (int) SkandaSkillClass().getField("SPEED_PER_PLAYER_LEVEL").get(null);
            } catch (Exception ignored) {}
        }

        Integer accelLv = skills.get("acceleration");
        if (accelLv != null && accelLv > 0) {
            try {
                bonus += (int) AccelerationSkillClass().getField("SPEED_BONUS_ON_LEVEL_UP").get(null);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Chooses celestial_power, else ultimate_magic, else magic_hoard, and passes only that skill's
     * level to its static getGrowthCorrection. magic_mass, which getMpCapacityBonus consults, is
     * not part of this chain.
     */
    default void applyMagicCapacityGrowthCorrection() {
        Map<String, Integer> skills = getMobSkills();
        int bonus = 0;
        Integer celestialLv = skills.get("celestial_power");
        if (celestialLv != null && celestialLv > 0) {
            try { bonus = (int) CelestialPowerSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, celestialLv); } catch (Exception ignored) {}
        } else {
            Integer ultLv = skills.get("ultimate_magic");
            if (ultLv != null && ultLv > 0) {
                try { bonus = (int) UltimateMagicSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, ultLv); } catch (Exception ignored) {}
            } else {
                Integer hoardLv = skills.get("magic_hoard");
                if (hoardLv != null && hoardLv > 0) {
                    try { bonus = (int) MagicHoardSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, hoardLv); } catch (Exception ignored) {}
                }
            }
        }
    }

    /**
     * Chooses ultimate_life, else longevity; life is not part of this chain.
     */
    default void applyLifeGrowthCorrection() {
        Map<String, Integer> skills = getMobSkills();
        int bonus = 0;
        Integer ultLv = skills.get("ultimate_life");
        if (ultLv != null && ultLv > 0) {
            try { bonus = (int) UltimateLifeSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, ultLv); } catch (Exception ignored) {}
        } else {
            Integer longLv = skills.get("longevity");
            if (longLv != null && longLv > 0) {
                try { bonus = (int) LongevitySkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, longLv); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Chooses ultimate_movement, else instant_body, and calls only that class's
     * getGrowthCorrection.
     */
    default void applySpGrowthCorrection() {
        Map<String, Integer> skills = getMobSkills();
        Integer ultLv = skills.get("ultimate_movement");
        if (ultLv != null && ultLv > 0) {
            try { int bonus = (int) UltimateMovementSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, ultLv); } catch (Exception ignored) {}
        } else {
            Integer bodyLv = skills.get("instant_body");
            if (bodyLv != null && bodyLv > 0) {
                try { int bonus = (int) InstantBodySkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, bodyLv); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Chooses fortune, else endurance.
     */
    default void applySpRedGrowthCorrection() {
        Map<String, Integer> skills = getMobSkills();
        Integer fortLv = skills.get("fortune");
        if (fortLv != null && fortLv > 0) {
            try { int bonus = (int) FortuneSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, fortLv); } catch (Exception ignored) {}
        } else {
            Integer endLv = skills.get("endurance");
            if (endLv != null && endLv > 0) {
                try { int bonus = (int) EnduranceSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, endLv); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Chooses fortitude, else herculean_strength.
     */
    default void applyAttackGrowthCorrection() {
        Map<String, Integer> skills = getMobSkills();
        int bonus = 0;
        Integer fortLv = skills.get("fortitude");
        if (fortLv != null && fortLv > 0) {
            try { bonus = (int) FortitudeSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, fortLv); } catch (Exception ignored) {}
        } else {
            Integer hercLv = skills.get("herculean_strength");
            if (hercLv != null && hercLv > 0) {
                try { bonus = (int) HerculeanStrengthSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, hercLv); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Chooses stronghold, else sturdy.
     */
    default void applyDefenseGrowthCorrection() {
        Map<String, Integer> skills = getMobSkills();
        int bonus = 0;
        Integer shLv = skills.get("stronghold");
        if (shLv != null && shLv > 0) {
            try { bonus = (int) StrongholdSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, shLv); } catch (Exception ignored) {}
        } else {
            Integer sturdyLv = skills.get("sturdy");
            if (sturdyLv != null && sturdyLv > 0) {
                try { bonus = (int) SturdySkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, sturdyLv); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Chooses celestial_power, else deva, else monk.
     */
    default void applyMagicGrowthCorrection() {
        Map<String, Integer> skills = getMobSkills();
        int bonus = 0;
        Integer celestialLv = skills.get("celestial_power");
        if (celestialLv != null && celestialLv > 0) {
            try { bonus = (int) CelestialPowerSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, celestialLv); } catch (Exception ignored) {}
        } else {
            Integer devaLv = skills.get("deva");
            if (devaLv != null && devaLv > 0) {
                try { bonus = (int) DevaSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, devaLv); } catch (Exception ignored) {}
            } else {
                Integer monkLv = skills.get("monk");
                if (monkLv != null && monkLv > 0) {
                    try { bonus = (int) MonkSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, monkLv); } catch (Exception ignored) {}
                }
            }
        }
    }

    /**
     * Chooses celestial_power, else sanctum, else talisman.
     */
    default void applyResistanceGrowthCorrection() {
        Map<String, Integer> skills = getMobSkills();
        int bonus = 0;
        Integer celestialLv = skills.get("celestial_power");
        if (celestialLv != null && celestialLv > 0) {
            try { bonus = (int) CelestialPowerSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, celestialLv); } catch (Exception ignored) {}
        } else {
            Integer sanctLv = skills.get("sanctum");
            if (sanctLv != null && sanctLv > 0) {
                try { bonus = (int) SanctumSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, sanctLv); } catch (Exception ignored) {}
            } else {
                Integer talLv = skills.get("talisman");
                if (talLv != null && talLv > 0) {
                    try { bonus = (int) TalismanSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, talLv); } catch (Exception ignored) {}
                }
            }
        }
    }

    // 检查是否拥有 耐热化
    default boolean isFireImmuneMob() {
        // A null map or an absent key yields false, as in hasEmperorSkill.
        Map<String, Integer> skills = this.getMobSkills();
        return skills != null && skills.containsKey("heat_nullification") && skills.get("heat_nullification") > 0;
    }

    /**
     * divine_scales (tier 3) is checked first, then imperial_scales, then dragon_scales; only the
     * first positive tier is used, and its value feeds both defense and resistance.
     */
    default int getDragonScalesBonus() {
        Map<String, Integer> skills = getMobSkills();
        Integer t3 = skills.get("divine_scales"); // Lv.3 神圣龙鳞
        if (t3 != null && t3 > 0) return (int) DragonScalesSkill.getBonus(3, t3);

        Integer t2 = skills.get("imperial_scales"); // Lv.2 帝王龙鳞
        if (t2 != null && t2 > 0) return (int) DragonScalesSkill.getBonus(2, t2);

        Integer t1 = skills.get("dragon_scales"); // Lv.1 龙鳞
        if (t1 != null && t1 > 0) return (int) DragonScalesSkill.getBonus(1, t1);

        return 0;
    }
    // ==================== 英雄暴力强化状态（基于散列表） ====================
    // 以实体 UUID 为键存储于 WeakHashMap
    java.util.Map<java.util.UUID, int[]> HERO_BOOST_DATA = new java.util.WeakHashMap<>();

    /**
     * With no entity, a fresh array is returned and not stored, so setters called in that case
     * have no lasting effect.
     */
    default int[] getOrCreateBoostData() {
        net.minecraft.world.entity.LivingEntity entity = this.asEntity();
        if (entity == null) return new int[12]; // 安全兜底，避免空指针
        // computeIfAbsent creates a zeroed 12-slot array on first use, so an entity that was never
        // boosted reads as inactive with every boost at 0.
        return HERO_BOOST_DATA.computeIfAbsent(entity.m_20148_(), k -> new int[12]);
    }

    // 标志位：索引 0（1=激活，0=未激活）
    default boolean isHeroCombatBoostActive() {
        return getOrCreateBoostData()[0] == 1;
    }
    default void setHeroCombatBoostActive(boolean active) {
        // The flag is stored as 1 or 0 because the whole record is a plain int array.
        getOrCreateBoostData()[0] = active ? 1 : 0;
    }

    // 剩余时间：索引 1
    default int getHeroCombatBoostTicks() {
        return getOrCreateBoostData()[1];
    }
    default void setHeroCombatBoostTicks(int ticks) {
        getOrCreateBoostData()[1] = ticks;
    }

    // 9项加成值：索引 2~10
    default int getHeroBoostHP() { return getOrCreateBoostData()[2]; }
    default int getHeroBoostMP() { return getOrCreateBoostData()[3]; }
    default int getHeroBoostSPYellow() { return getOrCreateBoostData()[4]; }
    default int getHeroBoostSPRed() { return getOrCreateBoostData()[5]; }
    default int getHeroBoostAttack() { return getOrCreateBoostData()[6]; }
    default int getHeroBoostDefense() { return getOrCreateBoostData()[7]; }
    default int getHeroBoostMagic() { return getOrCreateBoostData()[8]; }
    default int getHeroBoostResistance() { return getOrCreateBoostData()[9]; }
    default int getHeroBoostSpeed() { return getOrCreateBoostData()[10]; }

    default void setHeroBoostHP(int v) { getOrCreateBoostData()[2] = v; }
    default void setHeroBoostMP(int v) { getOrCreateBoostData()[3] = v; }
    default void setHeroBoostSPYellow(int v) { getOrCreateBoostData()[4] = v; }
    default void setHeroBoostSPRed(int v) { getOrCreateBoostData()[5] = v; }
    default void setHeroBoostAttack(int v) { getOrCreateBoostData()[6] = v; }
    default void setHeroBoostDefense(int v) { getOrCreateBoostData()[7] = v; }
    default void setHeroBoostMagic(int v) { getOrCreateBoostData()[8] = v; }
    default void setHeroBoostResistance(int v) { getOrCreateBoostData()[9] = v; }
    default void setHeroBoostSpeed(int v) { getOrCreateBoostData()[10] = v; }

    // 标记是否需要首次激活时补齐 HP/MP（索引 11）
    default boolean getNeedsHeroBoostHeal() { return getOrCreateBoostData()[11] == 1; }
    /**
     * Set only by applyHeroCombatBoost when a boost starts, and cleared by removeHeroCombatBoost.
     */
    default void setNeedsHeroBoostHeal(boolean v) { getOrCreateBoostData()[11] = v ? 1 : 0; }

    // 常量定义：英雄强化持续时间（60秒）
    int HERO_COMBAT_BOOST_DURATION = 1200;

    // 计算实际加成并激活
    default void applyHeroCombatBoost(int dlHP, int dlMP, int dlSPYellow, int dlSPRed,
                                      int dlAttack, int dlDefense, int dlMagic, int dlResistance, int dlSpeed) {
        LivingEntity entity = this.asEntity();
        if (entity == null || entity.m_9236_().f_46443_) return; // 仅服务端处理

        // TRUE_UNIQUE 为 true = 100% 效果；为 false = 50% 效果
        boolean isTrueUnique = entity.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE);
        int mult = 1;
        int div = isTrueUnique ? 1 : 2;

        // 应用加成（取最大值，防止覆盖已有更高的加成）
        setHeroBoostHP(Math.max(getHeroBoostHP(), dlHP * mult / div));
        // Like the HP line above, each slot keeps the larger of its current and new value, so a
        // weaker application during an active boost never lowers an earlier, stronger one.
        setHeroBoostMP(Math.max(getHeroBoostMP(), dlMP * mult / div));
        setHeroBoostSPYellow(Math.max(getHeroBoostSPYellow(), dlSPYellow * mult / div));
        setHeroBoostSPRed(Math.max(getHeroBoostSPRed(), dlSPRed * mult / div));
        setHeroBoostAttack(Math.max(getHeroBoostAttack(), dlAttack * mult / div));
        setHeroBoostDefense(Math.max(getHeroBoostDefense(), dlDefense * mult / div));
        setHeroBoostMagic(Math.max(getHeroBoostMagic(), dlMagic * mult / div));
        setHeroBoostResistance(Math.max(getHeroBoostResistance(), dlResistance * mult / div));
        setHeroBoostSpeed(Math.max(getHeroBoostSpeed(), dlSpeed * mult / div));

        // wasActive is read before the flag is set, so the heal request is raised only when a
        // boost starts and not when an active one is refreshed.
        boolean wasActive = isHeroCombatBoostActive();
        setHeroCombatBoostActive(true);
        // Every call resets the countdown to HERO_COMBAT_BOOST_DURATION, so a refresh extends the
        // boost rather than stacking time.
        setHeroCombatBoostTicks(HERO_COMBAT_BOOST_DURATION);
        if (!wasActive) {
            setNeedsHeroBoostHeal(true);
        }
    }

    // 每 tick 调用：降低剩余时间
    default void tickHeroCombatBoost() {
        // The countdown runs only while active. The call that brings ticks to 0, the 1200th after
        // a fresh application with no refresh, clears every boost slot.
        if (!isHeroCombatBoostActive()) return;

        int ticks = getHeroCombatBoostTicks() - 1;
        setHeroCombatBoostTicks(ticks);

        if (ticks <= 0) {
            removeHeroCombatBoost();
        }
    }

    // 实际移除加成（归零）
    default void removeHeroCombatBoost() {
        // Zeroes all twelve slots, leaving the array in the same state as a newly created one; the
        // map entry itself stays in place.
        setHeroCombatBoostActive(false);
        setHeroCombatBoostTicks(0);
        setNeedsHeroBoostHeal(false);
        setHeroBoostHP(0);
        setHeroBoostMP(0);
        setHeroBoostSPYellow(0);
        setHeroBoostSPRed(0);
        setHeroBoostAttack(0);
        setHeroBoostDefense(0);
        setHeroBoostMagic(0);
        setHeroBoostResistance(0);
        setHeroBoostSpeed(0);
    }

    // ★★★ Floor机制 - 返回原值与加成中的较大值 ★★★
    default int applyHeroBoostFloor(int base, int heroBoost) {
        // Acts as a floor, not an addition: base 80 with boost 120 gives 120, base 150 with boost
        // 120 stays 150, and a boost of 0 while inactive leaves any non-negative base unchanged.
        return Math.max(base, heroBoost);
    }

    // ==================== 轻量化 getStat 覆写 Hook ====================
    // HP
    default int applyHPBoost(int base) {
        // Each apply*Boost hook pairs one stat with its slot in the boost array and is called from
        // the matching getStat* method, after fear and before glitch scaling.
        return applyHeroBoostFloor(base, this.getHeroBoostHP());
    }
    // Attack
    default int applyAttackBoost(int base) {
        return applyHeroBoostFloor(base, this.getHeroBoostAttack());
    }
    // Defense
    default int applyDefenseBoost(int base) {
        return applyHeroBoostFloor(base, this.getHeroBoostDefense());
    }
    // Magic
    default int applyMagicBoost(int base) {
        return applyHeroBoostFloor(base, this.getHeroBoostMagic());
    }
    // Resistance
    default int applyResistanceBoost(int base) {
        return applyHeroBoostFloor(base, this.getHeroBoostResistance());
    }
    // Speed
    default int applySpeedBoost(int base) {
        return applyHeroBoostFloor(base, this.getHeroBoostSpeed());
    }
    // MP
    default int applyMPBoost(int base) {
        return applyHeroBoostFloor(base, this.getHeroBoostMP());
    }
    // SP-Yellow
    default int applySPYellowBoost(int base) {
        return applyHeroBoostFloor(base, this.getHeroBoostSPYellow());
    }
    // SP-Red
    default int applySPRedBoost(int base) {
        return applyHeroBoostFloor(base, this.getHeroBoostSPRed());
    }

    // ========== 反射用技能类入口 ==========
    private static Class<?> StrengthSkillClass() { return StrengthSkill.class; }
    private static Class<?> HerculeanStrengthSkillClass() { return HerculeanStrengthSkill.class; }
    private static Class<?> FortitudeSkillClass() { return FortitudeSkill.class; }
    private static Class<?> SoliditySkillClass() { return SoliditySkill.class; }
    private static Class<?> SturdySkillClass() { return SturdySkill.class; }
    private static Class<?> StrongholdSkillClass() { return StrongholdSkill.class; }
    private static Class<?> TechniqueUserSkillClass() { return TechniqueUserSkill.class; }
    private static Class<?> MonkSkillClass() { return MonkSkill.class; }
    private static Class<?> DevaSkillClass() { return DevaSkill.class; }
    private static Class<?> ProtectionSkillClass() { return ProtectionSkill.class; }
    private static Class<?> TalismanSkillClass() { return TalismanSkill.class; }
    private static Class<?> SanctumSkillClass() { return SanctumSkill.class; }
    private static Class<?> MagicMassSkillClass() { return MagicMassSkill.class; }
    private static Class<?> MagicHoardSkillClass() { return MagicHoardSkill.class; }
    private static Class<?> UltimateMagicSkillClass() { return UltimateMagicSkill.class; }
    private static Class<?> LifeSkillClass() { return LifeSkill.class; }
    private static Class<?> LongevitySkillClass() { return LongevitySkill.class; }
    private static Class<?> UltimateLifeSkillClass() { return UltimateLifeSkill.class; }
    private static Class<?> InstantBodySkillClass() { return InstantBodySkill.class; }
    private static Class<?> UltimateMovementSkillClass() { return UltimateMovementSkill.class; }
    private static Class<?> EnduranceSkillClass() { return EnduranceSkill.class; }
    private static Class<?> FortuneSkillClass() { return FortuneSkill.class; }
    private static Class<?> SkandaSkillClass() { return com.aldeto.mod.core.skill.impl.stat.SkandaSkill.class; }
    private static Class<?> AccelerationSkillClass() { return com.aldeto.mod.core.skill.impl.stat.AccelerationSkill.class; }
    private static Class<?> RunningSkillClass() { return com.aldeto.mod.core.skill.impl.stat.RunningSkill.class; }
    private static Class<?> InstantaneousSkillClass() { return InstantaneousSkill.class; }
    private static Class<?> PersistentSkillClass() { return PersistentSkill.class; }
    private static Class<?> CelestialPowerSkillClass() { return com.aldeto.mod.core.skill.impl.stat.CelestialPowerSkill.class; }
}
