package com.aldeto.mod.core.evolution;

import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Player state for the spider evolution line. Some values live in fields on this object, while
 * others are read and written through the getPData and setPData helpers under string keys, so
 * renaming a key string makes previously stored values unreadable under the new key.
 */
public class PlayerSpiderData implements SpiderEvolver {

    /**
     * Every player starts in the HUMAN evolution.
     */
    private Evolution currentEvolution = HumanEvolution.HUMAN;

    private int level = 1;
    private int experience = 0;
    private int skillPointsHeldTicks = 0;
    private int survivalTicks = 0;
    private int skillPoints = 0;
    private final Player player;
    private int currentSPYellow;
    private int currentSPRed;
    private boolean magicPowerActive = false;
    private int excessSPYellow = 0;
    private int excessSPRed = 0;
    private boolean hereticAttackActive = false;
    private boolean fireAttackActive = false;
    private boolean waterAttackActive = false;
    private boolean iceAttackActive = false;
    private boolean windAttackActive = false;
    private boolean earthAttackActive = false;
    private boolean lightningAttackActive = false;
    private boolean lightAttackActive = false;
    private boolean darkAttackActive = false;
    private boolean heavyAttackActive = false;
    private boolean poisonAttackActive = false;
    private boolean paralysisAttackActive = false;
    private boolean rotAttackActive = false;
    private boolean acidAttackActive = false;
    private boolean flameAttackActive = false;
    private boolean boltAttackActive = false;
    private boolean floodAttackActive = false;
    private boolean freezeAttackActive = false;
    private boolean galeAttackActive = false;
    private boolean deadlyPoisonAttackActive = false;
    private boolean strongAcidAttackActive = false;
    private boolean enhancedParalysisAttackActive = false;
    private boolean heavySuperAttackActive = false;
    private boolean terrainAttackActive = false;
    private boolean holyLightAttackActive = false;
    private boolean blackAttackActive = false;
    private boolean earthWyrmTerraWrapActive = false;
    /**
     * The dragon modes start switched on, each with saved index 1.
     */
    private boolean earthDragonModeActive = true;
    private int savedEarthDragonModeIndex = 1;
    private boolean fireDragonModeActive = true;
    private int savedFireDragonModeIndex = 1;
    private boolean lightDragonModeActive = true;
    private int savedLightDragonModeIndex = 1;
    private boolean humanificationActive = false;
    /**
     * These per-target counters are keyed by entity UUID and kept in memory on this object, not
     * through the getPData and setPData helpers. An entry stays until it is removed or
     * overwritten.
     */
    private final Map<UUID, Integer> freezeStacks = new HashMap<>();
    private final Map<UUID, Integer> poisonStacks = new HashMap<>();
    private final Map<UUID, Integer> burningTicks = new HashMap<>();
    private final Map<UUID, Integer> blindnessTicks = new HashMap<>();

    // --- 地龍モード ---

    public boolean isEarthDragonModeActive() { return earthDragonModeActive; }

    public void setEarthDragonModeActive(boolean active) { this.earthDragonModeActive = active; }

    public int getSavedEarthDragonModeIndex() { return savedEarthDragonModeIndex; }

    public void setSavedEarthDragonModeIndex(int index) { this.savedEarthDragonModeIndex = index; }

    // --- 火龍モード ---

    public boolean isFireDragonModeActive() { return fireDragonModeActive; }

    public void setFireDragonModeActive(boolean active) { this.fireDragonModeActive = active; }

    public int getSavedFireDragonModeIndex() { return savedFireDragonModeIndex; }

    public void setSavedFireDragonModeIndex(int index) { this.savedFireDragonModeIndex = index; }

    // --- 光龍モード ---

    public boolean isLightDragonModeActive() { return lightDragonModeActive; }

    public void setLightDragonModeActive(boolean active) { this.lightDragonModeActive = active; }

    public int getSavedLightDragonModeIndex() { return savedLightDragonModeIndex; }

    public void setSavedLightDragonModeIndex(int index) { this.savedLightDragonModeIndex = index; }

    // --- 擬人化 ---

    public boolean isHumanForm() { return humanificationActive; }

    public void setHumanForm(boolean active) {
        // Only a real change marks the player dirty and refreshes the parts. On a Player that is
        // not a ServerPlayer, only the flag flips.
        if (humanificationActive != active) {
            humanificationActive = active;
            if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                SpiderCapability.markDirty(sp);
                sp.m_6210_();
                Evolution evo = getCurrentEvolution();
                // Without an evolution there are no parts to rebuild, so the refresh is skipped.
                if (evo != null) {
                    PlayerMultipartHandler.refreshParts(sp, evo);
                }
            }
        }
    }

    // --- アースワームモード ---

    public int getEarthWyrmTerraWrapDefenseBonus(int base) {
        if (!earthWyrmTerraWrapActive) return base;
        SkillInstance skill = getSkillInstance("earth_wyrm");
        if (skill == null) return base;
        int l = skill.getLevel();
        // The bonus is 3% of base per skill level, truncated and capped at +300. With base 100 and
        // level 5: 100 * 5 * 3 / 100 = 15, giving 115. If the mode is off or the skill is absent,
        // base is returned unchanged.
        return base + Math.min(300, (int) (base * l * 3.0F / 100.0F));
    }

    public int getEarthWyrmTerraWrapResistBonus(int base) {
        if (!earthWyrmTerraWrapActive) return base;
        SkillInstance skill = getSkillInstance("earth_wyrm");
        if (skill == null) return base;
        int l = skill.getLevel();
        // The bonus is 2% of base per level, capped at +200. With base 100 and level 5 the result
        // is 110.
        return base + Math.min(200, (int) (base * l * 2.0F / 100.0F));
    }

    public int getEarthWyrmSpeedBonus(int base) {
        SkillInstance skill = getSkillInstance("earth_wyrm");
        if (skill == null || !skill.isEnabled()) return base;
        // The bonus is a tenth of base by integer division, capped at +100 from base 1000 upward.
        // A base below 10 gains nothing.
        return base + Math.min(100, base / 10);
    }

    // --- マジックモード ---

    public boolean isMagicWarfareActive() {
        return getPDataBool("KumoMagicWarfare", false);
    }

    public void setMagicWarfareActive(boolean active) {
        setPDataBool("KumoMagicWarfare", active);
    }

    public boolean isMagicDivinityActive() {
        return getPDataBool("KumoMagicDivinity", false);
    }

    public void setMagicDivinityActive(boolean active) {
        setPDataBool("KumoMagicDivinity", active);
    }

    public boolean isUndyingBodyActive() {
        return getPDataBool("KumoUndyingBodyActive", false);
    }

    public void setUndyingBodyActive(boolean active) {
        setPDataBool("KumoUndyingBodyActive", active);
    }

    public int getUndyingBodyExpiryTick() {
        return getPDataInt("KumoUndyingBodyExpiry", 0);
    }

    public void setUndyingBodyExpiryTick(int tick) {
        setPDataInt("KumoUndyingBodyExpiry", tick);
    }

    public int getUndyingBodyLastUseDay() {
        return getPDataInt("KumoUndyingBodyLastDay", -1);
    }

    public void setUndyingBodyLastUseDay(int day) {
        setPDataInt("KumoUndyingBodyLastDay", day);
    }

    /**
     * Returns true if Undying Body has not been used on the current in-game day.
     * @param currentTick the current server game time
     */
    public boolean canUseUndyingBodySurvival(int currentTick) {
        // An in-game day is 24000 ticks, so tick 50000 falls on day 2. The stored default of -1
        // never equals a day from a non-negative tick, so a player who has never used the skill
        // can always use it.
        int currentDay = currentTick / 24000;
        return getUndyingBodyLastUseDay() != currentDay;
    }

    public boolean isMentalWarfareActive() {
        return getPDataBool("KumoMentalWarfare", false);
    }

    public void setMentalWarfareActive(boolean active) {
        setPDataBool("KumoMentalWarfare", active);
    }

    public boolean isBattleDivinityActive() {
        return getPDataBool("KumoBattleDivinity", false);
    }

    public void setBattleDivinityActive(boolean active) {
        setPDataBool("KumoBattleDivinity", active);
    }

    public boolean isKinControlActive() {
        return getPDataBool("KumoKinControl", false);
    }

    public void setKinControlActive(boolean active) {
        setPDataBool("KumoKinControl", active);
    }

    /**
     * Returns the stat bonus given by magic_warfare: 10 per skill level.
     * Returns 0 if the mode is off or the skill is missing.
     */
    public int getMagicWarfareStatBonus() {
        if (!isMagicWarfareActive()) return 0;
        SkillInstance skill = getSkillInstance("magic_warfare");
        if (skill == null) return 0;
        int l = skill.getLevel();
        return l * 10;
    }

    /**
     * Returns the stat bonus given by magic_divinity: 100 per skill level.
     * Returns 0 if the mode is off or the skill is missing.
     */
    public int getMagicDivinityStatBonus() {
        if (!isMagicDivinityActive()) return 0;
        SkillInstance skill = getSkillInstance("magic_divinity");
        if (skill == null) return 0;
        int l = skill.getLevel();
        return l * 100;
    }

    /**
     * Returns the growth multiplier given by magic_divinity: 0.05 per skill level.
     * Returns 0 if the mode is off or the skill is missing.
     */
    public float getMagicDivinityGrowthMultiplier() {
        if (!isMagicDivinityActive()) return 0.0F;
        SkillInstance skill = getSkillInstance("magic_divinity");
        if (skill == null) return 0.0F;
        return skill.getLevel() * 0.05F;
    }

    /**
     * Returns the stat bonus from mental_warfare (10 per level).
     */
    public int getMentalWarfareStatBonus() {
        if (!isMentalWarfareActive()) return 0;
        SkillInstance skill = getSkillInstance("mental_warfare");
        if (skill == null) return 0;
        int l = skill.getLevel();
        return l * 10;
    }

    /**
     * Returns the stat bonus from battle_divinity (100 per level).
     */
    public int getBattleDivinityStatBonus() {
        if (!isBattleDivinityActive()) return 0;
        SkillInstance skill = getSkillInstance("battle_divinity");
        if (skill == null) return 0;
        int l = skill.getLevel();
        return l * 100;
    }

    /**
     * Unlike the mode bonuses above, this bonus depends only on the skill being present and
     * enabled, with no separate mode flag.
     */
    public int getWyrmPowerStatBonus() {
        SkillInstance skill = getSkillInstance("wyrm_power");
        if (skill == null || !skill.isEnabled()) return 0;
        int l = skill.getLevel();
        return l * 150;
    }

    public boolean isEarthBoundActive() {
        return getPDataBool("KumoEarthBound", false);
    }

    public void setEarthBoundActive(boolean active) {
        setPDataBool("KumoEarthBound", active);
    }

    public int getDragonPowerStatBonus() {
        SkillInstance skill = getSkillInstance("dragon_power");
        if (skill == null || !skill.isEnabled()) return 0;
        int l = skill.getLevel();
        return 3000 + (l - 1) * 111; // lvl 1: 3000 ... lvl 10: 3999
    }

    // =========================================================================
    // State-Tracking Wrappers
    // =========================================================================

    public int getFreezeStacks(UUID targetId) {
        // A target with no entry reads as 0.
        return freezeStacks.getOrDefault(targetId, 0);
    }
    public void setFreezeStacks(UUID targetId, int stacks) {
        freezeStacks.put(targetId, stacks);
    }
    public void clearFreezeStacks(UUID targetId) {
        freezeStacks.remove(targetId);
    }

    public int getPoisonStacks(UUID targetId) {
        return poisonStacks.getOrDefault(targetId, 0);
    }
    public void setPoisonStacks(UUID targetId, int stacks) {
        poisonStacks.put(targetId, stacks);
    }
    public void clearPoisonStacks(UUID targetId) {
        poisonStacks.remove(targetId);
    }

    public int getBurningTicks(UUID targetId) {
        return burningTicks.getOrDefault(targetId, 0);
    }
    public void setBurningTicks(UUID targetId, int ticks) {
        burningTicks.put(targetId, ticks);
    }

    public int getBlindnessTicks(UUID targetId) {
        return blindnessTicks.getOrDefault(targetId, 0);
    }
    public void setBlindnessTicks(UUID targetId, int ticks) {
        blindnessTicks.put(targetId, ticks);
    }

    public int getHolyLightInternalCooldown() { return getPDataInt("KumoHolyCD", 0); }
    public void setHolyLightInternalCooldown(int ticks) { setPDataInt("KumoHolyCD", ticks); }
    public void tickHolyLightCooldown() {
        // The cooldown stops at 0 and never goes negative. Each call removes one tick.
        int cd = getPDataInt("KumoHolyCD", 0);
        if (cd > 0) setPDataInt("KumoHolyCD", cd - 1);
    }

    /**
     * Returns the currently active Tier-2 elemental attack, or null if none.
     */
    public DamageElement getActiveTier2ElementalAttack() {
        // When several flags are set, the first one in this order wins, so flame takes priority
        // over every other tier-2 attack.
        if (flameAttackActive) return DamageElement.FIRE;
        if (boltAttackActive) return DamageElement.LIGHTNING;
        if (floodAttackActive) return DamageElement.WATER;
        if (freezeAttackActive) return DamageElement.ICE;
        if (galeAttackActive) return DamageElement.WIND;
        if (deadlyPoisonAttackActive) return DamageElement.POISON;
        if (strongAcidAttackActive) return DamageElement.ACID;
        if (enhancedParalysisAttackActive) return DamageElement.PARALYSIS;
        if (heavySuperAttackActive) return DamageElement.HEAVY;
        if (terrainAttackActive) return DamageElement.EARTH;
        if (holyLightAttackActive) return DamageElement.LIGHT;
        if (blackAttackActive) return DamageElement.DARK;
        return null;
    }

    /** Returns true if any Tier-2 elemental attack is active. */
    public boolean isAnyTier2AttackActive() {
        return getActiveTier2ElementalAttack() != null;
    }

    /** Returns the skill-ID of the currently active Tier-2 attack, or null. */
    public String getActiveTier2SkillId() {
        DamageElement elem = getActiveTier2ElementalAttack();
        if (elem == null) return null;
        return switch (elem) {
            case FIRE       -> "flame_attack";
            case WATER      -> "flood_attack";
            case ICE        -> "freeze_attack";
            case WIND       -> "gale_attack";
            case EARTH      -> "terrain_attack";
            case LIGHTNING  -> "bolt_attack";
            case LIGHT      -> "holy_light_attack";
            case DARK       -> "black_attack";
            case POISON     -> "deadly_poison_attack";
            case ACID       -> "strong_acid_attack";
            case PARALYSIS  -> "enhanced_paralysis_attack";
            case HEAVY      -> "heavy_super_attack";
            // This branch is reached only for elements that getActiveTier2ElementalAttack never
            // returns. It builds the ID from the lowercased enum name plus "_super_attack".
            default         -> elem.name().toLowerCase() + "_super_attack";
        };
    }

    /** Disables all Tier-2 elemental attacks at once. */
    public void disableAllTier2AttackEffects() {
        flameAttackActive = false;
        boltAttackActive = false;
        floodAttackActive = false;
        freezeAttackActive = false;
        galeAttackActive = false;
        deadlyPoisonAttackActive = false;
        strongAcidAttackActive = false;
        enhancedParalysisAttackActive = false;
        heavySuperAttackActive = false;
        terrainAttackActive = false;
        holyLightAttackActive = false;
        blackAttackActive = false;
    }

    /**
     * Returns the currently active Tier-1 elemental attack, or null if none.
     */
    public DamageElement getActiveElementalAttack() {
        // Heresy is checked first, so it takes priority over every other tier-1 flag.
        if (hereticAttackActive) return DamageElement.HERESY;
        if (fireAttackActive) return DamageElement.FIRE;
        if (waterAttackActive) return DamageElement.WATER;
        if (iceAttackActive) return DamageElement.ICE;
        if (windAttackActive) return DamageElement.WIND;
        if (earthAttackActive) return DamageElement.EARTH;
        if (lightningAttackActive) return DamageElement.LIGHTNING;
        if (lightAttackActive) return DamageElement.LIGHT;
        if (darkAttackActive) return DamageElement.DARK;
        if (heavyAttackActive) return DamageElement.HEAVY;
        if (poisonAttackActive) return DamageElement.POISON;
        if (paralysisAttackActive) return DamageElement.PARALYSIS;
        if (rotAttackActive) return DamageElement.ROT;
        if (acidAttackActive) return DamageElement.ACID;
        return null;
    }

    /**
     * Returns true if any elemental attack is currently active.
     */
    public boolean isAnyElementalAttackActive() {
        return getActiveElementalAttack() != null;
    }

    /**
     * Disables all attack effect types at once.
     */
    public void disableAllAttackEffects() {
        magicPowerActive = false;
        // Unlike the fields around it, the super attack flag goes through persistent data.
        setSuperAttackActive(false);
        hereticAttackActive = false;
        fireAttackActive = false;
        waterAttackActive = false;
        iceAttackActive = false;
        windAttackActive = false;
        earthAttackActive = false;
        lightningAttackActive = false;
        lightAttackActive = false;
        darkAttackActive = false;
        heavyAttackActive = false;
        poisonAttackActive = false;
        paralysisAttackActive = false;
        rotAttackActive = false;
        acidAttackActive = false;
        // The tier-2 flags are cleared too, so after this call both getters return null.
        disableAllTier2AttackEffects();
    }

    public boolean isSuperAttackActive() {
        return getPDataBool("KumoSuperAttackActive", false);
    }

    public void setSuperAttackActive(boolean active) {
        setPDataBool("KumoSuperAttackActive", active);
    }

    /** スーパーアタックのスタック数（0未満にはならない） */
    public int getSuperAttackStacks() {
        return getPDataInt("KumoSuperAttackStacks", 0);
    }

    public void setSuperAttackStacks(int stacks) {
        // Negative input is stored as 0, which keeps the getter's promise.
        setPDataInt("KumoSuperAttackStacks", Math.max(0, stacks));
    }

    /** スタック排出用タイマー(ティック) */
    public int getSuperAttackStackDecayTicks() {
        return getPDataInt("KumoSuperDecay", 0);
    }

    public void setSuperAttackStackDecayTicks(int ticks) {
        setPDataInt("KumoSuperDecay", ticks);
    }

    /** スーパーアタックのクールダウン(ティック) */
    public int getSuperAttackCooldown() {
        return getPDataInt("KumoSuperCD", 0);
    }

    public void setSuperAttackCooldown(int cooldown) {
        // Cooldown is clamped to be non-negative, as the stack count is.
        setPDataInt("KumoSuperCD", Math.max(0, cooldown));
    }

    /** Tick at which super attack last dealt hit damage */
    public int getLastSuperAttackHitTick() {
        // The default of -999 lies before any non-negative game tick.
        return getPDataInt("KumoSuperLastHit", -999);
    }

    public void setLastSuperAttackHitTick(int tick) {
        setPDataInt("KumoSuperLastHit", tick);
    }

    @Override public int getLevel() { return level; }

    @Override public void setLevel(int level) {
        // The level is clamped to 1..getMaxLevel(). With a max of 20, 25 becomes 20 and 0 becomes
        // 1. Because max(1, …) is applied last, the result is never below 1, even if getMaxLevel()
        // is lower. With no evolution, only the lower bound applies.
        this.level = Math.max(1, Math.min(level, currentEvolution != null ? currentEvolution.getMaxLevel() : level));
    }

    // 現在のレベルが持つ経験値
    @Override public int getExperience() { return experience; }

    // 現在のレベルが持つ経験値を設定
    public void setExperience(int experience) { this.experience = experience; }

    public int getSkillPoints() { return skillPoints; }
    public void setSkillPoints(int points) { this.skillPoints = points; }
    public void addSkillPoints(int points) { this.skillPoints += points; }

    public boolean consumeSkillPoints(int points) {
        // Points are deducted only when the full amount is available, and only a successful spend
        // resets the held-ticks counter.
        if (this.skillPoints >= points) {
            this.skillPoints -= points;
            this.skillPointsHeldTicks = 0;
            return true;
        }
        return false;
    }

    public int getSkillPointsHeldTicks() { return skillPointsHeldTicks; }
    public void setSkillPointsHeldTicks(int ticks) { this.skillPointsHeldTicks = ticks; }

    public int getSurvivalTicks() { return survivalTicks; }
    public void setSurvivalTicks(int ticks) { this.survivalTicks = ticks; }
    public void resetSurvivalTicks() { this.survivalTicks = 0; }

    /** assiduity: ブロック使用サイクル数 */
    public int getAssiduityBlockCycles() { return getPDataInt("KumoAssiduityBlockCycles", 0); }
    public void setAssiduityBlockCycles(int cycles) { setPDataInt("KumoAssiduityBlockCycles", cycles); }
    public void addAssiduityBlockCycle() { setAssiduityBlockCycles(getAssiduityBlockCycles() + 1); }
    public void resetAssiduityBlockCycles() { setAssiduityBlockCycles(0); }

    private int calculateIntegrationExp(String skillName, int grantLv) {
        return calculateIntegrationExp(skillName, grantLv, 1);
    }

    /** 基本50に、付与レベルまでに必要な経験値の合計を加える。いずれも divisor で割る。 */
    private int calculateIntegrationExp(String skillName, int grantLv, int divisor) {
        int bonus = 50 / divisor;
        Optional<Skill> skillOpt = SkillManager.getSkill(skillName);
        if (skillOpt.isPresent()) {
            Skill skill = skillOpt.get();
            for (int l = 1; l < grantLv; l++) {
                // Each step's experience is divided separately, so truncation happens per level.
                // With divisor 2, costs 30 and 45 and grantLv 3, the result is 25 + 15 + 22 = 62.
                // A grantLv of 1 or less, or an unknown skill, leaves only 50 / divisor, and a
                // divisor of 0 throws ArithmeticException.
                bonus += skill.getExpToLevelUp(l) / divisor;
            }
        }
        return bonus;
    }

    public void addPoisonDamageDealt(float amount) {
        // Zero or negative amounts are ignored. Each positive amount adds to the running total and
        // then checks for titles.
        if (amount <= 0) return;
        setPDataFloat("KumoPoisonDmg", getPDataFloat("KumoPoisonDmg", 0f) + amount);
        checkAcquirableTitles();
    }
    public float getTotalPoisonDamageDealt() {
        return getPDataFloat("KumoPoisonDmg", 0f);
    }

    /** aging: 毎日 +1、10の倍数日で更に +10、100の倍数日で更に +50
     *  500日を超えると半減 */
    private int calculateAgingBonus(int day) {
        int bonus = 1;
        // Day 0 also satisfies both modulo checks, so it gets 61.
        if (day % 10 == 0) bonus += 10; // 10, 20, ..., 100, 110, ..., 500
        if (day % 100 == 0) bonus += 50;
        // 500日を超えると半減
        if (day > 500) {
            bonus = Math.max(1, bonus / 2);
        }
        return bonus;
    }

    /** 現在の副耐久ポイント (getPDataInt, デフォルト=MaxHP) */
    public int getCurrentSHP() {
        return getPDataInt("KumoCurrentSHP", getMaxHP());
    }

    public void setCurrentSHP(int shp) {
        int max = getMaxSHP();
        // Stored SHP always stays within 0..getMaxSHP().
        int clamped = Math.max(0, Math.min(shp, max));
        setPDataInt("KumoCurrentSHP", clamped);
    }

    /** 最大副耐久 = MaxHP - MaxSHPReduced (最小1) */
    public int getMaxSHP() {
        // The floor of 1 holds even when the reduction exceeds max HP. With max HP 200 and a
        // reduction of 250, the result is 1.
        return Math.max(1, getMaxHP() - getMaxSHPReduced());
    }

    /** 最大副耐久上限が減少した量 */
    public int getMaxSHPReduced() {
        return getPDataInt("KumoMaxSHPReduced", 0);
    }

    public void setMaxSHPReduced(int reduced) {
        int newReduced = Math.max(0, reduced);
        setPDataInt("KumoMaxSHPReduced", newReduced);
        // SHP上限が下がったら現在SHPもクランプ
        int max = getMaxSHP();
        int current = getCurrentSHP();
        if (current > max) {
            setPDataInt("KumoCurrentSHP", max);
        }
    }

    public void addMaxSHPReduced(int amount) {
        setMaxSHPReduced(getMaxSHPReduced() + amount);
    }

    // ---- SP Yellow / SP Red ----

    public int getSPYellow() { return currentSPYellow; }
    /**
     * The stored yellow SP always stays within 0..getMaxSPYellow().
     */
    public void setSPYellow(int spYellow) { this.currentSPYellow = Math.max(0, Math.min(spYellow, getMaxSPYellow())); }

    /** SP Yellowを消費する。
     *  excessSPYellow を優先消費し、残りは通常のSP Yellowから減算 */
    public boolean consumeSPYellow(int amount) {
        // A zero or negative cost always succeeds: it marks the player dirty but skips the
        // reduction, onAction() and experience. The cast means player must be a ServerPlayer here,
        // or a ClassCastException is thrown.
        if (amount <= 0) {
            SpiderCapability.markDirty((net.minecraft.server.level.ServerPlayer) player);
            return true;
        }
        // The reduction is applied once, before any pool is touched, so every pool below sees the
        // reduced amount.
        amount = applySpConsumptionReduction(amount);
        // まず excessSPYellow から消費
        if (excessSPYellow > 0) {
            int fromExcess = drainExcessSPYellow(amount);
            amount -= fromExcess;
            // When excess yellow covers the whole cost, the method returns here, so onAction() and
            // awardSpCapacityConsumeExp are not called.
            if (amount <= 0) {
                SpiderCapability.markDirty((net.minecraft.server.level.ServerPlayer) player);
                return true;
            }
        }
        // excessSPYellowで足りなかった場合、通常のSP Yellowから消費
        if (currentSPYellow < amount) {
            // 不足したらSP Redからも補完 (excessSPRedを優先)
            int shortfall = amount - currentSPYellow;
            int totalAvailable = currentSPRed + excessSPRed;
            // Yellow plus all red sources must cover the cost in full, otherwise nothing more is
            // taken from the yellow or red pools and the call fails.
            if (totalAvailable >= shortfall) {
                // excessSPRedを優先消費
                int remaining = shortfall;
                if (excessSPRed > 0) {
                    int fromExcess = Math.min(excessSPRed, remaining);
                    excessSPRed -= fromExcess;
                    remaining -= fromExcess;
                }
                if (remaining > 0 && this.player != null) {
                    // The part of the shortfall that excess red could not cover is passed to
                    // m_36324_().m_38705_ as currentSPRed minus that remainder. The currentSPRed
                    // field itself is not changed on this path.
                    this.player.m_36324_().m_38705_(currentSPRed - remaining);
                }
                // On this path the yellow pool is emptied whatever it held, and no
                // capacity-consume experience is awarded.
                currentSPYellow = 0;
                onAction();
                SpiderCapability.markDirty((net.minecraft.server.level.ServerPlayer) player);
                return true;
            }
            return false;
        }
        currentSPYellow -= amount;
        onAction();
        // capacity_consume: 消費量に応じて経験値を付与
        awardSpCapacityConsumeExp(amount);
        SpiderCapability.markDirty((net.minecraft.server.level.ServerPlayer) player);
        return true;
    }

    /** SP Redを消費 (excessSPRedからも消費可能) */
    public boolean consumeSPRed(int amount) {
        if (amount <= 0) {
            SpiderCapability.markDirty((net.minecraft.server.level.ServerPlayer) player);
            return true;
        }
        amount = applySpConsumptionReduction(amount);
        // Experience is based on the reduced amount, counted before excess red drains it, so
        // spending taken from excess red still earns experience.
        int originalAmount = amount;
        // excessSPRed を優先消費
        int totalAvailable = excessSPRed + currentSPRed;
        // Availability is checked before anything changes, so a failed call leaves both red pools
        // untouched.
        if (totalAvailable < amount) return false;
        if (excessSPRed > 0) {
            int fromExcess = Math.min(excessSPRed, amount);
            excessSPRed -= fromExcess;
            amount -= fromExcess;
        }
        currentSPRed -= amount;
        // 食料レベルへ同期
        if (this.player != null) {
            this.player.m_36324_().m_38705_(currentSPRed);
        }
        onAction();
        // capacity_consume: 消費量に応じて経験値を付与
        awardSpRedCapacityConsumeExp(originalAmount);
        SpiderCapability.markDirty((net.minecraft.server.level.ServerPlayer) player);
        return true;
    }

    /** SP消費削減イベント数 */
    private int spReductionEvents = 0;

    /**
     * 記録されたSP消費削減イベント数を返し、カウンタをリセットする。
     */
    public int consumeSpReductionEvents() {
        // Reading the count also resets it, so each event is reported at most once.
        int events = spReductionEvents;
        spReductionEvents = 0;
        return events;
    }

}
