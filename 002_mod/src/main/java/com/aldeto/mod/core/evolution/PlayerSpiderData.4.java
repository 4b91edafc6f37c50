/*
 * Holds one player's progression and resource state: evolution, level, experience, skill points,
 * kill and demon lord tallies, poison damage, the SHP, yellow SP, red SP and MP pools with their
 * excess buffers, and the flags for basic and tier-2 elemental attacks. The consume methods share
 * one path: they shrink the cost through a skill-based reduction, take it from the matching excess
 * buffer first, then from the current pool, then from a fallback (red SP, or MP stored in equipped
 * items), and call SpiderCapability.markDirty on success. Counter changes call
 * checkAcquirableTitles, and some also pass a running total to tryGrantNaturalSkill. The max-stat
 * getters build caps from base values, bonuses, titles and skill multipliers.
 */
package com.aldeto.mod.core.evolution;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.logic.StatGlitchManager;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.impl.other.HeightOfOccultismSkill;
import com.aldeto.mod.core.skill.impl.stat.MpLessenedConsumptionSkill;
import com.aldeto.mod.core.skill.impl.stat.MpMinimizedConsumptionSkill;
import com.aldeto.mod.core.skill.impl.stat.SpLessenedConsumptionSkill;
import com.aldeto.mod.core.skill.impl.stat.SpMinimizedConsumptionSkill;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class PlayerSpiderData implements SpiderEvolver {
    /**
     * New data starts in the human evolution, and setLevel caps the level by this evolution's max
     * level.
     */
    private Evolution currentEvolution = HumanEvolution.HUMAN;

    private int level = 1;
    private int experience;
    private int skillPointsHeldTicks;

    private int skillPoints;

    private final Player player;

    private int currentSPYellow;
    private int currentSPRed;
    private int currentMP;

    private int currentSHP;
    /**
     * Subtracted from getMaxHP() to give the SHP cap and kept at 0 or more by setMaxSHPReduced.
     */
    private int maxSHPReduced;

    private int maxSPYellow = 10;
    private int maxSPRed = 10;

    private int maxHP = 10;
    private int maxMP = 10;
    private int hpGrowthBonus;
    private int mpGrowthBonus;
    private int attackGrowthBonus;
    private int defenseGrowthBonus;
    private int magicGrowthBonus;
    private int resistanceGrowthBonus;
    private int speedGrowthBonus;
    private int spYellowGrowthBonus;
    private int spRedGrowthBonus;

    private int assassinationKills;
    private int monsterKillCount;
    private int humanKillCount;
    private int demonLordPoints;

    private float totalPoisonDamageDealt;

    private boolean magicPowerActive;
    /**
     * The three excess fields are buffers that consumeMP and consumeSPYellow drain before the
     * current pools.
     */
    private int excessMP;
    private int excessSPYellow;
    private int excessSPRed;

    private boolean hereticAttackActive;

    private boolean fireAttackActive;
    private boolean waterAttackActive;
    private boolean iceAttackActive;
    private boolean windAttackActive;
    private boolean earthAttackActive;
    private boolean lightningAttackActive;
    private boolean lightAttackActive;
    private boolean darkAttackActive;
    private boolean heavyAttackActive;
    private boolean poisonAttackActive;
    private boolean paralysisAttackActive;
    private boolean rotAttackActive;
    private boolean acidAttackActive;

    /**
     * Tier-2 attack flags, cleared together by disableAllTier2AttackEffects.
     */
    private boolean flameAttackActive;
    private boolean boltAttackActive;
    private boolean floodAttackActive;
    private boolean freezeAttackActive;
    private boolean galeAttackActive;
    private boolean deadlyPoisonAttackActive;
    private boolean strongAcidAttackActive;
    private boolean enhancedParalysisAttackActive;
    private boolean heavySuperAttackActive;
    private boolean terrainAttackActive;
    private boolean holyLightAttackActive;
    private boolean blackAttackActive;

    private boolean superAttackActive;
    private int superAttackStacks;
    private int superAttackStackDecayTicks;
    private int superAttackCooldown;
    /**
     * Starts at -999 instead of 0; its setter stores any value without clamping.
     */
    private int lastSuperAttackHitTick = -999;

    private int mpConsumeTotal;
    private int mpRegenTotal;

    /**
     * Maps the active tier-2 element to a skill id. Elements not listed fall through to the
     * lowercased enum name plus "_super_attack", so ROT gives "rot_super_attack". With no active
     * tier-2 element the result is null.
     */
    public String getActiveTier2SkillId() {
        DamageElement elem = getActiveTier2ElementalAttack();
        if (elem == null) return null;
        return switch (elem) {
            case FIRE -> "flame_attack";
            case WATER -> "flood_attack";
            case ICE -> "freeze_attack";
            case WIND -> "gale_attack";
            case EARTH -> "terrain_attack";
            case LIGHTNING -> "bolt_attack";
            case LIGHT -> "holy_light_attack";
            case DARK -> "black_attack";
            case POISON -> "deadly_poison_attack";
            case ACID -> "strong_acid_attack";
            case PARALYSIS -> "enhanced_paralysis_attack";
            case HEAVY -> "heavy_super_attack";
            default -> elem.name().toLowerCase() + "_super_attack";
        };
    }

    /**
     * Clears only the tier-2 flags and leaves the basic element flags, magic power and super
     * attack as they are.
     */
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
     * The first set flag in this fixed order wins. If fire and ice are both on, FIRE is returned,
     * and heresy beats every element. Null means no basic element is active.
     */
    public DamageElement getActiveElementalAttack() {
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

    public boolean isAnyElementalAttackActive() {
        return getActiveElementalAttack() != null;
    }

    /**
     * Clears magic power, super attack, heresy, every basic element flag and then the tier-2 flags
     * through disableAllTier2AttackEffects.
     */
    public void disableAllAttackEffects() {
        magicPowerActive = false;
        superAttackActive = false;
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
        disableAllTier2AttackEffects();
    }

    /**
     * Each growth bonus adder ignores zero and negative amounts, so these bonuses can only grow
     * through these methods.
     */
    public void addAttackGrowthBonus(int amount) {
        if (amount > 0) {
            attackGrowthBonus += amount;
        }
    }

    public void addDefenseGrowthBonus(int amount) {
        if (amount > 0) {
            defenseGrowthBonus += amount;
        }
    }

    public void addMagicGrowthBonus(int amount) {
        if (amount > 0) {
            magicGrowthBonus += amount;
        }
    }

    public void addResistanceGrowthBonus(int amount) {
        if (amount > 0) {
            resistanceGrowthBonus += amount;
        }
    }

    public void addSpeedGrowthBonus(int amount) {
        if (amount > 0) {
            speedGrowthBonus += amount;
        }
    }

    public void addHpGrowthBonus(int amount) {
        if (amount > 0) {
            hpGrowthBonus += amount;
        }
    }

    public void addMpGrowthBonus(int amount) {
        if (amount > 0) {
            mpGrowthBonus += amount;
        }
    }

    public void addSpYellowGrowthBonus(int amount) {
        if (amount > 0) {
            spYellowGrowthBonus += amount;
        }
    }

    public void addSpRedGrowthBonus(int amount) {
        if (amount > 0) {
            spRedGrowthBonus += amount;
        }
    }

    public boolean isSuperAttackActive() {
        return superAttackActive;
    }

    public void setSuperAttackActive(boolean active) {
        superAttackActive = active;
    }

    public int getSuperAttackStacks() {
        return superAttackStacks;
    }

    /**
     * Negative stack counts are clamped to 0. The decay ticks setter below does no clamping.
     */
    public void setSuperAttackStacks(int stacks) {
        this.superAttackStacks = Math.max(0, stacks);
    }

    public int getSuperAttackStackDecayTicks() {
        return superAttackStackDecayTicks;
    }

    public void setSuperAttackStackDecayTicks(int ticks) {
        this.superAttackStackDecayTicks = ticks;
    }

    public int getSuperAttackCooldown() {
        return superAttackCooldown;
    }

    public void setSuperAttackCooldown(int cooldown) {
        this.superAttackCooldown = Math.max(0, cooldown);
    }

    public int getLastSuperAttackHitTick() {
        return lastSuperAttackHitTick;
    }

    public void setLastSuperAttackHitTick(int tick) {
        this.lastSuperAttackHitTick = tick;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        // Clamps to between 1 and the evolution's max level. With max level 10, setLevel(15)
        // stores 10 and setLevel(0) stores 1. If currentEvolution is null, the upper bound is the
        // requested level itself, so only the lower bound applies.
        this.level = Math.max(1, Math.min(level, currentEvolution != null ? currentEvolution.getMaxLevel() : level));
    }

    @Override
    public int getExperience() {
        return experience;
    }

    public void setExperience(int experience) {
        this.experience = experience;
    }


    public int getSkillPoints() {
        return this.skillPoints;
    }

    public void setSkillPoints(int points) {
        this.skillPoints = points;
    }

    public void addSkillPoints(int points) {
        this.skillPoints += points;
    }

    /**
     * All or nothing: with 3 points, a request for 5 changes nothing and returns false. A
     * successful spend also resets skillPointsHeldTicks to 0.
     */
    public boolean consumeSkillPoints(int points) {
        if (this.skillPoints >= points) {
            this.skillPoints -= points;
            this.skillPointsHeldTicks = 0;
            return true;
        }
        return false;
    }

    public int getSkillPointsHeldTicks() {
        return this.skillPointsHeldTicks;
    }

    public void setSkillPointsHeldTicks(int ticks) {
        this.skillPointsHeldTicks = ticks;
    }

    // Base of 50 plus the experience needed to reach the granted level
    private int calculateIntegrationExp(String skillName, int grantLv) {
        // For grantLv 3 this is 50 + getExpToLevelUp(1) + getExpToLevelUp(2). A grantLv of 1 or
        // less, or an unknown skill name, yields just 50.
        int bonus = 50;
        Optional<Skill> skillOpt = SkillManager.getSkill(skillName);
        if (skillOpt.isPresent()) {
            Skill skill = skillOpt.get();
            for (int i = 1; i < grantLv; i++) {
                bonus += skill.getExpToLevelUp(i);
            }
        }
        return bonus;
    }

    public void addPoisonDamageDealt(float amount) {
        // Zero or negative amounts return before the title check runs.
        if (amount <= 0f) return;
        this.totalPoisonDamageDealt += amount;
        checkAcquirableTitles();
    }

    public float getTotalPoisonDamageDealt() {
        return this.totalPoisonDamageDealt;
    }

    /**
     * Day 10 gives 11 and day 100 gives 61 (1 + 10 + 50). After day 500 the sum is halved with a
     * floor of 1: day 600 gives 30, and day 501 gives max(1, 0) = 1.
     */
    private int calculateAgingBonus(int day) {
        int bonus = 1;
        if (day % 10 == 0) bonus += 10;
        if (day % 100 == 0) bonus += 50;
        if (day > 500) bonus = Math.max(1, bonus / 2);
        return bonus;
    }


    public int getCurrentSHP() {
        return currentSHP;
    }

    public int getMaxSHP() {
        // Never below 1. With getMaxHP() 10 and a reduction of 12, the cap is still 1.
        return Math.max(1, getMaxHP() - maxSHPReduced);
    }

    public int getMaxSHPReduced() {
        return maxSHPReduced;
    }

    /**
     * After the reduction changes, current SHP is pulled down to the new cap so it never exceeds
     * getMaxSHP().
     */
    public void setMaxSHPReduced(int reduced) {
        this.maxSHPReduced = Math.max(0, reduced);
        if (this.currentSHP > getMaxSHP()) {
            this.currentSHP = getMaxSHP();
        }
    }

    public void addMaxSHPReduced(int amount) {
        setMaxSHPReduced(this.maxSHPReduced + amount);
    }

    public void setCurrentSHP(int shp) {
        this.currentSHP = Math.max(0, Math.min(shp, getMaxSHP()));
    }

    public int getSPYellow() {
        return currentSPYellow;
    }

    public void setSPYellow(int spYellow) {
        this.currentSPYellow = Math.max(0, Math.min(spYellow, getMaxSPYellow()));
    }

    /**
     * A zero or negative amount succeeds at once and still marks the capability dirty. The cost is
     * reduced first, so the excess and pool checks below see the reduced amount.
     */
    public boolean consumeSPYellow(int amount) {
        if (amount <= 0) {
            SpiderCapability.markDirty((ServerPlayer) player);
            return true;
        }

        amount = applySpConsumptionReduction(amount);

        // Excess yellow SP is spent before the current pool. If it covers the whole cost, the
        // method returns true without calling onAction or awarding capacity experience.
        if (excessSPYellow > 0) {
            int fromExcess = drainExcessSPYellow(amount);
            amount -= fromExcess;
            if (amount <= 0) {
                SpiderCapability.markDirty((ServerPlayer) player);
                return true;
            }
        }

        // When yellow SP falls short, the shortfall is covered from excess red SP first, and
        // whatever is left goes through the player call with currentSPRed minus that rest.
        // Example: yellow 3, cost 5, excess red 1, red 10. The shortfall is 2, 1 comes from
        // excess, and the call receives 9. Yellow then drops to 0.
        if (currentSPYellow < amount) {
            int shortfall = amount - currentSPYellow;
            int totalAvailable = currentSPRed + excessSPRed;
            if (totalAvailable >= shortfall) {
                int remaining = shortfall;
                if (excessSPRed > 0) {
                    int fromExcess = Math.min(excessSPRed, remaining);
                    excessSPRed -= fromExcess;
                    remaining -= fromExcess;
                }
                if (remaining > 0 && player != null) {
                    player.m_36324_().m_38705_(currentSPRed - remaining);
                }
                currentSPYellow = 0;
                onAction();
                SpiderCapability.markDirty((ServerPlayer) player);
                return true;
            }
            // Yellow SP plus red SP plus excess red cannot cover the cost, so nothing is spent.
            return false;
        }

        // Only this full-payment path awards SP capacity consume experience.
        currentSPYellow -= amount;
        onAction();
        awardSpCapacityConsumeExp(amount);
        SpiderCapability.markDirty((ServerPlayer) player);
        return true;
    }


    /**
     * Counts calls where a reduction skill actually lowered an SP cost. consumeSpReductionEvents
     * returns the count and resets it to 0.
     */
    private int spReductionEvents;

    public int consumeSpReductionEvents() {
        int events = spReductionEvents;
        spReductionEvents = 0;
        return events;
    }

    /**
     * The minimized skill takes precedence over the lessened one, and only one reduction applies.
     * The result is rounded up with a floor of 1: a cost of 10 at 25% becomes ceil(7.5) = 8. A
     * cost of 1 at 50% stays 1 and is not counted as an event.
     */
    private int applySpConsumptionReduction(int amount) {
        SkillInstance minimized = getSkillInstance("sp_minimized_consumption");
        if (minimized != null && minimized.isEnabled()) {
            float reduction = SpMinimizedConsumptionSkill.getReductionPercent(minimized.getLevel());
            int reduced = Math.max(1, (int) Math.ceil(amount * (1.0f - reduction)));
            if (reduced < amount) {
                spReductionEvents++;
            }
            return reduced;
        }
        SkillInstance lessened = getSkillInstance("sp_lessened_consumption");
        if (lessened != null && lessened.isEnabled()) {
            float reduction = SpLessenedConsumptionSkill.getReductionPercent(lessened.getLevel());
            int reduced = Math.max(1, (int) Math.ceil(amount * (1.0f - reduction)));
            if (reduced < amount) {
                spReductionEvents++;
            }
            return reduced;
        }
        return amount;
    }

    public int getSPRed() {
        return currentSPRed;
    }

    public int getMaxStatHP() {
        int base = maxHP + getLifeCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus();
        // Each title adds 10% of the running base, so the two compound. A base of 100 becomes 110
        // and then 121, before the 99999 cap.
        if (hasTitle("Ruler of Greed")) base += Math.round(base * 10 / 100.0f);
        if (hasTitle("Ruler of Gluttony")) base += Math.round(base * 10 / 100.0f);
        return Math.min(base, 99999);
    }

    public int getMaxStatMP() {
        // The MP title percentages are summed and applied once. With base 100 and all four titles,
        // the bonus is 40%, giving 140. An enabled wrath skill multiplies that by 10 to 1400, and
        // a stat glitch then scales and rounds it, before the 99999 cap.
        int base = maxMP + getMpCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus();
        int titleBonus = 0;
        if (hasTitle("Ruler of Pride")) titleBonus += 10;
        if (hasTitle("Ruler of Wisdom")) titleBonus += 10;
        if (hasTitle("Ruler of Gluttony")) titleBonus += 10;
        if (hasTitle("Ruler of Temperance")) titleBonus += 10;
        if (titleBonus > 0) base += Math.round(base * titleBonus / 100.0f);
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) base *= 10;
        if (StatGlitchManager.isGlitched(getPlayer())) {
            base = Math.round(base * StatGlitchManager.getModifier(getPlayer()));
        }
        return Math.min(base, 99999);
    }

    public int getMaxStatSPYellow() {
        // Titles do not affect this cap. Only wrath (times 10), a stat glitch modifier and the
        // 99999 cap change the summed base.
        int base = maxSPYellow + getSpCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus();
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) base *= 10;
        if (StatGlitchManager.isGlitched(getPlayer())) {
            base = Math.round(base * StatGlitchManager.getModifier(getPlayer()));
        }
        return Math.min(base, 99999);
    }

    public int getMaxStatSPRed() {
        int base = maxSPRed + getSpRedCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus();
        if (hasTitle("Ruler of Gluttony")) base += Math.round(base * 10 / 100.0f);
        return Math.min(base, 99999);
    }

    public int getMaxStatAttack() { return getMaxAttack(); }

    public int getMaxStatDefense() { return getMaxDefense(); }

    public int getMaxStatMagic() { return getMaxMagic(); }

    public int getMaxStatResistance() { return getMaxResistance(); }

    public int getMaxStatSpeed() { return getMaxSpeed(); }

    /**
     * Stores the value without clamping, unlike setSPYellow.
     */
    public void setSPRed(int spRed) {
        this.currentSPRed = spRed;
    }

    /**
     * Lowering the yellow max also pulls current yellow SP down to the new getMaxSPYellow().
     * setMaxSPRed below leaves currentSPRed as it is.
     */
    public void setMaxSPYellow(int max) {
        this.maxSPYellow = max;
        this.currentSPYellow = Math.min(this.currentSPYellow, getMaxSPYellow());
    }

    public void setMaxSPRed(int max) {
        this.maxSPRed = max;
    }

    public int getMP() {
        return currentMP;
    }

    public void setMP(int mp) {
        this.currentMP = Math.max(0, Math.min(mp, getMaxMP()));
    }

    /**
     * A zero or negative amount succeeds without marking dirty. Otherwise the reduced cost is paid
     * from excess MP, then current MP, then MP stored in equipped items.
     */
    public boolean consumeMP(int amount) {
        if (amount <= 0) return true;

        amount = applyMpConsumptionReduction(amount);

        // Fails before any change when excess MP, current MP and stored item MP together cannot
        // cover the reduced cost.
        if (excessMP + currentMP < amount && excessMP + currentMP + countMagicStorageItems() < amount) {
            return false;
        }

        if (excessMP > 0) {
            int fromExcess = Math.min(excessMP, amount);
            excessMP -= fromExcess;
            amount -= fromExcess;
            if (amount <= 0) {
                SpiderCapability.markDirty((ServerPlayer) player);
                return true;
            }
        }

        // Only a payment from current MP adds to mpConsumeTotal and awards capacity experience. It
        // also offers the natural grants: mp_recovery_speed at 4000 against mpRegenTotal, unless
        // mp_rapid_recovery is held, and magic_mass at 2000 against mpConsumeTotal, unless one of
        // three higher skills is held.
        if (currentMP >= amount) {
            currentMP -= amount;
            this.mpConsumeTotal += amount;
            if (!hasSkill("mp_rapid_recovery")) {
                tryGrantNaturalSkill("mp_recovery_speed", 4000, mpRegenTotal);
            }
            if (!hasSkill("magic_hoard") && !hasSkill("ultimate_magic") && !hasSkill("celestial_power")) {
                tryGrantNaturalSkill("magic_mass", 2000, mpConsumeTotal);
            }
            awardMagicCapacityConsumeExp(amount);
            SpiderCapability.markDirty((ServerPlayer) player);
            return true;
        }

        // Example: cost 10, excess 3, current 4, stored 5. Excess pays 3, leaving 7. Current MP 4
        // is short, so the deficit is 3, which is drained from items, and current MP becomes 0.
        // This path does not update mpConsumeTotal.
        int deficit = amount - currentMP;
        int drained = drainMagicStorageItems(deficit);
        if (drained >= deficit) {
            currentMP = 0;
            SpiderCapability.markDirty((ServerPlayer) player);
            return true;
        }
        return false;
    }


    /**
     * Counts MP costs actually lowered by a reduction skill. consumeMpReductionEvents reads the
     * count and resets it.
     */
    private int mpReductionEvents;

    public int consumeMpReductionEvents() {
        int events = mpReductionEvents;
        mpReductionEvents = 0;
        return events;
    }

    /**
     * height_of_occultism outranks mp_minimized_consumption, which outranks
     * mp_lessened_consumption. Only the first enabled one applies, with the same round-up and
     * floor of 1 as the SP version.
     */
    private int applyMpConsumptionReduction(int amount) {
        SkillInstance occultism = getSkillInstance("height_of_occultism");
        if (occultism != null && occultism.isEnabled()) {
            float reduction = HeightOfOccultismSkill.getMpConsumptionReductionPercent(occultism.getLevel());
            int reduced = Math.max(1, (int) Math.ceil(amount * (1.0f - reduction)));
            if (reduced < amount) {
                mpReductionEvents++;
            }
            return reduced;
        }
        SkillInstance minimized = getSkillInstance("mp_minimized_consumption");
        if (minimized != null && minimized.isEnabled()) {
            float reduction = MpMinimizedConsumptionSkill.getReductionPercent(minimized.getLevel());
            int reduced = Math.max(1, (int) Math.ceil(amount * (1.0f - reduction)));
            if (reduced < amount) {
                mpReductionEvents++;
            }
            return reduced;
        }
        SkillInstance lessened = getSkillInstance("mp_lessened_consumption");
        if (lessened != null && lessened.isEnabled()) {
            float reduction = MpLessenedConsumptionSkill.getReductionPercent(lessened.getLevel());
            int reduced = Math.max(1, (int) Math.ceil(amount * (1.0f - reduction)));
            if (reduced < amount) {
                mpReductionEvents++;
            }
            return reduced;
        }
        return amount;
    }

    /**
     * Sums positive StoredMP values across every equipment slot. The long total lets many slots be
     * added without int overflow. A null player counts as 0.
     */
    private long countMagicStorageItems() {
        if (player == null) return 0;
        long total = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = player.m_6844_(slot);
            if (stack.m_41619_() || !stack.m_41782_() || !stack.m_41783_().m_128441_("AldetoWeaponData")) {
                continue;
            }
            int stored = stack.m_41783_().m_128469_("AldetoWeaponData").m_128451_("StoredMP");
            if (stored > 0) total += stored;
        }
        return total;
    }

    /**
     * Walks slots in EquipmentSlot.values() order and writes each reduced StoredMP back into the
     * item's compound. With a deficit of 3, a first item holding 2 and a second holding 5, they
     * end at 0 and 4. Returns the amount drained, which can be less than the deficit.
     */
    private int drainMagicStorageItems(int deficit) {
        if (player == null || deficit <= 0) return 0;
        int remaining = deficit;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (remaining <= 0) break;
            ItemStack stack = player.m_6844_(slot);
            // Skips empty stacks and stacks without a tag or without the AldetoWeaponData
            // compound.
            if (stack.m_41619_() || !stack.m_41782_() || !stack.m_41783_().m_128441_("AldetoWeaponData")) {
                continue;
            }
            CompoundTag data = stack.m_41783_().m_128469_("AldetoWeaponData");
            int stored = data.m_128451_("StoredMP");
            if (stored > 0) {
                int drain = Math.min(remaining, stored);
                data.m_128405_("StoredMP", stored - drain);
                remaining -= drain;
            }
        }
        return deficit - remaining;
    }

    public int getAssassinationKills() {
        return assassinationKills;
    }

    /**
     * Each kill counter increment runs the title check right away, so thresholds are seen on the
     * kill that reaches them.
     */
    public void incrementAssassinationKills() {
        assassinationKills++;
        checkAcquirableTitles();
    }

    public int getMonsterKillCount() {
        return monsterKillCount;
    }

    public void incrementMonsterKillCount() {
        monsterKillCount++;
        checkAcquirableTitles();
    }

    public int getHumanKillCount() {
        return humanKillCount;
    }

    public void incrementHumanKillCount() {
        humanKillCount++;
        checkAcquirableTitles();
    }

    public int getDemonLordPoints() {
        return demonLordPoints;
    }

    /**
     * Overwrites the points and marks dirty, but unlike addDemonLordPoints runs neither the title
     * check nor the demon_lord grant.
     */
    public void setDemonLordPoints(int points) {
        this.demonLordPoints = points;
        markDirty();
    }

    /**
     * The new total feeds both the title check and the demon_lord natural grant with threshold
     * 10000. Negative amounts are not rejected.
     */
    public void addDemonLordPoints(int points) {
        this.demonLordPoints += points;
        checkAcquirableTitles();
        tryGrantNaturalSkill("demon_lord", 10000, demonLordPoints);
        markDirty();
    }

}
