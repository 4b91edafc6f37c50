/*
 * Computes the player's effective defense, magic and resistance stats and feeds damage events into
 * the capacity skills that grow them. Each effective getter starts from a stored raw value, adds
 * the bonus of the first enabled capacity skill, applies title and skill percentages plus
 * permanent skill bonuses, and passes the result through the team boost, the fear penalty, Wrath,
 * Stat Glitch and a 99999 cap. The getMax variants repeat the chain without the hero boost, team
 * boost and fear penalty. The award methods add to running damage totals, may grant a starter
 * skill at 2000, and route experience to one capacity skill per path.
 */
package com.aldeto.mod.core.evolution;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.other.AngerSkill;
import com.aldeto.mod.core.skill.impl.other.RageSkill;
import com.aldeto.mod.core.skill.impl.passive.HardArmorSkill;
import com.aldeto.mod.core.skill.impl.passive.HeavyArmorSkill;
import com.aldeto.mod.core.skill.impl.passive.ShellSkill;
import com.aldeto.mod.core.skill.impl.stat.DevaSkill;
import com.aldeto.mod.core.skill.impl.stat.MonkSkill;
import com.aldeto.mod.core.skill.impl.stat.ProtectionSkill;
import com.aldeto.mod.core.skill.impl.stat.SanctumSkill;
import com.aldeto.mod.core.skill.impl.stat.SoliditySkill;
import com.aldeto.mod.core.skill.impl.stat.StrongholdSkill;
import com.aldeto.mod.core.skill.impl.stat.SturdySkill;
import com.aldeto.mod.core.skill.impl.stat.TalismanSkill;
import com.aldeto.mod.core.skill.impl.stat.TechniqueUserSkill;
import net.minecraft.world.entity.player.Player;

/**
 * Keeps the three raw stats, hero boost floors and damage totals for one player; the skill, title
 * and boost lookups it uses are called on this same object.
 */
public class PlayerSpiderData implements SpiderEvolver {
    /**
     * Player whose level, skills and status effects drive every calculation; the award and growth
     * methods do nothing while it is null.
     */
    private final Player player;

    /**
     * Raw stats start at 10 and change only through the setters or the growth corrections; every
     * getter builds on top of these values.
     */
    private int defense = 10;
    private int magic = 10;
    private int resistance = 10;

    // Hero/Villain boost values: the effective stat never drops below these
    private int heroBoostDefense = 0;
    private int heroBoostMagic = 0;
    private int heroBoostResistance = 0;

    // Damage totals used for natural capacity skill grants
    private int physicalDamageTakenTotal = 0;
    /**
     * Running totals that only grow, each adding the rounded-up damage of every call, and each
     * compared against 2000 for a natural skill grant.
     */
    private int magicDamageDealtTotal = 0;
    private int magicDamageTakenTotal = 0;

    // === Defense getters ===

    public int getDefense() {
        // Only one shell-type bonus and one capacity bonus enter here, because each helper returns
        // the first enabled skill it finds.
        int base = defense + getDefenseCapacityBonus() + getOreBodyDefenseBonus() + getShellArmorBonus() + getDragonScalesBonus();

        // Earth Wyrm Terra Wrap
        base = getEarthWyrmTerraWrapDefenseBonus(base);

        // Fire Wyrm Flame Wrap
        base = getFireWyrmFlameWrapDefenseBonus(base);

        // Add all permanent skill stat bonuses
        base += getMagicWarfareStatBonus();
        // Permanent bonuses are added before the hero floor, so the floor replaces them as well
        // when it is higher.
        base += getMagicDivinityStatBonus();
        base += getMentalWarfareStatBonus();
        base += getBattleDivinityStatBonus();
        base += getDemonLordStatBonus();
        base += getHeroStatBonus();

        // Hero/Villain boost: use whichever is higher (standard growth vs boost)
        base = Math.max(base, heroBoostDefense);

        // Anger skill: +X% DEF
        SkillInstance angerInst = getSkillInstance("anger");
        if (angerInst != null && angerInst.isEnabled()) {
            // The float product is truncated toward zero, so with base 55 and a 20 percent boost
            // the gain is (int) 11.0 = 11, and it is then capped by the level cap.
            int boost = (int) (base * AngerSkill.getStatBoostPercent(angerInst.getLevel()) / 100.0f);
            int cap = AngerSkill.getCapValue(angerInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }

        // Title bonus
        int titleBonus = 0;
        if (this.hasTitle("Ruler of Temperance")) titleBonus += 10;
        if (titleBonus > 0) {
            // Rounded, not truncated: base 55 with the 10 percent title gives Math.round(5.5f) =
            // 6, for 61.
            base += Math.round(base * titleBonus / 100.0f);
        }

        // Rage skill: +X% DEF
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            int boost = (int) (base * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100.0f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }

        // Team boost (before fear penalty)
        int withTeamBoost = applyTeamBoost(base);

        // Fear penalty
        int finalDefense = com.aldeto.mod.core.logic.effect.FearStatCalculator.applyFearToStat(player, withTeamBoost);

        // Wrath skill: ×10
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) {
            // Wrath multiplies the value after the fear penalty, so fear still scales the result
            // before the tenfold jump.
            finalDefense *= 10;
        }

        // Stat Glitch: modifier applied last
        if (com.aldeto.mod.core.logic.StatGlitchManager.isGlitched(this.getPlayer())) {
            // Applied after Wrath, so a modifier of 0.5 on 1200 gives 600; Math.round on a float
            // returns an int here.
            finalDefense = java.lang.Math.round(finalDefense * com.aldeto.mod.core.logic.StatGlitchManager.getModifier(this.getPlayer()));
        }

        // Final clamp; for example 12000 multiplied by Wrath is 120000, which returns 99999.
        return java.lang.Math.min(finalDefense, 99999);
    }

    /**
     * Defense without hero boost, team boost and fear penalty.
     */
    public int getMaxDefense() {
        // Same chain as getDefense except that the hero floor, team boost and fear penalty are
        // skipped, so this value can be higher or lower than getDefense.
        int base = defense + getDefenseCapacityBonus() + getOreBodyDefenseBonus() + getShellArmorBonus() + getDragonScalesBonus();
        base = getEarthWyrmTerraWrapDefenseBonus(base);
        base = getFireWyrmFlameWrapDefenseBonus(base);
        base += getMagicWarfareStatBonus();
        base += getMagicDivinityStatBonus();
        base += getMentalWarfareStatBonus();
        base += getBattleDivinityStatBonus();
        base += getDemonLordStatBonus();
        base += getHeroStatBonus();
        // Anger skill: +X% DEF
        SkillInstance angerInst = getSkillInstance("anger");
        if (angerInst != null && angerInst.isEnabled()) {
            int boost = (int) (base * AngerSkill.getStatBoostPercent(angerInst.getLevel()) / 100.0f);
            int cap = AngerSkill.getCapValue(angerInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }
        // Title bonus
        int titleBonus = 0;
        if (this.hasTitle("Ruler of Temperance")) titleBonus += 10;
        if (titleBonus > 0) {
            base += Math.round(base * titleBonus / 100.0f);
        }

        // Rage
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            int boost = (int) (base * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100.0f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }

        // Wrath
        SkillInstance wrathInst = getSkillInstance("wrath");
        // Wrath and Stat Glitch still apply here, so this maximum reflects those active skills.
        if (wrathInst != null && wrathInst.isEnabled()) base *= 10;

        // Stat Glitch
        if (com.aldeto.mod.core.logic.StatGlitchManager.isGlitched(this.getPlayer())) {
            base = java.lang.Math.round(base * com.aldeto.mod.core.logic.StatGlitchManager.getModifier(this.getPlayer()));
        }
        // Same 99999 clamp as the effective getter.
        return java.lang.Math.min(base, 99999);
    }

    /**
     * Checks heavy_armor, then hard_armor, then shell and returns the first enabled one; a
     * disabled higher skill falls through to the next, and none enabled yields 0.
     */
    private int getShellArmorBonus() {
        SkillInstance heavy = getSkillInstance("heavy_armor");
        if (heavy != null && heavy.isEnabled()) return HeavyArmorSkill.getDefensePlusCorrection(heavy.getLevel());

        SkillInstance hard = getSkillInstance("hard_armor");
        if (hard != null && hard.isEnabled()) return HardArmorSkill.getDefensePlusCorrection(hard.getLevel());

        SkillInstance shell = getSkillInstance("shell");
        if (shell != null && shell.isEnabled()) return ShellSkill.getDefensePlusCorrection(shell.getLevel());

        return 0;
    }

    private int getOreBodyDefenseBonus() {
        // Delegates to the ore body skill with the player; the value is added flat to defense
        // before any percentage.
        return com.aldeto.mod.core.skill.impl.passive.OreBodySkill.getActiveOreBodyDefenseBonus(player);
    }

    private int getDragonScalesBonus() {
        // Dragon scales add to both defense and resistance, since getResistance calls this too.
        return com.aldeto.mod.core.skill.impl.passive.DragonScalesSkill.getActiveDragonScalesBonus(player);
    }

    /**
     * Stored value without any bonus, for saving or display.
     */
    public int getRawDefense() {
        return defense;
    }

    // === Capacity skill helpers ===

    private int getDefenseCapacityBonus() {
        // Returns the active defense capacity bonus for the best defense path skill
        SkillInstance sh = getSkillInstance("stronghold");
        // Order is stronghold, sturdy, solidity; with stronghold disabled but sturdy enabled,
        // sturdy's correction is used.
        if (sh != null && sh.isEnabled()) return StrongholdSkill.getDefensePlusCorrection(sh.getLevel());
        SkillInstance sturdy = getSkillInstance("sturdy");
        if (sturdy != null && sturdy.isEnabled()) return SturdySkill.getDefensePlusCorrection(sturdy.getLevel());
        SkillInstance sol = getSkillInstance("solidity");
        if (sol != null && sol.isEnabled()) return SoliditySkill.getDefensePlusCorrection(sol.getLevel());
        return 0;
    }

    public void awardDefenseCapacityDamageExp(float damage) {
        // No work on a null player, when player.m_9236_().f_46443_ is true, or for zero or
        // negative damage.
        if (player == null || player.m_9236_().f_46443_ || damage <= 0) return;
        // Rounded up before adding, so a hit of 0.2 counts as 1 and 5.1 counts as 6.
        physicalDamageTakenTotal += (int) Math.ceil(damage);
        // Natural Solidity grant at 2000 damage taken (skip if a higher defense path skill is held)
        if (!hasSkill("sturdy") && !hasSkill("stronghold"))
            tryGrantNaturalSkill("solidity", 2000, physicalDamageTakenTotal);
        // hasSkill above checks ownership regardless of enabled state, while experience goes only
        // to the first enabled skill in the order stronghold, sturdy, solidity; each early return
        // keeps one hit from feeding two skills.
        SkillInstance sh = getSkillInstance("stronghold");
        if (sh != null && sh.isEnabled()) { StrongholdSkill.awardDamageExp(player, sh, damage); return; }
        SkillInstance sturdy = getSkillInstance("sturdy");
        if (sturdy != null && sturdy.isEnabled()) { SturdySkill.awardDamageExp(player, sturdy, damage); return; }
        SkillInstance sol = getSkillInstance("solidity");
        if (sol != null && sol.isEnabled()) SoliditySkill.awardDamageExp(player, sol, damage);
    }

    public void awardDefenseCapacityCombatGrowthExp() {
        // Same guard and same single-recipient order as the damage award, without a damage total
        // or natural grant.
        if (player == null || player.m_9236_().f_46443_) return;
        SkillInstance sh = getSkillInstance("stronghold");
        if (sh != null && sh.isEnabled()) { StrongholdSkill.awardCombatGrowthExp(player, sh); return; }
        SkillInstance sturdy = getSkillInstance("sturdy");
        if (sturdy != null && sturdy.isEnabled()) { SturdySkill.awardCombatGrowthExp(player, sturdy); return; }
        SkillInstance sol = getSkillInstance("solidity");
        if (sol != null && sol.isEnabled()) SoliditySkill.awardCombatGrowthExp(player, sol);
    }

    /** Reads the growth correction of the active defense capacity skill and applies it to the real stat. */
    public void applyDefenseGrowthCorrection() {
        // Only stronghold or sturdy supply a growth correction; solidity alone leaves the bonus at
        // 0 and nothing changes.
        if (player == null || player.m_9236_().f_46443_) return;
        int bonus = 0;
        SkillInstance sh = getSkillInstance("stronghold");
        if (sh != null && sh.isEnabled()) bonus = StrongholdSkill.getGrowthCorrection(sh.getLevel());
        else {
            SkillInstance sturdy = getSkillInstance("sturdy");
            if (sturdy != null && sturdy.isEnabled()) bonus = SturdySkill.getGrowthCorrection(sturdy.getLevel());
        }
        // A zero or negative correction is ignored, so the raw stat never drops here.
        if (bonus > 0) {
            // Raises the stored raw defense permanently and records the same amount through
            // addDefenseGrowthBonus; repeated calls add again each time.
            defense += bonus;
            addDefenseGrowthBonus(bonus);
        }
    }

    /**
     * Overwrites the raw value with no bounds check; derived bonuses are recomputed on the next
     * getter call.
     */
    public void setDefense(int defense) {
        this.defense = defense;
    }

    // === Magic getters ===

    public int getMagic() {
        // Magic takes no shell, ore or dragon bonus, only the capacity bonus from the magic path.
        int base = magic + getMagicCapacityBonus();
        int titleBonus = 0;
        if (this.hasTitle("Ruler of Pride"))  titleBonus += 10;
        if (this.hasTitle("Ruler of Wisdom")) titleBonus += 10;
        // Pride and Wisdom stack to 20 percent: base 50 gives Math.round(10.0f) = 10, for 60.
        if (titleBonus > 0) {
            base += java.lang.Math.round(base * titleBonus / 100.0f);
        }
        // Add all permanent skill stat bonuses
        base += getMagicWarfareStatBonus();
        base += getMagicDivinityStatBonus();
        base += getMentalWarfareStatBonus();
        base += getBattleDivinityStatBonus();
        base += getDemonLordStatBonus();
        base += getHeroStatBonus();

        // Hero/Villain boost: use whichever is higher
        base = java.lang.Math.max(base, heroBoostMagic);

        // Rage skill: +X% MAG
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            // Anger is not applied to magic; only Rage adds a capped percentage here.
            int boost = (int) (base * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100.0f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = java.lang.Math.min(boost, cap);
            base += boost;
        }

        // Team boost (before fear penalty)
        int withTeamBoost = com.aldeto.mod.core.evolution.PlayerSpiderData.this.applyTeamBoost(base);

        // Fear penalty
        int finalMagic = com.aldeto.mod.core.logic.effect.FearStatCalculator.applyFearToStat(player, withTeamBoost);

        // Wrath skill: ×10
        SkillInstance wrathInst = getSkillInstance("wrath");
        // Same post-fear Wrath multiplier as defense.
        if (wrathInst != null && wrathInst.isEnabled()) {
            finalMagic *= 10;
        }

        // Stat Glitch: modifier applied last
        if (com.aldeto.mod.core.logic.StatGlitchManager.isGlitched(this.getPlayer())) {
            finalMagic = java.lang.Math.round(finalMagic * com.aldeto.mod.core.logic.StatGlitchManager.getModifier(this.getPlayer()));
        }

        // Clamped to 99999 like the other stats.
        return java.lang.Math.min(finalMagic, 99999);
    }

    /**
     * Magic without hero boost, team boost and fear penalty.
     */
    public int getMaxMagic() {
        // Rage is applied before the permanent bonuses here, while getMagic adds those bonuses
        // first, so Rage works on a smaller base in this method.
        int base = magic + getMagicCapacityBonus();
        int titleBonus = 0;
        if (this.hasTitle("Ruler of Pride"))  titleBonus += 10;
        if (this.hasTitle("Ruler of Wisdom")) titleBonus += 10;
        if (titleBonus > 0) {
            base += java.lang.Math.round(base * titleBonus / 100.0f);
        }
        // Rage
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            int boost = (int) (base * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100.0f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = java.lang.Math.min(boost, cap);
            base += boost;
        }
        // Add all permanent skill stat bonuses
        int finalMagic = base
                + getMagicWarfareStatBonus()
                + getMagicDivinityStatBonus()
                + getMentalWarfareStatBonus()
                + getBattleDivinityStatBonus()
                + getDemonLordStatBonus()
                + getHeroStatBonus();

        // Wrath
        SkillInstance wrathInst = getSkillInstance("wrath");
        // Wrath multiplies the total including the permanent bonuses.
        if (wrathInst != null && wrathInst.isEnabled()) finalMagic *= 10;

        // Stat Glitch
        if (com.aldeto.mod.core.logic.StatGlitchManager.isGlitched(this.getPlayer())) {
            finalMagic = java.lang.Math.round(finalMagic * com.aldeto.mod.core.logic.StatGlitchManager.getModifier(this.getPlayer()));
        }
        return java.lang.Math.min(finalMagic, 99999);
    }

    /**
     * Stored magic value that the growth correction raises.
     */
    public int getRawMagic() {
        return magic;
    }

    private int getMagicCapacityBonus() {
        // Order is celestial_power, deva, monk, technique_user, and only the first enabled skill's
        // correction counts.
        SkillInstance celestial = getSkillInstance("celestial_power");
        if (celestial != null && celestial.isEnabled())
            return com.aldeto.mod.core.skill.impl.stat.CelestialPowerSkill.getMagicPlusCorrection(celestial.getLevel());
        SkillInstance deva = getSkillInstance("deva");
        if (deva != null && deva.isEnabled())
            return com.aldeto.mod.core.skill.impl.stat.DevaSkill.getMagicPlusCorrection(deva.getLevel());
        SkillInstance monk = getSkillInstance("monk");
        if (monk != null && monk.isEnabled())
            return com.aldeto.mod.core.skill.impl.stat.MonkSkill.getMagicPlusCorrection(monk.getLevel());
        SkillInstance tu = getSkillInstance("technique_user");
        if (tu != null && tu.isEnabled())
            return com.aldeto.mod.core.skill.impl.stat.TechniqueUserSkill.getMagicPlusCorrection(tu.getLevel());
        return 0;
    }

    public void awardMagicCapacityDamageExp(float damage) {
        // Same guard as the defense award: null player, the level flag, or non-positive damage end
        // the call.
        if (player == null || player.m_9236_().f_46443_ || damage <= 0) return;
        // Counts damage dealt, unlike the defense and resistance totals, which count damage taken.
        magicDamageDealtTotal += (int) Math.ceil(damage);
        // Natural Technique User grant at 2000 magic damage (skip if a higher magic path skill is held)
        if (!hasSkill("monk") && !hasSkill("deva") && !hasSkill("celestial_power"))
            tryGrantNaturalSkill("technique_user", 2000, magicDamageDealtTotal);
        // Experience goes to deva, else monk, else technique_user; celestial_power is not in this
        // list, so it gets no damage experience from this method.
        SkillInstance deva = getSkillInstance("deva");
        if (deva != null && deva.isEnabled()) { DevaSkill.awardDamageExp(player, deva, damage); return; }
        SkillInstance monk = getSkillInstance("monk");
        if (monk != null && monk.isEnabled()) { MonkSkill.awardDamageExp(player, monk, damage); return; }
        SkillInstance tu = getSkillInstance("technique_user");
        if (tu != null && tu.isEnabled()) TechniqueUserSkill.awardDamageExp(player, tu, damage);
    }

    public void awardMagicCapacityCombatGrowthExp() {
        // Same recipient order as the damage award.
        if (player == null || player.m_9236_().f_46443_) return;
        SkillInstance deva = getSkillInstance("deva");
        if (deva != null && deva.isEnabled()) { DevaSkill.awardCombatGrowthExp(player, deva); return; }
        SkillInstance monk = getSkillInstance("monk");
        if (monk != null && monk.isEnabled()) { MonkSkill.awardCombatGrowthExp(player, monk); return; }
        SkillInstance tu = getSkillInstance("technique_user");
        if (tu != null && tu.isEnabled()) TechniqueUserSkill.awardCombatGrowthExp(player, tu);
    }

    /** Reads the active magic growth correction and applies it (subject to Divinity multiplier). */
    public void applyMagicGrowthCorrection() {
        // Growth comes from celestial_power, else deva, else monk; technique_user gives no growth
        // correction here.
        if (player == null || player.m_9236_().f_46443_) return;
        int bonus = 0;
        SkillInstance celestial = getSkillInstance("celestial_power");
        if (celestial != null && celestial.isEnabled()) {
            bonus = com.aldeto.mod.core.skill.impl.stat.CelestialPowerSkill.getGrowthCorrection(celestial.getLevel());
        } else {
            SkillInstance deva = getSkillInstance("deva");
            if (deva != null && deva.isEnabled()) bonus = DevaSkill.getGrowthCorrection(deva.getLevel());
            else {
                SkillInstance monk = getSkillInstance("monk");
                if (monk != null && monk.isEnabled()) bonus = MonkSkill.getGrowthCorrection(monk.getLevel());
            }
        }
        // Divinity multiplies growth corrections
        SkillInstance divinity = getSkillInstance("magic_divinity");
        // The multiplier applies only when magic_divinity is enabled and a positive correction
        // exists.
        if (divinity != null && divinity.isEnabled() && bonus > 0) {
            // With a divinity value of 0.5, a correction of 4 becomes (int)(4 * 1.5f) = 6; a value
            // of 0 or below leaves it unchanged.
            float multiplier = 1.0f + getMagicDivinityGrowthMultiplier();
            if (multiplier > 1.0f) bonus = (int)(bonus * multiplier);
        }
        // Raises the stored magic permanently and records the amount through addMagicGrowthBonus.
        if (bonus > 0) {
            magic += bonus;
            addMagicGrowthBonus(bonus);
        }
    }

    /**
     * Overwrites the stored magic with no bounds check.
     */
    public void setMagic(int magic) {
        this.magic = magic;
    }

    // === Resistance getters ===

    public int getResistance() {
        // Dragon scales and the Earth Wyrm wrap enter resistance as well as defense; Fire Wyrm
        // does not.
        int base = resistance + getResistanceCapacityBonus() + getDragonScalesBonus();

        // Earth Wyrm Terra Wrap
        base = getEarthWyrmTerraWrapResistBonus(base);

        // All three titles stack: base 100 with Pride, Wisdom and Temperance gets 30 percent, for
        // 130.
        int titleBonus = 0;
        if (this.hasTitle("Ruler of Pride"))       titleBonus += 10;
        if (this.hasTitle("Ruler of Wisdom"))      titleBonus += 10;
        if (this.hasTitle("Ruler of Temperance"))  titleBonus += 10;
        if (titleBonus > 0) {
            base += java.lang.Math.round(base * titleBonus / 100.0f);
        }
        // Add all permanent skill stat bonuses
        base += getMagicWarfareStatBonus();
        base += getMagicDivinityStatBonus();
        base += getMentalWarfareStatBonus();
        base += getBattleDivinityStatBonus();
        base += getDemonLordStatBonus();
        base += getHeroStatBonus();

        // Hero/Villain boost: use whichever is higher
        base = java.lang.Math.max(base, heroBoostResistance);

        // Rage skill: +X% RES
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            // Only Rage adds a percentage to resistance, capped by its level cap as in the other
            // stats.
            int boost = (int) (base * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100.0f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = java.lang.Math.min(boost, cap);
            base += boost;
        }

        // Team boost (before fear penalty)
        int withTeamBoost = com.aldeto.mod.core.evolution.PlayerSpiderData.this.applyTeamBoost(base);

        // Fear penalty
        int finalResistance = com.aldeto.mod.core.logic.effect.FearStatCalculator.applyFearToStat(player, withTeamBoost);

        // Wrath skill: ×10
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) {
            finalResistance *= 10;
        }

        // Stat Glitch: modifier applied last
        if (com.aldeto.mod.core.logic.StatGlitchManager.isGlitched(this.getPlayer())) {
            finalResistance = java.lang.Math.round(finalResistance * com.aldeto.mod.core.logic.StatGlitchManager.getModifier(this.getPlayer()));
        }

        // Team boost, fear, Wrath and Stat Glitch ran in the same order as for defense before this
        // clamp.
        return java.lang.Math.min(finalResistance, 99999);
    }

    public int getMaxResistance() {
        // As with getMaxMagic, Rage here comes before the permanent bonuses, the reverse of the
        // effective getter.
        int base = resistance + getResistanceCapacityBonus() + getDragonScalesBonus();
        base = getEarthWyrmTerraWrapResistBonus(base);
        int titleBonus = 0;
        if (this.hasTitle("Ruler of Pride"))      titleBonus += 10;
        if (this.hasTitle("Ruler of Wisdom"))     titleBonus += 10;
        if (this.hasTitle("Ruler of Temperance")) titleBonus += 10;
        if (titleBonus > 0) {
            base += java.lang.Math.round(base * titleBonus / 100.0f);
        }
        // Rage
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            int boost = (int) (base * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100.0f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = java.lang.Math.min(boost, cap);
            base += boost;
        }
        // Add all permanent skill stat bonuses
        int finalResistance = base
                + getMagicWarfareStatBonus()
                + getMagicDivinityStatBonus()
                + getMentalWarfareStatBonus()
                + getBattleDivinityStatBonus()
                + getDemonLordStatBonus()
                + getHeroStatBonus();

        // Wrath
        SkillInstance wrathInst = getSkillInstance("wrath");
        // Wrath and Stat Glitch still apply to this maximum.
        if (wrathInst != null && wrathInst.isEnabled()) finalResistance *= 10;

        // Stat Glitch
        if (com.aldeto.mod.core.logic.StatGlitchManager.isGlitched(this.getPlayer())) {
            finalResistance = java.lang.Math.round(finalResistance * com.aldeto.mod.core.logic.StatGlitchManager.getModifier(this.getPlayer()));
        }
        return java.lang.Math.min(finalResistance, 99999);
    }

    public int getRawResistance() {
        return resistance;
    }

    private int getResistanceCapacityBonus() {
        // Order is celestial_power, sanctum, talisman, protection; the first enabled skill's
        // correction is the only one used.
        SkillInstance celestial = getSkillInstance("celestial_power");
        if (celestial != null && celestial.isEnabled())
            return com.aldeto.mod.core.skill.impl.stat.CelestialPowerSkill.getResistancePlusCorrection(celestial.getLevel());
        SkillInstance sanctum = getSkillInstance("sanctum");
        if (sanctum != null && sanctum.isEnabled()) return SanctumSkill.getResistancePlusCorrection(sanctum.getLevel());
        SkillInstance talisman = getSkillInstance("talisman");
        if (talisman != null && talisman.isEnabled()) return TalismanSkill.getResistancePlusCorrection(talisman.getLevel());
        SkillInstance prot = getSkillInstance("protection");
        if (prot != null && prot.isEnabled()) return ProtectionSkill.getResistancePlusCorrection(prot.getLevel());
        return 0;
    }

    public void awardResistanceCapacityDamageExp(float damage) {
        // Same guard as the other award methods.
        if (player == null || player.m_9236_().f_46443_ || damage <= 0) return;
        // Counts magic damage taken; the 2000 threshold for protection is checked against this
        // total.
        magicDamageTakenTotal += (int) Math.ceil(damage);
        // Natural Protection grant at 2000 magic damage taken (skip if a higher RES path skill is held)
        if (!hasSkill("talisman") && !hasSkill("sanctum") && !hasSkill("celestial_power"))
            tryGrantNaturalSkill("protection", 2000, magicDamageTakenTotal);
        // Experience goes to sanctum, else talisman, else protection; celestial_power is not
        // checked, and each early return stops a second award.
        SkillInstance sanctum = getSkillInstance("sanctum");
        if (sanctum != null && sanctum.isEnabled()) { SanctumSkill.awardDamageExp(player, sanctum, damage); return; }
        SkillInstance talisman = getSkillInstance("talisman");
        if (talisman != null && talisman.isEnabled()) { TalismanSkill.awardDamageExp(player, talisman, damage); return; }
        SkillInstance prot = getSkillInstance("protection");
        if (prot != null && prot.isEnabled()) ProtectionSkill.awardDamageExp(player, prot, damage);
    }

}
