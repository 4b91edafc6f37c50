package com.aldeto.mod.core.evolution;
import com.aldeto.mod.core.logic.effect.FearStatCalculator;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.active.WyrmBarrierSkill;
import com.aldeto.mod.core.skill.impl.enhancement.EnhancementSkills;
import com.aldeto.mod.core.skill.impl.leadership.CooperationSkill;
import com.aldeto.mod.core.skill.impl.other.AngerSkill;
import com.aldeto.mod.core.skill.impl.other.RageSkill;
import com.aldeto.mod.core.skill.impl.passive.DragonScalesSkill;
import com.aldeto.mod.core.skill.impl.passive.HardArmorSkill;
import com.aldeto.mod.core.skill.impl.passive.HeavyArmorSkill;
import com.aldeto.mod.core.skill.impl.passive.HitSkill;
import com.aldeto.mod.core.skill.impl.passive.OreBodySkill;
import com.aldeto.mod.core.skill.impl.passive.ShellSkill;
import com.aldeto.mod.core.skill.impl.stat.CelestialPowerSkill;
import com.aldeto.mod.core.skill.impl.stat.FortitudeSkill;
import com.aldeto.mod.core.skill.impl.stat.HerculeanStrengthSkill;
import com.aldeto.mod.core.skill.impl.stat.MagicHoardSkill;
import com.aldeto.mod.core.skill.impl.stat.MagicMassSkill;
import com.aldeto.mod.core.skill.impl.stat.SoliditySkill;
import com.aldeto.mod.core.skill.impl.stat.StrengthSkill;
import com.aldeto.mod.core.skill.impl.stat.StrongholdSkill;
import com.aldeto.mod.core.skill.impl.stat.SturdySkill;
import com.aldeto.mod.core.skill.impl.stat.UltimateMagicSkill;
import java.util.Set;
import java.util.UUID;
import net.minecraft.world.entity.player.Player;

/**
 * Holds one player's base stats and MP, and derives the final attack and defense values from
 * skills, titles, team size and status effects.
 */
public class PlayerSpiderData implements SpiderEvolver {
    private final Player player;
    private int currentMP;
    private int maxMP = 10;
    private int attack = 10, defense = 10, speed = 10;
    private int heroBoostAttack = 0;
    private int heroBoostDefense = 0;
    // Per-tick caches of computed stats (tick -1 = invalidated)
    private int cachedMaxMTick = -1;
    private int cachedAttack = 0;
    private int cachedAttackTick = -1;
    private int cachedDefense = 0;
    private int cachedDefenseTick = -1;
    private int cachedMaxStatMTick = -1;
    private int cachedMaxStatAttack = 0;
    private int cachedMaxStatAttackTick = -1;
    private int cachedMaxStatDefense = 0;
    private int cachedMaxStatDefenseTick = -1;
    private void awardMagicCapacityConsumeExp(int mpSpent) {
        // Exp goes only to the highest enabled skill, never to more than one. If none is enabled,
        // nothing is awarded.
        if (player == null || player.m_9236_().f_46443_) return;
        // Priority: Ultimate Magic > Magic Hoard > Magic Mass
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
    private void awardMagicCapacityGrowthCycleExp() {
        if (player == null || player.m_9236_().f_46443_) return;
        // Priority: Ultimate Magic > Magic Hoard > Magic Mass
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
    private void awardMagicCapacityGrowthBonusExp() {
        // Same priority as the other magic capacity awards: Ultimate Magic > Magic Hoard > Magic
        // Mass.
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
    // Extra speed on growth: Skanda gives 10 per level, Acceleration gives 1
    public void applySpeedGrowthCorrection() {
        // Both bonuses stack. Skanda level 3 plus Acceleration gives 30 + 1 = 31.
        if (player == null || player.m_9236_().f_46443_) return;
        int bonus = 0;
        SkillInstance skanda = getSkillInstance("skanda");
        if (skanda != null && skanda.isEnabled()) bonus += skanda.getLevel() * 10;
        SkillInstance acceleration = getSkillInstance("acceleration");
        if (acceleration != null && acceleration.isEnabled()) bonus++;
        // This changes the stored base speed permanently. It is meant to run once per growth, not
        // per tick.
        if (bonus > 0) speed += bonus;
    }
    public void applyMagicCapacityGrowthCorrection() {
        if (player == null || player.m_9236_().f_46443_) return;
        // Only the highest skill applies:
        // Celestial Power > Ultimate Magic > Magic Hoard
        int bonus = 0;
        SkillInstance celestial = getSkillInstance("celestial_power");
        if (celestial != null && celestial.isEnabled()) {
            bonus = CelestialPowerSkill.getGrowthCorrection(celestial.getLevel());
        } else {
            SkillInstance ultimate = getSkillInstance("ultimate_magic");
            if (ultimate != null && ultimate.isEnabled()) {
                bonus = UltimateMagicSkill.getGrowthCorrection(ultimate.getLevel());
            } else {
                SkillInstance hoard = getSkillInstance("magic_hoard");
                if (hoard != null && hoard.isEnabled()) {
                    bonus = MagicHoardSkill.getGrowthCorrection(hoard.getLevel());
                }
            }
        }
        // Magic Mass gives no growth correction. Only the three skills above are checked.
        if (bonus > 0) maxMP += bonus;
    }
    // ===== Growth System =====
    public void setMaxMP(int mp) { maxMP = mp; cachedMaxMTick = -1; cachedMaxStatMTick = -1; currentMP = Math.min(currentMP, getMaxMP()); }
    // ===== Team Boost (Cooperation) =====
    private float getTeamBoostMultiplier() {
        if (player == null) return 0f;
        Set<UUID> members = CooperationSkill.getTeamMembers(player);
        // A team of one, or a null set, gives no boost.
        if (members != null && members.size() > 1) {
            int otherMembers = members.size() - 1;
            // E.g. 4 members gives 3%.
            return 0.01f * otherMembers; // 1% per other member
        }
        return 0f;
    }
    private int applyTeamBoost(int baseValue) {
        // Zero or negative values are returned unchanged.
        if (baseValue <= 0) return baseValue;
        float multiplier = getTeamBoostMultiplier();
        if (multiplier <= 0f) return baseValue;
        // Rounded, e.g. 200 at 3% gives 206.
        return baseValue + Math.round(baseValue * multiplier);
    }
    // ===== Attack =====
    public int getAttack() {
        int tick = (player != null) ? player.f_19797_ : -1;
        if (tick == cachedAttackTick) return cachedAttack;
        // Order matters. Flat bonuses, then the flame wrap, then the hero floor, then the
        // percentage boosts. Each percentage step works on the result of the one before it.
        int base = attack + getAttackCapacityBonus() + getDestructionEnhancementAttackBonus()
                 + getMagicWarfareStatBonus() + getMagicDivinityStatBonus() + getMentalWarfareStatBonus()
                 + getBattleDivinityStatBonus() + getDemonLordStatBonus() + getHeroStatBonus() + getWyrmPowerStatBonus() + getDragonPowerStatBonus();
        base = getFireWyrmFlameWrapAttackBonus(base);
        // heroBoostAttack is a floor, not an addition. With base 80 and heroBoostAttack 120, base
        // becomes 120.
        base = Math.max(base, heroBoostAttack);
        // Ruler titles: +10% each
        if (hasTitle("Ruler of Wrath")) base += Math.round(base * 10 / 100f);
        if (hasTitle("Ruler of Greed")) base += Math.round(base * 10 / 100f);
        // Anger: percentage boost, capped
        SkillInstance angerInst = getSkillInstance("anger");
        if (angerInst != null && angerInst.isEnabled()) {
            // Truncated before the cap, e.g. 155 at 10% gives 15. Anger runs before Rage, so Rage
            // scales the Anger-boosted value.
            int boost = (int)(base * AngerSkill.getStatBoostPercent(angerInst.getLevel()) / 100f);
            int cap = AngerSkill.getCapValue(angerInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }
        // Rage: percentage boost, capped
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            int boost = (int)(base * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }
        // Team boost, fear and blight blood come after all boosts and before Wrath, so Wrath
        // multiplies the penalized value.
        int withTeamBoost = applyTeamBoost(base);
        int finalAttack = FearStatCalculator.applyFearToStat(player, withTeamBoost);
        finalAttack = applyBlightBloodToStat(finalAttack);
        // Wrath: x10
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) {
            finalAttack *= 10;
        }
        float glitchMod = getGlitchModifier();
        if (glitchMod != 1.0f) finalAttack = Math.round(finalAttack * glitchMod);
        // Cap at 99999
        finalAttack = Math.min(finalAttack, 99999);
        cachedAttackTick = tick;
        cachedAttack = finalAttack;
        return finalAttack;
    }
    public int getMaxAttack() {
        int tick = (player != null) ? player.f_19797_ : -1;
        if (tick == cachedMaxStatAttackTick) return cachedMaxStatAttack;
        // Same pipeline as getAttack, but without the heroBoostAttack floor, team boost, fear or
        // blight blood. It is the unpenalized ceiling, not the current value.
        int base = attack + getAttackCapacityBonus() + getDestructionEnhancementAttackBonus()
                 + getMagicWarfareStatBonus() + getMagicDivinityStatBonus() + getMentalWarfareStatBonus()
                 + getBattleDivinityStatBonus() + getDemonLordStatBonus() + getHeroStatBonus() + getWyrmPowerStatBonus() + getDragonPowerStatBonus();
        base = getFireWyrmFlameWrapAttackBonus(base);
        if (hasTitle("Ruler of Wrath")) base += Math.round(base * 10 / 100f);
        if (hasTitle("Ruler of Greed")) base += Math.round(base * 10 / 100f);
        SkillInstance angerInst = getSkillInstance("anger");
        if (angerInst != null && angerInst.isEnabled()) {
            int boost = (int)(base * AngerSkill.getStatBoostPercent(angerInst.getLevel()) / 100f);
            int cap = AngerSkill.getCapValue(angerInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            int boost = (int)(base * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }
        // Wrath: x10
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) {
            base *= 10;
        }
        float glitchMod = getGlitchModifier();
        if (glitchMod != 1.0f) base = Math.round(base * glitchMod);
        base = Math.min(base, 99999);
        cachedMaxStatAttackTick = tick;
        cachedMaxStatAttack = base;
        return base;
    }
    public int getRawAttack() { return attack; }
    // Vampires suffer a 20% stat penalty unless they are the Progenitor, have stockpiled human blood,
    // or drank human blood within the last 1200 ticks. Server side only.
    private double getBlightBloodMultiplier() {
        if (player == null || player.m_9236_().f_46443_) return 1.0;
        SkillInstance vampireInst = getSkillInstance("vampire");
        if (vampireInst == null) return 1.0;
        if (hasTitle("Progenitor")) return 1.0;
        if (getHumanBloodStockpile() > 0) return 1.0;
        // Never drank human blood
        if (getLastHumanBloodDrinkTick() == Integer.MIN_VALUE) return 0.8;
        int ticksSinceLast = player.f_19797_ - getLastHumanBloodDrinkTick();
        // 1200 ticks is one minute at 20 ticks per second.
        if (ticksSinceLast < 1200) return 1.0;
        return 0.8;
    }
    private int applyBlightBloodToStat(int baseStat) {
        double multiplier = getBlightBloodMultiplier();
        // The result is truncated, e.g. 99 * 0.8 = 79.2 becomes 79.
        return (int)(baseStat * multiplier);
    }
    // Attack bonus from the highest capacity skill (Fortitude > Herculean Strength > Strength)
    private int getAttackCapacityBonus() {
        SkillInstance fort = getSkillInstance("fortitude");
        if (fort != null && fort.isEnabled()) return FortitudeSkill.getAttackPlusCorrection(fort.getLevel());
        SkillInstance hercStr = getSkillInstance("herculean_strength");
        if (hercStr != null && hercStr.isEnabled()) return HerculeanStrengthSkill.getAttackPlusCorrection(hercStr.getLevel());
        SkillInstance str = getSkillInstance("strength");
        if (str != null && str.isEnabled()) return StrengthSkill.getAttackPlusCorrection(str.getLevel());
        return 0;
    }
    public int getDestructionEnhancementAttackBonus() {
        return EnhancementSkills.getDestructionAttackBonus(this);
    }
    /** Awards attack capacity skill exp for dealt damage and tracks KumoPhysDmgDealt / KumoMeleeAttacks. */
    public void awardAttackCapacityDamageExp(float damage) {
        if (player == null || player.m_9236_().f_46443_) return;
        if (damage <= 0) return;
        int totalInt = getPDataInt("KumoPhysDmgDealt", 0);
        // Each hit adds at least 1 to the total, e.g. 0.2 damage counts as 1.
        int newTotal = totalInt + (int) Math.ceil(damage);
        setPDataInt("KumoPhysDmgDealt", newTotal);
        int hitCount = getPDataInt("KumoMeleeAttacks", 0) + 1;
        setPDataInt("KumoMeleeAttacks", hitCount);
        // Hit is offered at 100 melee attacks. Strength is offered at 2000 total physical damage.
        // Both counters keep growing after the skill is granted.
        if (!hasSkill("hit")) tryGrantNaturalSkill("hit", 100, hitCount);
        // Strength is only granted naturally if no higher attack capacity skill is owned
        if (!hasSkill("herculean_strength") && !hasSkill("fortitude")) {
            tryGrantNaturalSkill("strength", 2000, newTotal);
        }
        // Priority: Fortitude > Herculean Strength > Strength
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
        SkillInstance hitInst = getSkillInstance("hit");
        if (hitInst != null && hitInst.isEnabled()) {
            HitSkill.awardDamageExp(this, hitInst, damage);
        }
    }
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
    public void applyAttackGrowthCorrection() {
        if (player == null || player.m_9236_().f_46443_) return;
        // Strength has no growth correction here. Only Fortitude or Herculean Strength adds to the
        // stored attack.
        int bonus = 0;
        SkillInstance fort = getSkillInstance("fortitude");
        if (fort != null && fort.isEnabled()) bonus = FortitudeSkill.getGrowthCorrection(fort.getLevel());
        else {
            SkillInstance herc = getSkillInstance("herculean_strength");
            if (herc != null && herc.isEnabled()) {
                bonus = HerculeanStrengthSkill.getGrowthCorrection(herc.getLevel());
            }
        }
        // This writes the base attack directly without resetting the caches. The new value shows
        // from the next tick on.
        if (bonus > 0) attack += bonus;
    }
    /**
     * Both attack caches are reset, so the new base is seen in the same tick.
     */
    public void setAttack(int baseAttack) { attack = baseAttack; cachedAttackTick = -1; cachedMaxStatAttackTick = -1; }
    // ===== Defense =====
    public int getDefense() {
        int tick = (player != null) ? player.f_19797_ : -1;
        if (tick == cachedDefenseTick) return cachedDefense;
        int base = defense + getDefenseCapacityBonus() + getOreBodyDefenseBonus() + getShellArmorBonus() + getDragonScalesBonus() + getWyrmBarrierBonus();
        base = getEarthWyrmTerraWrapDefenseBonus(base);
        base = getFireWyrmFlameWrapDefenseBonus(base);
        // These stat bonuses are added after the wrap calls, so those calls see only the base,
        // capacity and armor part.
        base += getMagicWarfareStatBonus() + getMagicDivinityStatBonus() + getMentalWarfareStatBonus() + getBattleDivinityStatBonus() + getDemonLordStatBonus() + getHeroStatBonus() + getWyrmPowerStatBonus() + getDragonPowerStatBonus();
        base = Math.max(base, heroBoostDefense);
        // Anger
        SkillInstance angerInst = getSkillInstance("anger");
        if (angerInst != null && angerInst.isEnabled()) {
            int boost = (int)(base * AngerSkill.getStatBoostPercent(angerInst.getLevel()) / 100f);
            int cap = AngerSkill.getCapValue(angerInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }
        // Ruler titles: +10% each
        int titleBonus = 0;
        if (hasTitle("Ruler of Temperance")) titleBonus += 10;
        if (hasTitle("Ruler of Perseverance")) titleBonus += 10;
        // Unlike attack, the defense titles are summed and applied once. With both titles, 100 ->
        // 120, not 121.
        if (titleBonus > 0) base += Math.round(base * titleBonus / 100f);
        // Rage
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            int boost = (int)(base * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }
        int withTeamBoost = applyTeamBoost(base);
        int finalDefense = FearStatCalculator.applyFearToStat(player, withTeamBoost);
        finalDefense = applyBlightBloodToStat(finalDefense);
        // Wrath: x10
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) {
            finalDefense *= 10;
        }
        float glitchMod = getGlitchModifier();
        if (glitchMod != 1.0f) finalDefense = Math.round(finalDefense * glitchMod);
        // Cap.
        finalDefense = Math.min(finalDefense, 99999);
        cachedDefenseTick = tick;
        cachedDefense = finalDefense;
        return finalDefense;
    }
    public int getMaxDefense() {
        int tick = (player != null) ? player.f_19797_ : -1;
        if (tick == cachedMaxStatDefenseTick) return cachedMaxStatDefense;
        // Same pipeline as getDefense, but without the heroBoostDefense floor, team boost, fear or
        // blight blood.
        int base = defense + getDefenseCapacityBonus() + getOreBodyDefenseBonus() + getShellArmorBonus() + getDragonScalesBonus() + getWyrmBarrierBonus();
        base = getEarthWyrmTerraWrapDefenseBonus(base);
        base = getFireWyrmFlameWrapDefenseBonus(base);
        base += getMagicWarfareStatBonus() + getMagicDivinityStatBonus() + getMentalWarfareStatBonus() + getBattleDivinityStatBonus() + getDemonLordStatBonus() + getHeroStatBonus() + getWyrmPowerStatBonus() + getDragonPowerStatBonus();
        SkillInstance angerInst = getSkillInstance("anger");
        if (angerInst != null && angerInst.isEnabled()) {
            int boost = (int)(base * AngerSkill.getStatBoostPercent(angerInst.getLevel()) / 100f);
            int cap = AngerSkill.getCapValue(angerInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }
        int titleBonus = 0;
        if (hasTitle("Ruler of Temperance")) titleBonus += 10;
        if (hasTitle("Ruler of Perseverance")) titleBonus += 10;
        if (titleBonus > 0) base += Math.round(base * titleBonus / 100f);
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            int boost = (int)(base * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }
        // Wrath: x10
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) {
            base *= 10;
        }
        float glitchMod = getGlitchModifier();
        if (glitchMod != 1.0f) base = Math.round(base * glitchMod);
        base = Math.min(base, 99999);
        cachedMaxStatDefenseTick = tick;
        cachedMaxStatDefense = base;
        return base;
    }
    // Defense bonus from the highest armor skill (heavy > hard > shell)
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
        return OreBodySkill.getActiveOreBodyDefenseBonus(player);
    }
    private int getDragonScalesBonus() {
        return DragonScalesSkill.getActiveDragonScalesBonus(player);
    }
    private int getWyrmBarrierBonus() {
        return WyrmBarrierSkill.getActiveWyrmBarrierBonus(player);
    }
    public int getRawDefense() { return defense; }
    // Defense bonus from the highest capacity skill (Stronghold > Sturdy > Solidity)
    private int getDefenseCapacityBonus() {
        SkillInstance sh = getSkillInstance("stronghold");
        if (sh != null && sh.isEnabled()) return StrongholdSkill.getDefensePlusCorrection(sh.getLevel());
        SkillInstance sturdy = getSkillInstance("sturdy");
        if (sturdy != null && sturdy.isEnabled()) return SturdySkill.getDefensePlusCorrection(sturdy.getLevel());
        SkillInstance sol = getSkillInstance("solidity");
        if (sol != null && sol.isEnabled()) return SoliditySkill.getDefensePlusCorrection(sol.getLevel());
        return 0;
    }
}
