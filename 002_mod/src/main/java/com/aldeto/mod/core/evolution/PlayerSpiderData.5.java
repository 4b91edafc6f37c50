/*
 * Keeps a player's raw stats (max HP, max MP, attack, speed) and hero state, and derives effective
 * stats from them. Each getter adds skill-tier bonuses, demon lord and hero bonuses and title
 * percentages, applies floors and multipliers, and caps the result at 99999. Each stat family
 * follows one pattern. A private capacity-bonus method picks the highest enabled tier skill, and
 * the award methods send experience to that same tier. The apply...GrowthCorrection methods
 * permanently raise the raw field and pass the increase to the matching add...GrowthBonus call.
 * Counters build up across calls and feed tryGrantNaturalSkill, and the award and apply methods
 * return early when player is null or player.m_9236_().f_46443_ is true.
 */
package com.aldeto.mod.core.evolution;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.enhancement.EnhancementSkills;
import com.aldeto.mod.core.skill.impl.leadership.CooperationSkill;
import com.aldeto.mod.core.skill.impl.other.AngerSkill;
import com.aldeto.mod.core.skill.impl.other.RageSkill;
import com.aldeto.mod.core.skill.impl.passive.HitSkill;
import com.aldeto.mod.core.skill.impl.stat.FortitudeSkill;
import com.aldeto.mod.core.skill.impl.stat.HerculeanStrengthSkill;
import com.aldeto.mod.core.skill.impl.stat.LifeSkill;
import com.aldeto.mod.core.skill.impl.stat.MagicHoardSkill;
import com.aldeto.mod.core.skill.impl.stat.MagicMassSkill;
import com.aldeto.mod.core.skill.impl.stat.StrengthSkill;
import com.aldeto.mod.core.skill.impl.stat.UltimateLifeSkill;
import com.aldeto.mod.core.skill.impl.stat.UltimateMagicSkill;
import net.minecraft.world.entity.player.Player;

/**
 * Derived getters read skill and title state on each call rather than storing results, so their
 * values change as soon as a skill is enabled, disabled or levelled.
 */
public class PlayerSpiderData implements SpiderEvolver {
    private final Player player;
    /**
     * Current MP; setMaxMP lowers it to the new effective maximum when needed.
     */
    private int currentMP;

    /**
     * Raw base values before any bonus; growth corrections raise them permanently, and the
     * getRaw... methods return them unchanged.
     */
    private int maxHP = 10;
    private int maxMP = 10;

    private int attack = 10;

    private int speed = 10;

    /**
     * Running hero total; addHeroPoints passes it with 10000 to tryGrantNaturalSkill for "hero",
     * while setHeroPoints overwrites it without that step.
     */
    private int heroPoints = 0;
    private boolean reducedTo1HPByHero = false;

    /**
     * These act as floors, not additions: the matching getter takes Math.max of its running value
     * and the boost, at a different stage for each stat.
     */
    private int heroBoostMP = 0;
    private int heroBoostAttack = 0;
    private int heroBoostHP = 0;
    /**
     * great_demon_lord takes precedence over demon_lord instead of stacking with it:
     * great_demon_lord level 2 gives 2000 even if demon_lord is also enabled, while demon_lord
     * alone at level 3 gives 300. The result is added to max HP, max MP and attack.
     */
    public int getDemonLordStatBonus() {
        SkillInstance greatInstance = getSkillInstance("great_demon_lord");
        if (greatInstance != null && greatInstance.isEnabled()) {
            return greatInstance.getLevel() * 1000;
        }

        SkillInstance instance = getSkillInstance("demon_lord");
        if (instance != null && instance.isEnabled()) {
            return instance.getLevel() * 100;
        }

        return 0;
    }

    /**
     * Same precedence as the stat bonus, but the great tier adds a flat 500, so great_demon_lord
     * level 2 gives 500 + 100 = 600, while demon_lord level 3 gives 150.
     */
    public float getDemonLordResistanceBonus() {
        SkillInstance greatInstance = getSkillInstance("great_demon_lord");
        if (greatInstance != null && greatInstance.isEnabled()) {
            return 500.0f + greatInstance.getLevel() * 50.0f;
        }

        SkillInstance instance = getSkillInstance("demon_lord");
        if (instance != null && instance.isEnabled()) {
            return instance.getLevel() * 50.0f;
        }

        return 0.0f;
    }

    public int getHeroPoints() {
        return heroPoints;
    }

    /**
     * Overwrites the total and marks it dirty, but does not check titles or the hero skill grant
     * as addHeroPoints does.
     */
    public void setHeroPoints(int points) {
        this.heroPoints = points;
        markDirty();
    }

    /**
     * Titles are checked first, then the new total goes to the hero grant, then the change is
     * marked dirty.
     */
    public void addHeroPoints(int points) {
        this.heroPoints += points;
        checkAcquirableTitles();
        tryGrantNaturalSkill("hero", 10000, heroPoints);
        markDirty();
    }

    /**
     * Mirrors getDemonLordStatBonus for great_hero and hero; getters add this and the demon lord
     * bonus together, so a player holding both lines gets both.
     */
    public int getHeroStatBonus() {
        SkillInstance greatInstance = getSkillInstance("great_hero");
        if (greatInstance != null && greatInstance.isEnabled()) {
            return greatInstance.getLevel() * 1000;
        }

        SkillInstance instance = getSkillInstance("hero");
        if (instance != null && instance.isEnabled()) {
            return instance.getLevel() * 100;
        }

        return 0;
    }

    /**
     * Same formula as getDemonLordResistanceBonus: great_hero level 1 yields 550, and hero level 4
     * alone yields 200.
     */
    public float getHeroResistanceBonus() {
        SkillInstance greatInstance = getSkillInstance("great_hero");
        if (greatInstance != null && greatInstance.isEnabled()) {
            return 500.0f + greatInstance.getLevel() * 50.0f;
        }

        SkillInstance instance = getSkillInstance("hero");
        if (instance != null && instance.isEnabled()) {
            return instance.getLevel() * 50.0f;
        }

        return 0.0f;
    }

    public boolean isReducedTo1HPByHero() {
        return reducedTo1HPByHero;
    }

    public void setReducedTo1HPByHero(boolean value) {
        this.reducedTo1HPByHero = value;
        markDirty();
    }

    /**
     * Total HP lost, each amount rounded up before it is added; passed with 2000 to
     * tryGrantNaturalSkill for "life".
     */
    private int hpLostTotal = 0;

    /**
     * Physical damage total, rounded up per hit, and the melee call count; these feed the
     * "strength" and "hit" grant checks in awardAttackCapacityDamageExp.
     */
    private int physicalDamageDealtTotal = 0;
    private int meleeAttackCount = 0;

    /**
     * Only whether this count is above zero is exposed; each increment re-checks acquirable
     * titles.
     */
    private int bloodRelativeMeatConsumedCount = 0;
    public boolean hasConsumedBloodRelativeMeat() {
        return bloodRelativeMeatConsumedCount > 0;
    }

    public void incrementBloodRelativeMeatConsumedCount() {
        this.bloodRelativeMeatConsumedCount++;
        checkAcquirableTitles();
    }

    /**
     * The title bonuses compound: base 200 becomes 220 with Ruler of Greed, and with Ruler of
     * Gluttony as well it becomes 220 + 22 = 242. The heroBoostHP floor comes after the titles,
     * then the 99999 cap.
     */
    public int getMaxHP() {
        int base = maxHP + getLifeCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus();

        if (hasTitle("Ruler of Greed")) {
            base += Math.round(base * 10 / 100F);
        }
        if (hasTitle("Ruler of Gluttony")) {
            base += Math.round(base * 10 / 100F);
        }

        base = Math.max(base, heroBoostHP);

        return Math.min(base, 99999);
    }

    /**
     * Raw max HP, without any skill, title, hero or demon lord bonus.
     */
    public int getRawMaxHP() {
        return maxHP;
    }

    /**
     * Only the first enabled tier counts, checked in the order ultimate_life, longevity, life;
     * once a higher tier is enabled, lower tiers add nothing.
     */
    private int getLifeCapacityBonus() {
        SkillInstance ultimate = getSkillInstance("ultimate_life");
        if (ultimate != null && ultimate.isEnabled()) {
            return UltimateLifeSkill.getHpPlusCorrection(ultimate.getLevel());
        }

        SkillInstance longevity = getSkillInstance("longevity");
        if (longevity != null && longevity.isEnabled()) {
            return com.aldeto.mod.core.skill.impl.stat.LongevitySkill.getHpPlusCorrection(longevity.getLevel());
        }

        SkillInstance life = getSkillInstance("life");
        if (life != null && life.isEnabled()) {
            return LifeSkill.getHpPlusCorrection(life.getLevel());
        }
        return 0;
    }

    /**
     * Does nothing for zero or negative loss. Otherwise it adds to the loss counter, may grant
     * "life", then awards damage experience to the single highest enabled life tier.
     */
    public void awardLifeCapacityDamageExp(float hpLost) {
        if (player == null || player.m_9236_().f_46443_ || hpLost <= 0.0f) return;

        // Rounding up means 2.3 HP lost adds 3 to the total; the experience calls below still
        // receive the unrounded float.
        int lostInt = (int) Math.ceil(hpLost);
        this.hpLostTotal += lostInt;

        // The life grant is tried only while hasSkill reports neither longevity nor ultimate_life.
        if (!this.hasSkill("longevity") && !this.hasSkill("ultimate_life")) {
            this.tryGrantNaturalSkill("life", 2000, this.hpLostTotal);
        }

        // Only one tier receives experience; the early returns keep lower tiers from also
        // receiving it.
        SkillInstance ultimate = getSkillInstance("ultimate_life");
        if (ultimate != null && ultimate.isEnabled()) {
            UltimateLifeSkill.awardDamageExp(player, ultimate, hpLost);
            return;
        }

        SkillInstance longevity = getSkillInstance("longevity");
        if (longevity != null && longevity.isEnabled()) {
            com.aldeto.mod.core.skill.impl.stat.LongevitySkill.awardDamageExp(player, longevity, hpLost);
            return;
        }

        SkillInstance life = getSkillInstance("life");
        if (life != null && life.isEnabled()) {
            LifeSkill.awardDamageExp(player, life, hpLost);
        }
    }

    /**
     * Sends the periodic growth award to the highest enabled life tier with the same precedence;
     * no counter changes here.
     */
    private void awardLifeCapacityGrowthCycleExp() {
        if (player == null || player.m_9236_().f_46443_) return;

        // 逐级检查，最高等级优先
        SkillInstance ultimate = getSkillInstance("ultimate_life");
        if (ultimate != null && ultimate.isEnabled()) {
            UltimateLifeSkill.awardGrowthCycleExp(player, ultimate);
            return;
        }

        SkillInstance longevity = getSkillInstance("longevity");
        if (longevity != null && longevity.isEnabled()) {
            com.aldeto.mod.core.skill.impl.stat.LongevitySkill.awardGrowthCycleExp(player, longevity);
            return;
        }

        // 最基础档：生命
        SkillInstance life = getSkillInstance("life");
        if (life != null && life.isEnabled()) {
            LifeSkill.awardGrowthCycleExp(player, life);
        }
    }

    /**
     * Only ultimate_life and longevity produce growth; the base life skill yields none here. A
     * positive amount raises raw maxHP and is also passed to addHpGrowthBonus, while zero leaves
     * both unchanged.
     */
    public void applyLifeGrowthCorrection() {
        if (player == null || player.m_9236_().f_46443_) return;

        int growth = 0;
        SkillInstance ultimate = getSkillInstance("ultimate_life");
        if (ultimate != null && ultimate.isEnabled()) {
            growth = UltimateLifeSkill.getGrowthCorrection(ultimate.getLevel());
        } else {
            SkillInstance longevity = getSkillInstance("longevity");
            if (longevity != null && longevity.isEnabled()) {
                growth = com.aldeto.mod.core.skill.impl.stat.LongevitySkill.getGrowthCorrection(longevity.getLevel());
            }
        }

        if (growth > 0) {
            maxHP += growth;
            addHpGrowthBonus(growth);
        }
    }

    public void setMaxHP(int maxHP) {
        this.maxHP = maxHP;
    }

    /**
     * Unlike the HP titles, these percentages add up instead of compounding: with all four titles,
     * base 200 gains 40% once and becomes 280. Then the heroBoostMP floor, the wrath ×10 and the
     * glitch modifier apply in that order, and the 99999 cap comes last.
     */
    public int getMaxMP() {
        int base = maxMP + getMpCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus();

        int titleBonus = 0;
        if (hasTitle("Ruler of Pride")) {
            titleBonus += 10;
        }
        if (hasTitle("Ruler of Wisdom")) {
            titleBonus += 10;
        }
        if (hasTitle("Ruler of Gluttony")) {
            titleBonus += 10;
        }
        if (hasTitle("Ruler of Temperance")) {
            titleBonus += 10;
        }
        if (titleBonus > 0) {
            base += Math.round(base * titleBonus / 100F);
        }

        base = Math.max(base, heroBoostMP);

        // Wrath multiplies after the floor, so a floored 300 becomes 3000 before the cap.
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) {
            base *= 10;
        }

        // The glitch modifier scales the value after wrath and rounds it to the nearest int.
        if (com.aldeto.mod.core.logic.StatGlitchManager.isGlitched(this.getPlayer())) {
            float modifier = com.aldeto.mod.core.logic.StatGlitchManager.getModifier(this.getPlayer());
            base = Math.round(base * modifier);
        }

        return Math.min(base, 99999);
    }

    public int getRawMaxMP() {
        return maxMP;
    }

    /**
     * Precedence is celestial_power, ultimate_magic, magic_hoard, magic_mass; the first enabled
     * tier supplies the whole bonus.
     */
    private int getMpCapacityBonus() {
        SkillInstance celestial = getSkillInstance("celestial_power");
        if (celestial != null && celestial.isEnabled()) {
            return com.aldeto.mod.core.skill.impl.stat.CelestialPowerSkill.getMpPlusCorrection(celestial.getLevel());
        }

        SkillInstance ultimate = getSkillInstance("ultimate_magic");
        if (ultimate != null && ultimate.isEnabled()) {
            return UltimateMagicSkill.getMpPlusCorrection(ultimate.getLevel());
        }

        SkillInstance hoard = getSkillInstance("magic_hoard");
        if (hoard != null && hoard.isEnabled()) {
            return MagicHoardSkill.getMpPlusCorrection(hoard.getLevel());
        }

        SkillInstance mass = getSkillInstance("magic_mass");
        if (mass != null && mass.isEnabled()) {
            return MagicMassSkill.getMpPlusCorrection(mass.getLevel());
        }
        return 0;
    }

    /**
     * Consume experience covers ultimate_magic, magic_hoard and magic_mass; if celestial_power is
     * the only enabled tier, nothing is awarded.
     */
    private void awardMagicCapacityConsumeExp(int mpSpent) {
        if (player == null || player.m_9236_().f_46443_) return;

        SkillInstance ultimate = getSkillInstance("ultimate_magic");
        if (ultimate != null && ultimate.isEnabled()) {
            UltimateMagicSkill.awardConsumeExp(player, ultimate, mpSpent);
            return;
        }

        SkillInstance hoard = getSkillInstance("magic_hoard");
        if (hoard != null && hoard.isEnabled()) {
            MagicHoardSkill.awardConsumeExp(player, hoard, mpSpent);
            return;
        }

        SkillInstance mass = getSkillInstance("magic_mass");
        if (mass != null && mass.isEnabled()) {
            MagicMassSkill.awardConsumeExp(player, mass, mpSpent);
        }
    }

    /**
     * Same three-tier routing as consume experience, for the periodic growth cycle.
     */
    private void awardMagicCapacityGrowthCycleExp() {
        if (player == null || player.m_9236_().f_46443_) return;

        SkillInstance ultimate = getSkillInstance("ultimate_magic");
        if (ultimate != null && ultimate.isEnabled()) {
            UltimateMagicSkill.awardGrowthCycleExp(player, ultimate);
            return;
        }

        SkillInstance hoard = getSkillInstance("magic_hoard");
        if (hoard != null && hoard.isEnabled()) {
            MagicHoardSkill.awardGrowthCycleExp(player, hoard);
            return;
        }

        SkillInstance mass = getSkillInstance("magic_mass");
        if (mass != null && mass.isEnabled()) {
            MagicMassSkill.awardGrowthCycleExp(player, mass);
        }
    }

    /**
     * Same three-tier routing again, for the growth bonus award.
     */
    private void awardMagicCapacityGrowthBonusExp() {
        if (player == null || player.m_9236_().f_46443_) return;

        SkillInstance ultimate = getSkillInstance("ultimate_magic");
        if (ultimate != null && ultimate.isEnabled()) {
            UltimateMagicSkill.awardGrowthBonusExp(player, ultimate);
            return;
        }

        SkillInstance hoard = getSkillInstance("magic_hoard");
        if (hoard != null && hoard.isEnabled()) {
            MagicHoardSkill.awardGrowthBonusExp(player, hoard);
            return;
        }

        SkillInstance mass = getSkillInstance("magic_mass");
        if (mass != null && mass.isEnabled()) {
            MagicMassSkill.awardGrowthBonusExp(player, mass);
        }
    }
    /**
     * skanda adds ten per level and acceleration adds one, and the two stack: skanda level 3 with
     * acceleration gives 31 added to raw speed.
     */
    public void applySpeedGrowthCorrection() {
        if (player == null || player.m_9236_().f_46443_) return;

        int growth = 0;
        SkillInstance skanda = getSkillInstance("skanda");
        if (skanda != null && skanda.isEnabled()) {
            growth += skanda.getLevel() * 10;
        }
        SkillInstance acceleration = getSkillInstance("acceleration");
        if (acceleration != null && acceleration.isEnabled()) {
            growth++;
        }
        if (growth > 0) {
            speed += growth;
            addSpeedGrowthBonus(growth);
        }
    }

    /**
     * Growth precedence is celestial_power, ultimate_magic, magic_hoard; magic_mass yields no
     * growth here even though it gives a capacity bonus.
     */
    public void applyMagicCapacityGrowthCorrection() {
        if (player == null || player.m_9236_().f_46443_) return;

        int growth = 0;
        SkillInstance celestial = getSkillInstance("celestial_power");
        if (celestial != null && celestial.isEnabled()) {
            growth = com.aldeto.mod.core.skill.impl.stat.CelestialPowerSkill.getGrowthCorrection(celestial.getLevel());
        } else {
            SkillInstance ultimate = getSkillInstance("ultimate_magic");
            if (ultimate != null && ultimate.isEnabled()) {
                growth = UltimateMagicSkill.getGrowthCorrection(ultimate.getLevel());
            } else {
                SkillInstance hoard = getSkillInstance("magic_hoard");
                if (hoard != null && hoard.isEnabled()) {
                    growth = MagicHoardSkill.getGrowthCorrection(hoard.getLevel());
                }
            }
        }
        if (growth > 0) {
            maxMP += growth;
            addMpGrowthBonus(growth);
        }
    }

    /**
     * Clamps against getMaxMP, the effective maximum with every bonus, so lowering the raw value
     * can cut current MP only once the effective cap falls below it.
     */
    public void setMaxMP(int maxMP) {
        this.maxMP = maxMP;
        this.currentMP = Math.min(this.currentMP, this.getMaxMP());
    }

    /**
     * Each member beyond the player adds one percent, so a team of four yields 0.03; a null set or
     * a team of one yields 0.
     */
    private float getTeamBoostMultiplier() {
        if (player == null) return 0.0f;
        java.util.Set<java.util.UUID> members = CooperationSkill.getTeamMembers(player);
        if (members == null || members.size() <= 1) return 0.0f;
        return 0.01f * (members.size() - 1);
    }

    /**
     * Zero and negative values pass through unchanged. With a team of four, 500 becomes 500 +
     * round(15.0) = 515.
     */
    private int applyTeamBoost(int baseValue) {
        if (baseValue <= 0) return baseValue;
        float boostMultiplier = getTeamBoostMultiplier();
        if (boostMultiplier <= 0) return baseValue;
        return baseValue + Math.round(baseValue * boostMultiplier);
    }

    /**
     * Order: summed bonuses, the fire wyrm adjustment, the heroBoostAttack floor, compounding
     * titles, anger and rage boosts each under its own cap, team boost, fear, wrath ×10, glitch,
     * then the 99999 cap.
     */
    public int getAttack() {
        int base = attack + getAttackCapacityBonus() + getDestructionEnhancementAttackBonus() + getMagicWarfareStatBonus() + getMagicDivinityStatBonus() + getMentalWarfareStatBonus() + getBattleDivinityStatBonus() + getDemonLordStatBonus() + getHeroStatBonus();

        base = getFireWyrmFlameWrapAttackBonus(base);

        base = Math.max(base, heroBoostAttack);

        if (hasTitle("Ruler of Wrath")) {
            base += Math.round(base * 10 / 100F);
        }
        if (hasTitle("Ruler of Greed")) {
            base += Math.round(base * 10 / 100F);
        }

        SkillInstance angerInst = getSkillInstance("anger");
        if (angerInst != null && angerInst.isEnabled()) {
            // The boost is truncated to an int, then capped: base 1000 with a 20 percent boost and
            // a cap of 150 gains 150, not 200. Rage then works from the value anger has already
            // raised.
            int boost = (int) (base * AngerSkill.getStatBoostPercent(angerInst.getLevel()) / 100f);
            int cap = AngerSkill.getCapValue(angerInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }

        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            int boost = (int) (base * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }

        // Team and fear adjustments come before wrath, so wrath multiplies their result.
        base = applyTeamBoost(base);

        base = com.aldeto.mod.core.logic.effect.FearStatCalculator.applyFearToStat(this.player, base);

        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) {
            base *= 10;
        }

        if (com.aldeto.mod.core.logic.StatGlitchManager.isGlitched(this.getPlayer())) {
            float modifier = com.aldeto.mod.core.logic.StatGlitchManager.getModifier(this.getPlayer());
            base = Math.round(base * modifier);
        }

        return Math.min(base, 99999);
    }

    /**
     * Same pipeline as getAttack without the heroBoostAttack floor, the team boost or the fear
     * adjustment, so it can differ from getAttack in either direction.
     */
    public int getMaxAttack() {
        int base = attack + getAttackCapacityBonus() + getDestructionEnhancementAttackBonus() + getMagicWarfareStatBonus() + getMagicDivinityStatBonus() + getMentalWarfareStatBonus() + getBattleDivinityStatBonus() + getDemonLordStatBonus() + getHeroStatBonus();

        base = getFireWyrmFlameWrapAttackBonus(base);

        if (hasTitle("Ruler of Wrath")) {
            base += Math.round(base * 10 / 100F);
        }
        if (hasTitle("Ruler of Greed")) {
            base += Math.round(base * 10 / 100F);
        }

        SkillInstance angerInst = getSkillInstance("anger");
        if (angerInst != null && angerInst.isEnabled()) {
            int boost = (int) (base * AngerSkill.getStatBoostPercent(angerInst.getLevel()) / 100f);
            int cap = AngerSkill.getCapValue(angerInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }

        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            int boost = (int) (base * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }

        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) {
            base *= 10;
        }

        if (com.aldeto.mod.core.logic.StatGlitchManager.isGlitched(this.getPlayer())) {
            float modifier = com.aldeto.mod.core.logic.StatGlitchManager.getModifier(this.getPlayer());
            base = Math.round(base * modifier);
        }

        return Math.min(base, 99999);
    }

    public int getRawAttack() {
        return attack;
    }

    /**
     * Precedence is fortitude, herculean_strength, strength; the first enabled tier supplies the
     * whole bonus.
     */
    private int getAttackCapacityBonus() {
        SkillInstance fort = getSkillInstance("fortitude");
        if (fort != null && fort.isEnabled()) {
            return FortitudeSkill.getAttackPlusCorrection(fort.getLevel());
        }

        SkillInstance herc = getSkillInstance("herculean_strength");
        if (herc != null && herc.isEnabled()) {
            return HerculeanStrengthSkill.getAttackPlusCorrection(herc.getLevel());
        }

        SkillInstance str = getSkillInstance("strength");
        if (str != null && str.isEnabled()) {
            return StrengthSkill.getAttackPlusCorrection(str.getLevel());
        }
        return 0;
    }

    /**
     * The destruction bonus comes from EnhancementSkills, which receives this data object.
     */
    public int getDestructionEnhancementAttackBonus() {
        return EnhancementSkills.getDestructionAttackBonus(this);
    }
    /**
     * Ignores zero or negative damage. Otherwise it updates both counters, may grant "hit" and
     * "strength", awards hit experience, then awards damage experience to the highest enabled
     * strength tier.
     */
    public void awardAttackCapacityDamageExp(float damage) {
        if (player == null || player.m_9236_().f_46443_) return;

        if (damage <= 0.0f) return;

        int dealtInt = (int) Math.ceil(damage);
        this.physicalDamageDealtTotal += dealtInt;
        // The melee count goes up once per call with positive damage, whatever its size.
        this.meleeAttackCount++;

        // The hit grant uses the call count with 100 and is tried only while hasSkill reports no
        // hit skill.
        if (!this.hasSkill("hit")) {
            this.tryGrantNaturalSkill("hit", 100, this.meleeAttackCount);
        }

        // The strength grant uses the rounded damage total with 2000 and stops once
        // herculean_strength or fortitude is held.
        if (!this.hasSkill("herculean_strength") && !this.hasSkill("fortitude")) {
            this.tryGrantNaturalSkill("strength", 2000, this.physicalDamageDealtTotal);
        }

        // Hit experience does not depend on the strength tiers and receives this data object
        // rather than player; the tier chain below still runs afterwards.
        SkillInstance hit = getSkillInstance("hit");
        if (hit != null && hit.isEnabled()) {
            HitSkill.awardDamageExp(this, hit, damage);
        }

        // Only the highest enabled strength tier receives damage experience; the returns stop the
        // lower tiers.
        SkillInstance fort = getSkillInstance("fortitude");
        if (fort != null && fort.isEnabled()) {
            FortitudeSkill.awardDamageExp(player, fort, damage);
            return;
        }

        SkillInstance herc = getSkillInstance("herculean_strength");
        if (herc != null && herc.isEnabled()) {
            HerculeanStrengthSkill.awardDamageExp(player, herc, damage);
            return;
        }

        SkillInstance str = getSkillInstance("strength");
        if (str != null && str.isEnabled()) {
            StrengthSkill.awardDamageExp(player, str, damage);
        }
    }

    /**
     * Sends combat growth experience to the highest enabled strength tier, with the same
     * precedence and early returns.
     */
    public void awardAttackCapacityCombatGrowthExp() {
        if (player == null || player.m_9236_().f_46443_) return;

        SkillInstance fort = getSkillInstance("fortitude");
        if (fort != null && fort.isEnabled()) {
            FortitudeSkill.awardCombatGrowthExp(player, fort);
            return;
        }

        SkillInstance herc = getSkillInstance("herculean_strength");
        if (herc != null && herc.isEnabled()) {
            HerculeanStrengthSkill.awardCombatGrowthExp(player, herc);
            return;
        }

        SkillInstance str = getSkillInstance("strength");
        if (str != null && str.isEnabled()) {
            StrengthSkill.awardCombatGrowthExp(player, str);
        }
    }
    /**
     * Only fortitude and herculean_strength produce growth; strength yields none. A positive
     * amount raises raw attack and is passed to addAttackGrowthBonus.
     */
    public void applyAttackGrowthCorrection() {
        if (player == null || player.m_9236_().f_46443_) return;

        int growth = 0;
        SkillInstance fort = getSkillInstance("fortitude");
        if (fort != null && fort.isEnabled()) {
            growth = FortitudeSkill.getGrowthCorrection(fort.getLevel());
        } else {
            SkillInstance herc = getSkillInstance("herculean_strength");
            if (herc != null && herc.isEnabled()) {
                growth = HerculeanStrengthSkill.getGrowthCorrection(herc.getLevel());
            }
        }
        if (growth > 0) {
            attack += growth;
            addAttackGrowthBonus(growth);
        }
    }

    /**
     * Overwrites raw attack directly; the bonus layers in getAttack still apply on top.
     */
    public void setAttack(int attack) {
        this.attack = attack;
    }

}
