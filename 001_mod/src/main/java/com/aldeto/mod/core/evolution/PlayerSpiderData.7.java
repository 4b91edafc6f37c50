package com.aldeto.mod.core.evolution;
import com.aldeto.mod.core.logic.effect.FearStatCalculator;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.other.RageSkill;
import com.aldeto.mod.core.skill.impl.stat.CelestialPowerSkill;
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
 * Per-player spider stats. Defense, magic, resistance and speed are stored as raw values, and the
 * getters stack skill, title and modifier bonuses on top of them. Capacity skills form priority
 * chains where only the first enabled skill counts.
 */
public class PlayerSpiderData implements SpiderEvolver {
    private final Player player;
    /**
     * All four raw stats start at 10. The setters replace them outright, and the growth
     * corrections only ever add to them.
     */
    private int defense = 10;
    private int magic = 10;
    private int resistance = 10;
    private int speed = 10;
    /**
     * Hero boosts act as floors in the getters through Math.max and are never added. The default 0
     * leaves any positive stat unchanged.
     */
    private int heroBoostMagic = 0;
    private int heroBoostResistance = 0;
    private int heroBoostSpeed = 0;
    private int cachedDefenseTick = -1;
    // パフォーマンス最適化: 1tick内での計算結果をキャッシュ
    private int cachedMagic = 0;
    private int cachedMagicTick = -1;
    private int cachedResistance = 0;
    private int cachedResistanceTick = -1;
    private int cachedSpeedTick = -1;
    private int cachedMaxStatDefenseTick = -1;
    private int cachedMaxStatMagicTick = -1;
    private int cachedMaxStatResistanceTick = -1;
    private int cachedMaxStatSpeedTick = -1;
    /**
     * This is subtracted from speed only for human or vampire races, only when positive, and only
     * after every multiplier has been applied.
     */
    private int excessSPYellow = 0;

    public void awardDefenseCapacityDamageExp(float damage) {
        // Nothing is recorded when there is no player, when player.m_9236_().f_46443_ is set, or
        // when damage is zero or negative.
        if (player == null || player.m_9236_().f_46443_ || damage <= 0) return;
        // 累積被物理ダメージを集計
        int physicalDamageTakenTotal = getPDataInt("KumoPhysDmgTaken", 0) + (int) Math.ceil(damage);
        setPDataInt("KumoPhysDmgTaken", physicalDamageTakenTotal);
        // 2,000以上蓄積 + sturdy/stronghold未習得 → solidity自然習得チェック
        if (!hasSkill("sturdy") && !hasSkill("stronghold")) {
            // hasSkill counts owned skills even when they are disabled, so a disabled sturdy or
            // stronghold still blocks this grant. The running total is rechecked on every hit.
            tryGrantNaturalSkill("solidity", 2000, physicalDamageTakenTotal);
        }
        // 防御キャパシティ系スキルの被ダメージ訓練
        // 優先順位: stronghold > sturdy > solidity（有効な上位スキルがあれば下位の経験値を付与しない）
        SkillInstance sh = getSkillInstance("stronghold");
        // The early returns give experience to exactly one skill. A higher skill that is owned but
        // disabled falls through to the next one.
        if (sh != null && sh.isEnabled()) {
            StrongholdSkill.awardDamageExp(player, sh, damage);
            return;
        }
        SkillInstance sturdy = getSkillInstance("sturdy");
        if (sturdy != null && sturdy.isEnabled()) {
            SturdySkill.awardDamageExp(player, sturdy, damage);
            return;
        }
        SkillInstance sol = getSkillInstance("solidity");
        if (sol != null && sol.isEnabled()) {
            SoliditySkill.awardDamageExp(player, sol, damage);
        }
    }

    /**
     * This uses the same stronghold > sturdy > solidity chain as damage experience, with one
     * recipient at most.
     */
    public void awardDefenseCapacityCombatGrowthExp() {
        if (player == null || player.m_9236_().f_46443_) return;
        SkillInstance sh = getSkillInstance("stronghold");
        if (sh != null && sh.isEnabled()) {
            StrongholdSkill.awardCombatGrowthExp(player, sh);
            return;
        }
        SkillInstance sturdy = getSkillInstance("sturdy");
        if (sturdy != null && sturdy.isEnabled()) {
            SturdySkill.awardCombatGrowthExp(player, sturdy);
            return;
        }
        SkillInstance sol = getSkillInstance("solidity");
        if (sol != null && sol.isEnabled()) {
            SoliditySkill.awardCombatGrowthExp(player, sol);
        }
    }

    /**
     * Only stronghold and sturdy supply a growth correction; solidity gives none. A zero or
     * negative bonus leaves defense unchanged.
     */
    public void applyDefenseGrowthCorrection() {
        if (player == null || player.m_9236_().f_46443_) return;
        int bonus = 0;
        SkillInstance sh = getSkillInstance("stronghold");
        if (sh != null && sh.isEnabled()) {
            bonus = StrongholdSkill.getGrowthCorrection(sh.getLevel());
        } else {
            SkillInstance sturdy = getSkillInstance("sturdy");
            if (sturdy != null && sturdy.isEnabled()) {
                bonus = SturdySkill.getGrowthCorrection(sturdy.getLevel());
            }
        }
        if (bonus > 0) defense += bonus;
    }

    /**
     * Setting a tick to -1 makes the next getter call recompute, even within the same tick, as
     * long as the player's tick differs from -1.
     */
    public void setDefense(int defense) {
        this.defense = defense;
        // キャッシュ無効化
        cachedDefenseTick = -1;
        cachedMaxStatDefenseTick = -1;
    }

    /**
     * The order is capacity bonus, title percent, flat stat bonuses, hero floor, Rage, team boost,
     * fear, Blight Blood, Wrath, glitch, then the 99999 cap. Reordering changes results, because
     * each percent step scales everything before it.
     */
    public int getMagic() {
        // パフォーマンス最適化: 同一tick内での再計算を防止
        int tick = (player != null) ? player.f_19797_ : -1;
        if (tick == cachedMagicTick) return cachedMagic;

        int base = magic + getMagicCapacityBonus();

        // 称号ボーナス: 各+10%（合算して一度に適用）
        int titleBonus = 0;
        if (hasTitle("Ruler of Pride")) {
            titleBonus += 10;
        }
        if (hasTitle("Ruler of Wisdom")) {
            titleBonus += 10;
        }
        if (titleBonus > 0) {
            // Titles are summed and applied once. For example, base 200 with Pride and Wisdom
            // gives +20%, which is Math.round(40) = 40, so the result is 240.
            base += Math.round(base * titleBonus / 100f);
        }

        base += getMagicWarfareStatBonus() + getMagicDivinityStatBonus() +
                getMentalWarfareStatBonus() + getBattleDivinityStatBonus() +
                getDemonLordStatBonus() + getHeroStatBonus() +
                getWyrmPowerStatBonus() + getDragonPowerStatBonus();

        // The hero floor is applied before Rage, so Rage scales the floored value.
        base = Math.max(base, heroBoostMagic);

        // Rage: レベルに応じた割合ブースト（上限あり）
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            // The boost is truncated toward zero and then capped. For example, base 500 at 20%
            // gives 100, reduced to the cap if the cap is lower.
            int boost = (int)(base * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }

        // チームブースト → 恐怖補正
        int fearFinal = applyTeamBoost(base);
        // Fear receives the value after the team boost, not the raw base.
        fearFinal = FearStatCalculator.applyFearToStat(player, fearFinal);

        fearFinal = applyBlightBloodToStat(fearFinal);

        // 憤怒スキル: ステータス×10
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) {
            // Wrath multiplies before the glitch modifier and the cap. For example, 12000 becomes
            // 120000, which the cap then cuts to 99999.
            fearFinal *= 10;
        }

        float glitchMod = getGlitchModifier();
        // Rounding is skipped when the modifier is exactly 1.0, so the value passes through
        // untouched.
        if (glitchMod != 1.0f) fearFinal = Math.round(fearFinal * glitchMod);
        fearFinal = Math.min(fearFinal, 99999);

        // The cache holds the final capped value, so later calls in the same tick skip every step
        // above.
        cachedMagicTick = tick;
        cachedMagic = fearFinal;
        return fearFinal;
    }

    /**
     * 最大ステータス計算: キャッシュ、英雄ブースト、チームブースト、恐怖補正、Blight Bloodを適用しない。
     */
    public int getMaxMagic() {
        // Here Rage scales the value before the flat stat bonuses are added, so those bonuses are
        // not scaled by Rage. This method has no cache and reruns every lookup on each call.
        int base = magic + getMagicCapacityBonus();

        int titleBonus = 0;
        if (hasTitle("Ruler of Pride")) {
            titleBonus += 10;
        }
        if (hasTitle("Ruler of Wisdom")) {
            titleBonus += 10;
        }
        if (titleBonus > 0) {
            base += Math.round(base * titleBonus / 100f);
        }

        // Rage: レベルに応じた割合ブースト（上限あり）
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            int boost = (int)(base * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }

        base += getMagicWarfareStatBonus() + getMagicDivinityStatBonus() +
                getMentalWarfareStatBonus() + getBattleDivinityStatBonus() +
                getDemonLordStatBonus() + getHeroStatBonus() +
                getWyrmPowerStatBonus() + getDragonPowerStatBonus();

        // 憤怒スキル: ステータス×10
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) {
            base *= 10;
        }

        float glitchMod = getGlitchModifier();
        if (glitchMod != 1.0f) base = Math.round(base * glitchMod);
        return Math.min(base, 99999);
    }

    public int getRawMagic() {
        return magic;
    }

    // 魔力キャパシティ補正: celestial_power > deva > monk > technique_user の優先順で最初に有効なもの
    private int getMagicCapacityBonus() {
        // Only the first enabled skill contributes; bonuses from lower skills never stack with it.
        SkillInstance celestial = getSkillInstance("celestial_power");
        if (celestial != null && celestial.isEnabled()) {
            return CelestialPowerSkill.getMagicPlusCorrection(celestial.getLevel());
        }
        SkillInstance deva = getSkillInstance("deva");
        if (deva != null && deva.isEnabled()) {
            return DevaSkill.getMagicPlusCorrection(deva.getLevel());
        }
        SkillInstance monk = getSkillInstance("monk");
        if (monk != null && monk.isEnabled()) {
            return MonkSkill.getMagicPlusCorrection(monk.getLevel());
        }
        SkillInstance tu = getSkillInstance("technique_user");
        if (tu != null && tu.isEnabled()) {
            return TechniqueUserSkill.getMagicPlusCorrection(tu.getLevel());
        }
        return 0;
    }

    /**
     * 魔法キャパシティ系スキルのダメージ経験値を付与。
     * 優先順位: deva > monk > technique_user（有効な上位スキルがあれば下位の経験値を付与しない）
     */
    public void awardMagicCapacityDamageExp(float damage) {
        // The guard and the ceil rounding match the physical-damage version: 0.2 damage adds 1 to
        // the total.
        if (player == null || player.m_9236_().f_46443_ || damage <= 0) return;
        // 累積与魔法ダメージを集計
        // 2,000以上蓄積 + monk/deva/celestial_power未習得 → technique_user自然習得チェック
        int magicDamageDealtTotal = getPDataInt("KumoMagicDmgDealt", 0) + (int) Math.ceil(damage);
        setPDataInt("KumoMagicDmgDealt", magicDamageDealtTotal);
        // Owning celestial_power blocks the technique_user grant, even though celestial_power has
        // no branch in the experience chain below.
        if (!hasSkill("monk") && !hasSkill("deva") && !hasSkill("celestial_power")) {
            tryGrantNaturalSkill("technique_user", 2000, magicDamageDealtTotal);
        }
        // 優先順位: deva > monk > technique_user
        SkillInstance deva = getSkillInstance("deva");
        if (deva != null && deva.isEnabled()) {
            DevaSkill.awardDamageExp(player, deva, damage);
            return;
        }
        SkillInstance monk = getSkillInstance("monk");
        if (monk != null && monk.isEnabled()) {
            MonkSkill.awardDamageExp(player, monk, damage);
            return;
        }
        SkillInstance tu = getSkillInstance("technique_user");
        if (tu != null && tu.isEnabled()) {
            TechniqueUserSkill.awardDamageExp(player, tu, damage);
        }
    }

    public void awardMagicCapacityCombatGrowthExp() {
        if (player == null || player.m_9236_().f_46443_) return;
        SkillInstance deva = getSkillInstance("deva");
        if (deva != null && deva.isEnabled()) {
            DevaSkill.awardCombatGrowthExp(player, deva);
            return;
        }
        SkillInstance monk = getSkillInstance("monk");
        if (monk != null && monk.isEnabled()) {
            MonkSkill.awardCombatGrowthExp(player, monk);
            return;
        }
        SkillInstance tu = getSkillInstance("technique_user");
        if (tu != null && tu.isEnabled()) {
            TechniqueUserSkill.awardCombatGrowthExp(player, tu);
        }
    }

    /**
     * technique_user supplies no growth correction; only celestial_power, deva and monk do.
     */
    public void applyMagicGrowthCorrection() {
        if (player == null || player.m_9236_().f_46443_) return;
        // Celestial Power > Deva > Monk の成長補正（加算的補正）
        int bonus = 0;
        SkillInstance celestial = getSkillInstance("celestial_power");
        if (celestial != null && celestial.isEnabled()) {
            bonus = CelestialPowerSkill.getGrowthCorrection(celestial.getLevel());
        } else {
            SkillInstance deva = getSkillInstance("deva");
            if (deva != null && deva.isEnabled()) {
                bonus = DevaSkill.getGrowthCorrection(deva.getLevel());
            } else {
                SkillInstance monk = getSkillInstance("monk");
                if (monk != null && monk.isEnabled()) {
                    bonus = MonkSkill.getGrowthCorrection(monk.getLevel());
                }
            }
        }
        // MagicDivinity: 成長補正に倍率を適用
        SkillInstance divinity = getSkillInstance("magic_divinity");
        if (divinity != null && divinity.isEnabled() && bonus > 0) {
            // The multiplier is applied only to a positive bonus and is truncated. For example, a
            // bonus of 5 with a 0.5 growth multiplier gives (int)(5 × 1.5) = 7.
            float multiplier = 1f + getMagicDivinityGrowthMultiplier();
            if (multiplier > 1f) {
                bonus = (int)(bonus * multiplier);
            }
        }
        if (bonus > 0) magic += bonus;
    }

    public void setMagic(int magic) {
        this.magic = magic;
        // キャッシュ無効化
        cachedMagicTick = -1;
        cachedMaxStatMagicTick = -1;
    }

    public int getResistance() {
        // パフォーマンス最適化: 同一tick内での再計算を防止
        int tick = (player != null) ? player.f_19797_ : -1;
        if (tick == cachedResistanceTick) return cachedResistance;

        // The flat capacity, dragon scales and wyrm barrier bonuses come first, so the terra wrap
        // and title percentages scale them.
        int base = resistance + getResistanceCapacityBonus()
                + getDragonScalesBonus() + getWyrmBarrierBonus();

        // This takes the whole running value and returns a new one rather than returning an
        // addend.
        base = getEarthWyrmTerraWrapResistBonus(base);

        // 称号ボーナス: 各+10%（合算して一度に適用）
        int titleBonus = 0;
        if (hasTitle("Ruler of Pride")) {
            titleBonus += 10;
        }
        if (hasTitle("Ruler of Wisdom")) {
            titleBonus += 10;
        }
        if (hasTitle("Ruler of Temperance")) {
            titleBonus += 10;
        }
        if (hasTitle("Ruler of Perseverance")) {
            titleBonus += 10;
        }
        if (hasTitle("Ruler of Diligence")) {
            titleBonus += 10;
        }
        if (titleBonus > 0) {
            // Five titles can apply here, for up to +50%. For example, base 150 with all five
            // gives +75, so the result is 225.
            base += Math.round(base * titleBonus / 100f);
        }

        base += getMagicWarfareStatBonus() + getMagicDivinityStatBonus() +
                getMentalWarfareStatBonus() + getBattleDivinityStatBonus() +
                getDemonLordStatBonus() + getHeroStatBonus() +
                getWyrmPowerStatBonus() + getDragonPowerStatBonus();

        base = Math.max(base, heroBoostResistance);

        // Rage: レベルに応じた割合ブースト（上限あり）
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            int boost = (int)(base * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }

        // チームブースト → 恐怖補正
        int fearFinal = applyTeamBoost(base);
        fearFinal = FearStatCalculator.applyFearToStat(player, fearFinal);

        fearFinal = applyBlightBloodToStat(fearFinal);

        // 憤怒スキル: ステータス×10
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) {
            fearFinal *= 10;
        }

        float glitchMod = getGlitchModifier();
        if (glitchMod != 1.0f) fearFinal = Math.round(fearFinal * glitchMod);
        fearFinal = Math.min(fearFinal, 99999);

        cachedResistanceTick = tick;
        cachedResistance = fearFinal;
        return fearFinal;
    }

    /**
     * 最大ステータス計算: キャッシュ、英雄ブースト、チームブースト、恐怖補正、Blight Bloodを適用しない。
     */
    public int getMaxResistance() {
        int base = resistance + getResistanceCapacityBonus()
                + getDragonScalesBonus() + getWyrmBarrierBonus();
        base = getEarthWyrmTerraWrapResistBonus(base);
        int titleBonus = 0;
        if (hasTitle("Ruler of Pride")) {
            titleBonus += 10;
        }
        if (hasTitle("Ruler of Wisdom")) {
            titleBonus += 10;
        }
        if (hasTitle("Ruler of Temperance")) {
            titleBonus += 10;
        }
        if (hasTitle("Ruler of Perseverance")) {
            titleBonus += 10;
        }
        if (hasTitle("Ruler of Diligence")) {
            titleBonus += 10;
        }
        if (titleBonus > 0) {
            base += Math.round(base * titleBonus / 100f);
        }

        // Rage: レベルに応じた割合ブースト（上限あり）
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            int boost = (int)(base * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }

        base += getMagicWarfareStatBonus() + getMagicDivinityStatBonus() +
                getMentalWarfareStatBonus() + getBattleDivinityStatBonus() +
                getDemonLordStatBonus() + getHeroStatBonus() +
                getWyrmPowerStatBonus() + getDragonPowerStatBonus();

        // 憤怒スキル: ステータス×10
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) {
            base *= 10;
        }

        float glitchMod = getGlitchModifier();
        if (glitchMod != 1.0f) base = Math.round(base * glitchMod);
        return Math.min(base, 99999);
    }

    public int getRawResistance() {
        return resistance;
    }

    // 抵抗キャパシティ補正: celestial_power > sanctum > talisman > protection の優先順で最初に有効なもの
    private int getResistanceCapacityBonus() {
        SkillInstance celestial = getSkillInstance("celestial_power");
        if (celestial != null && celestial.isEnabled()) {
            return CelestialPowerSkill.getResistancePlusCorrection(celestial.getLevel());
        }
        SkillInstance sanctum = getSkillInstance("sanctum");
        if (sanctum != null && sanctum.isEnabled()) {
            return SanctumSkill.getResistancePlusCorrection(sanctum.getLevel());
        }
        SkillInstance talisman = getSkillInstance("talisman");
        if (talisman != null && talisman.isEnabled()) {
            return TalismanSkill.getResistancePlusCorrection(talisman.getLevel());
        }
        SkillInstance prot = getSkillInstance("protection");
        if (prot != null && prot.isEnabled()) {
            return ProtectionSkill.getResistancePlusCorrection(prot.getLevel());
        }
        return 0;
    }

    /**
     * 抵抗キャパシティ系スキルの被ダメージトレーニング経験値を付与。
     * 優先順位: sanctum > talisman > protection（有効な上位スキルがあれば下位の経験値を付与しない）
     */
    public void awardResistanceCapacityDamageExp(float damage) {
        if (player == null || player.m_9236_().f_46443_ || damage <= 0) return;
        // 累積被魔法ダメージを集計
        int magicDamageTakenTotal = getPDataInt("KumoMagicDmgTaken", 0) + (int) Math.ceil(damage);
        setPDataInt("KumoMagicDmgTaken", magicDamageTakenTotal);
        // 2,000以上蓄積 + talisman/sanctum/celestial_power未習得 → protection自然習得チェック
        if (!hasSkill("talisman") && !hasSkill("sanctum") && !hasSkill("celestial_power")) {
            tryGrantNaturalSkill("protection", 2000, magicDamageTakenTotal);
        }
        // 優先順位: sanctum > talisman > protection
        SkillInstance sanctum = getSkillInstance("sanctum");
        if (sanctum != null && sanctum.isEnabled()) {
            SanctumSkill.awardDamageExp(player, sanctum, damage);
            return;
        }
        SkillInstance talisman = getSkillInstance("talisman");
        if (talisman != null && talisman.isEnabled()) {
            TalismanSkill.awardDamageExp(player, talisman, damage);
            return;
        }
        SkillInstance prot = getSkillInstance("protection");
        if (prot != null && prot.isEnabled()) {
            ProtectionSkill.awardDamageExp(player, prot, damage);
        }
    }

    public void awardResistanceCapacityCombatGrowthExp() {
        if (player == null || player.m_9236_().f_46443_) return;
        SkillInstance sanctum = getSkillInstance("sanctum");
        if (sanctum != null && sanctum.isEnabled()) {
            SanctumSkill.awardCombatGrowthExp(player, sanctum);
            return;
        }
        SkillInstance talisman = getSkillInstance("talisman");
        if (talisman != null && talisman.isEnabled()) {
            TalismanSkill.awardCombatGrowthExp(player, talisman);
            return;
        }
        SkillInstance prot = getSkillInstance("protection");
        if (prot != null && prot.isEnabled()) {
            ProtectionSkill.awardCombatGrowthExp(player, prot);
        }
    }

    public void applyResistanceGrowthCorrection() {
        if (player == null || player.m_9236_().f_46443_) return;
        // Celestial Power > Sanctum > Talisman の成長補正（加算的補正）
        int bonus = 0;
        SkillInstance celestial = getSkillInstance("celestial_power");
        if (celestial != null && celestial.isEnabled()) {
            bonus = CelestialPowerSkill.getGrowthCorrection(celestial.getLevel());
        } else {
            SkillInstance sanctum = getSkillInstance("sanctum");
            if (sanctum != null && sanctum.isEnabled()) {
                bonus = SanctumSkill.getGrowthCorrection(sanctum.getLevel());
            } else {
                SkillInstance talisman = getSkillInstance("talisman");
                if (talisman != null && talisman.isEnabled()) {
                    bonus = TalismanSkill.getGrowthCorrection(talisman.getLevel());
                }
            }
        }
        if (bonus > 0) resistance += bonus;
    }

    public void setResistance(int resistance) {
        this.resistance = resistance;
        // キャッシュ無効化
        cachedResistanceTick = -1;
        cachedMaxStatResistanceTick = -1;
    }

    // Speed getter (raw, without skill bonuses)
    public int getRawSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
        // キャッシュ無効化
        cachedSpeedTick = -1;
        cachedMaxStatSpeedTick = -1;
    }

    // Speed (with Running, Acceleration, Skanda, Wyrm bonuses and modifiers)
    public int getSpeed() {
        int baseSpeed = getRawSpeed();

        // Running skill: +1/level
        SkillInstance running = getSkillInstance("running");
        if (running != null && running.isEnabled()) {
            // For example, running level 5 adds 5.
            baseSpeed += running.getLevel();
        }

        // Acceleration skill: +10/level
        SkillInstance accel = getSkillInstance("acceleration");
        if (accel != null && accel.isEnabled()) {
            // For example, acceleration level 2 adds 20, and skanda level 1 below adds 100.
            baseSpeed += accel.getLevel() * 10;
        }

        // Skanda skill: +100/level
        SkillInstance skanda = getSkillInstance("skanda");
        if (skanda != null && skanda.isEnabled()) {
            baseSpeed += skanda.getLevel() * 100;
        }

        // Earth Wyrm speed bonus
        baseSpeed = getEarthWyrmSpeedBonus(baseSpeed);

        // Fire Wyrm heat wrap speed bonus
        baseSpeed = getFireWyrmHeatWrapSpeedBonus(baseSpeed);

        // Ruler of Wrath: +10% speed (status title)
        if (hasTitle("Ruler of Wrath")) {
            // For example, speed 250 gains Math.round(25.0) = 25, giving 275. The Earth and Fire
            // Wyrm results are included in the value that gets scaled.
            baseSpeed += Math.round(baseSpeed * 10 / 100f);
        }

        baseSpeed += getMagicWarfareStatBonus() + getMagicDivinityStatBonus() +
                getMentalWarfareStatBonus() + getBattleDivinityStatBonus() +
                getDemonLordStatBonus() + getHeroStatBonus() +
                getWyrmPowerStatBonus() + getDragonPowerStatBonus();

        baseSpeed = Math.max(baseSpeed, heroBoostSpeed);

        // Rage: レベルに応じた割合ブースト（上限あり）
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            int boost = (int)(baseSpeed * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            baseSpeed += boost;
        }

        // チームブースト → 恐怖補正
        int fearFinal = applyTeamBoost(baseSpeed);
        fearFinal = FearStatCalculator.applyFearToStat(player, fearFinal);

        fearFinal = applyBlightBloodToStat(fearFinal);

        // 憤怒スキル: ステータス×10
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) {
            fearFinal *= 10;
        }

        float glitchMod = getGlitchModifier();
        if (glitchMod != 1.0f) fearFinal = Math.round(fearFinal * glitchMod);

        // 人間・吸血鬼: 超過SP分だけ速度を減算（最低1）
        if (excessSPYellow > 0 && (isHumanRace() || isVampireRace())) {
            fearFinal = Math.max(1, fearFinal - excessSPYellow);
        }

        // The cap comes after the penalty, so a value above 99999 is first reduced and then
        // capped.
        fearFinal = Math.min(fearFinal, 99999);

        return fearFinal;
    }

}
