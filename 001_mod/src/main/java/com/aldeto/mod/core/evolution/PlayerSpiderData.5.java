package com.aldeto.mod.core.evolution;
import com.aldeto.mod.core.logic.StatGlitchManager;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.other.HeightOfOccultismSkill;
import com.aldeto.mod.core.skill.impl.stat.CelestialPowerSkill;
import com.aldeto.mod.core.skill.impl.stat.LifeSkill;
import com.aldeto.mod.core.skill.impl.stat.LongevitySkill;
import com.aldeto.mod.core.skill.impl.stat.MagicHoardSkill;
import com.aldeto.mod.core.skill.impl.stat.MagicMassSkill;
import com.aldeto.mod.core.skill.impl.stat.MpLessenedConsumptionSkill;
import com.aldeto.mod.core.skill.impl.stat.MpMinimizedConsumptionSkill;
import com.aldeto.mod.core.skill.impl.stat.SpLessenedConsumptionSkill;
import com.aldeto.mod.core.skill.impl.stat.SpMinimizedConsumptionSkill;
import com.aldeto.mod.core.skill.impl.stat.UltimateLifeSkill;
import com.aldeto.mod.core.skill.impl.stat.UltimateMagicSkill;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * 蜘蛛玩家数据实现
 * 
 * 职责：
 * - 蜘蛛状态相关逻辑（SP、MP、HP、技能、称号等）
 */
public class PlayerSpiderData implements SpiderEvolver {
    private final Player player;
    
    // SP 相关数据
    private int currentSPYellow;
    private int currentSPRed;
    private int maxSPYellow = 10; // 黄SP上限
    private int maxSPRed = 10;    // 红SP上限
    
    // HP/MP
    private int maxHP = 10;
    private int maxMP = 10;
    private int currentMP;
    private int demonLordPoints = 0;
    private int heroPoints = 0;
    private int heroBoostMP = 0;
    /**
     * Used only as a lower bound on getMaxHP. The same holds for heroBoostMP in getMaxMP.
     */
    private int heroBoostHP = 0;
    private int spReductionEvents = 0;
    private int mpReductionEvents = 0;
    /**
     * Spent before currentMP in consumeMP.
     */
    private int excessMP = 0;
    private int wyrmKillCount = 0;
    
    /**
     * Only one tier applies: Minimized takes precedence, and Lessened is used only when Minimized
     * is missing or disabled.
     */
    private int applySpConsumptionReduction(int amount) {
        SkillInstance sl = getSkillInstance("sp_minimized_consumption");
        float reduction;
        if (sl != null && sl.isEnabled()) {
            reduction = SpMinimizedConsumptionSkill.getReductionPercent(sl.getLevel());
        } else {
            sl = getSkillInstance("sp_lessened_consumption");
            if (sl == null || !sl.isEnabled()) return amount;
            reduction = SpLessenedConsumptionSkill.getReductionPercent(sl.getLevel());
        }
        // Rounds up and never goes below 1, so a cost of 0 or less with a reduction skill enabled
        // still costs 1. Example: 10 at 25% off gives ceil(7.5) = 8.
        int reduced = Math.max(1, (int)Math.ceil(amount * (1.0f - reduction)));
        // An event is counted only when the cost actually dropped; rounding up can leave small
        // costs unchanged.
        if (reduced < amount) spReductionEvents++;
        return reduced;
    }
    
    /** 获取当前红色 SP */
    public int getSPRed() {
        return currentSPRed;
    }
    
    /**
     * 获取最大Stat HP
     * Snapshot: Base + Skills + Titles
     */
    public int getMaxStatHP() {
        // Results are cached per game tick: later calls in the same tick reuse the first result,
        // so a skill or title change shows from the next tick unless a setter clears the stamp.
        int tick = (player != null) ? (int) player.f_19797_ : -1;
        if (tick == cachedMaxStatHPTick) return cachedMaxStatHP;
        
        int base = maxHP + getLifeCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus() + getWyrmPowerStatBonus() + getDragonPowerStatBonus();
        
        // Ruler of Greed: +10% HP
        if (hasTitle("Ruler of Greed")) {
            // Greed and Gluttony compound: 100 becomes 110, then 121. Each step rounds, so 15
            // gains round(1.5) = 2.
            base += Math.round(base * 10 / 100f);
        }
        
        // Ruler of Gluttony: +10% HP
        if (hasTitle("Ruler of Gluttony")) {
            base += Math.round(base * 10 / 100f);
        }

        // Global HP cap
        base = Math.min(base, 99999);
        
        cachedMaxStatHPTick = tick;
        cachedMaxStatHP = base;
        return base;
    }
    
    /** 获取最大Stat MP（出力值：基础×(1+大师称号加成)） */
    public int getMaxStatMP() {
        int tick = (player != null) ? (int) player.f_19797_ : -1;
        if (tick == cachedMaxStatMTick) return cachedMaxStatMP;
        
        int base = maxMP + getMpCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus() + getWyrmPowerStatBonus() + getDragonPowerStatBonus();
        
        int titleBonus = 0;
        if (hasTitle("Ruler of Pride")) titleBonus += 10;
        if (hasTitle("Ruler of Wisdom")) titleBonus += 10;
        if (hasTitle("Ruler of Gluttony")) titleBonus += 10;
        if (hasTitle("Ruler of Temperance")) titleBonus += 10;
        if (hasTitle("Ruler of Diligence")) titleBonus += 10;
        
        // Master titles add up rather than compound: two titles on 200 give +20%, which is 240.
        // All five give +50%.
        if (titleBonus > 0) {
            base += Math.round(base * titleBonus / 100f);
        }
        
        // Wrath: ×10
        var wrathInst = getSkillInstance("wrath");
        // Wrath multiplies after the title bonus, then the glitch multiplier applies, and the
        // 99999 cap comes last.
        if (wrathInst != null && wrathInst.isEnabled()) base *= 10;
        
        // StatGlitch: multiplier
        float glitchMod = getGlitchModifier();
        if (glitchMod != 1.0f) base = Math.round(base * glitchMod);
        base = Math.min(base, 99999);
        
        cachedMaxStatMTick = tick;
        cachedMaxStatMP = base;
        return base;
    }
    
    /** 获取最大Stat 黄色SP（出力值） */
    public int getMaxStatSPYellow() {
        int tick = (player != null) ? (int) player.f_19797_ : -1;
        if (tick == cachedMaxStatSPYellowTick) return cachedMaxStatSPYellow;
        
        // Yellow SP takes no title bonus, only Wrath and the glitch multiplier.
        int base = maxSPYellow + getSpCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus() + getWyrmPowerStatBonus() + getDragonPowerStatBonus();

        // Wrath: ×10 — 与MP同理
        var wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) base *= 10;
        // StatGlitch: multiplier
        float glitchMod = getGlitchModifier();
        if (glitchMod != 1.0f) base = Math.round(base * glitchMod);
        base = Math.min(base, 99999);
        
        cachedMaxStatSPYellowTick = tick;
        cachedMaxStatSPYellow = base;
        return base;
    }
    
    /** 获取最大Stat 红色SP（出力值：基础×(1+大师称号加成)） */
    public int getMaxStatSPRed() {
        int tick = (player != null) ? (int) player.f_19797_ : -1;
        if (tick == cachedMaxStatSPRedTick) return cachedMaxStatSPRed;
        
        // Red SP takes only the Gluttony and Diligence bonuses, compounded like HP, with no Wrath
        // or glitch multiplier.
        int base = maxSPRed + getSpRedCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus() + getWyrmPowerStatBonus() + getDragonPowerStatBonus();

        if (hasTitle("Ruler of Gluttony")) {
            base += Math.round(base * 10 / 100f);
        }
        if (hasTitle("Ruler of Diligence")) {
            base += Math.round(base * 10 / 100f);
        }

        // Global SP red cap
        base = Math.min(base, 99999);

        cachedMaxStatSPRedTick = tick;
        cachedMaxStatSPRed = base;
        return base;
    }
    
    /** 获取最大Stat 攻击 */
    public int getMaxStatAttack() {
        return getMaxAttack();
    }
    
    /** 获取最大Stat 防御 */
    public int getMaxStatDefense() {
        return getMaxDefense();
    }
    
    /** 获取最大Stat 魔力 */
    public int getMaxStatMagic() {
        return getMaxMagic();
    }
    
    /** 获取最大Stat 抗性 */
    public int getMaxStatResistance() {
        return getMaxResistance();
    }
    
    /** 获取最大Stat 速度（出力值） */
    public int getMaxStatSpeed() {
        return getMaxSpeed();
    }
    
    /** 设置红色SP */
    public void setSPRed(int spRed) {
        this.currentSPRed = spRed;
    }
    
    /** 设置最大黄色SP */
    public void setMaxSPYellow(int max) {
        this.maxSPYellow = max;
        
        // Both stamps are cleared before the clamp, so the max it reads is not a value cached from
        // before this change.
        this.cachedMaxSPYellowTick = -1;
        this.cachedMaxStatSPYellowTick = -1;
        // Clamp current value to the new maximum
        this.currentSPYellow = Math.min(this.currentSPYellow, getMaxSPYellow());
    }

    /** 设置最大红色SP */
    public void setMaxSPRed(int max) {
        this.maxSPRed = max;
        
        this.cachedMaxSPRedTick = -1;
        this.cachedMaxStatSPRedTick = -1;
    }
    
    /** 获取当前 MP */
    public int getMP() {
        return currentMP;
    }
    
    /** 设置 MP（限制在 0 到最大值之间） */
    public void setMP(int mp) {
        // The clamp uses getMaxMP, so Wrath, glitch and hero boost all widen the range.
        this.currentMP = Math.max(0, Math.min(mp, getMaxMP()));
    }
    
    /**
     * 消耗 MP。先扣溢出池，再扣当前MP，不足时从魔力存储物品补充。
     * 返回true=消耗成功；false=MP不足。
     */
    public boolean consumeMP(int amount) {
        if (amount <= 0) return true;
        int origAmount = amount;
        // The consumption reduction is applied before anything is spent, so the excess pool,
        // current MP and item storage all see the reduced cost. Only consumeMP counts a reduction
        // event; calling applyMpConsumptionReduction directly does not.
        int reduced = applyMpConsumptionReduction(amount);
        if (reduced < origAmount) mpReductionEvents++;
        amount = reduced;
        // 先用溢出池兜底差额
        if (excessMP > 0) {
            int useExcess = Math.min(excessMP, amount);
            excessMP -= useExcess;
            amount -= useExcess;
            // Returns as soon as the excess pool covers the cost. MP taken from the pool adds
            // nothing to KumoMpConsume or to magic capacity exp.
            if (amount <= 0) {
                // The cast means this method expects a ServerPlayer.
                SpiderCapability.markDirty((ServerPlayer) player);
                return true;
            }
        }

        if (currentMP >= amount) {
            currentMP -= amount;
            // consumed MP counts toward magic_mass progress
            int cConsume = getPDataInt("KumoMpConsume", 0) + amount;
            setPDataInt("KumoMpConsume", cConsume);
            int cRegen = getPDataInt("KumoMpRegen", 0);
            if (!hasSkill("mp_rapid_recovery")) tryGrantNaturalSkill("mp_recovery_speed", 4000, cRegen);
            // magic_mass is not granted once any higher MP capacity tier is held.
            if (!hasSkill("magic_hoard") && !hasSkill("ultimate_magic") && !hasSkill("celestial_power")) {
                tryGrantNaturalSkill("magic_mass", 2000, cConsume);
            }
            awardMagicCapacityConsumeExp(amount);
            SpiderCapability.markDirty((ServerPlayer) player);
            return true;
        }

        // Magic Storage items supplement player MP when no overflow left
        int deficit = amount - currentMP;
        int drained = drainMagicStorageItems(deficit);
        if (drained >= deficit) {
            currentMP = 0;
            SpiderCapability.markDirty((ServerPlayer) player);
            return true;
        }

        // MP不足
        return false;
    }
    
    /** 返回并清零MP消耗减免事件计数 */
    public int consumeMpReductionEvents() {
        // Read-and-reset: each event is reported once.
        int n = mpReductionEvents; mpReductionEvents = 0; return n;
    }
    
    /** MP consumption reduction — multi-tier. Height of Occultism takes precedence over Minimized, then Lessened. */
    public int applyMpConsumptionReduction(int amount) {
        SkillInstance occ = getSkillInstance("height_of_occultism");
        if (occ != null && occ.isEnabled()) {
            float reduction = HeightOfOccultismSkill.getMpConsumptionReductionPercent(occ.getLevel());
            return Math.max(1, (int)Math.ceil(amount * (1.0f - reduction)));
        }
        SkillInstance min = getSkillInstance("mp_minimized_consumption");
        if (min != null && min.isEnabled()) {
            float reduction = MpMinimizedConsumptionSkill.getReductionPercent(min.getLevel());
            return Math.max(1, (int)Math.ceil(amount * (1.0f - reduction)));
        }
        SkillInstance ml = getSkillInstance("mp_lessened_consumption");
        if (ml == null || !ml.isEnabled()) return amount;
        float reduction = MpLessenedConsumptionSkill.getReductionPercent(ml.getLevel());
        return Math.max(1, (int)Math.ceil(amount * (1.0f - reduction)));
    }
    
    /**
     * Drain MP from Magic Storage items in player's equipment slots.
     * Iterates all equipment slots looking for items with AldetoWeaponData.StoredMP.
     * @return amount of MP actually drained
     */
    private int drainMagicStorageItems(int deficit) {
        if (player == null || deficit <= 0) return 0;
        int remaining = deficit;
        // Slots are drained in EquipmentSlot declaration order, so earlier slots empty first.
        // Example: a deficit of 30, with 20 stored in the first slot and 50 in a later one, takes
        // 20 then 10, leaving 40.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (remaining <= 0) break;
            ItemStack stack = player.m_6844_(slot);
            if (stack.m_41619_() || !stack.m_41782_()) continue;
            CompoundTag tag = stack.m_41783_();
            if (!tag.m_128441_("AldetoWeaponData")) continue;
            CompoundTag aldetoTag = tag.m_128469_("AldetoWeaponData");
            int stored = aldetoTag.m_128451_("StoredMP");
            if (stored <= 0) continue;
            int drain = Math.min(remaining, stored);
            aldetoTag.m_128405_("StoredMP", stored - drain);
            remaining -= drain;
        }
        // The result never exceeds the deficit and is 0 when no slot holds StoredMP.
        return deficit - remaining;
    }
    
    /** 获取偷袭击杀次数 */
    public int getAssassinationKills() {
        return getPDataInt("KumoAssassinationKills", 0);
    }
    
    /** 增加偷袭击杀 */
    public void incrementAssassinationKills() {
        setPDataInt("KumoAssassinationKills", getAssassinationKills() + 1);
        checkAcquirableTitles();
    }
    
    /** 获取怪物击杀次数 */
    public int getMonsterKillCount() {
        return getPDataInt("KumoMonsterKills", 0);
    }
    
    /** 增加怪物击杀次数 */
    public void incrementMonsterKillCount() {
        setPDataInt("KumoMonsterKills", getMonsterKillCount() + 1);
        checkAcquirableTitles();
    }
    
    /** 获取人类击杀次数 */
    public int getHumanKillCount() {
        return getPDataInt("KumoHumanKills", 0);
    }
    
    /** 增加人类击杀次数 */
    public void incrementHumanKillCount() {
        setPDataInt("KumoHumanKills", getHumanKillCount() + 1);
        checkAcquirableTitles();
    }
    
    /** 获取Wyrm击杀数 */
    public int getWyrmKillCount() {
        return wyrmKillCount;
    }
    
    /** 增加Wyrm击杀数 */
    public void incrementWyrmKillCount() {
        // This counter lives in a field rather than in persistent data, which is why it marks the
        // data dirty itself.
        wyrmKillCount++;
        checkAcquirableTitles();
        markDirty();
    }
    
    /** 获取龙击杀数 */
    public int getDragonKillCount() {
        return getPDataInt("KumoDragonKills", 0);
    }
    
    /** 增加龙击杀数 */
    public void incrementDragonKillCount() {
        setPDataInt("KumoDragonKills", getDragonKillCount() + 1);
        checkAcquirableTitles();
    }
    
    /** 获取吸血鬼转化次数 */
    public int getVampireConvertCount() {
        return getPDataInt("KumoVampireConverts", 0);
    }
    
    /** 增加吸血鬼转化次数 */
    public void incrementVampireConvertCount() {
        setPDataInt("KumoVampireConverts", getVampireConvertCount() + 1);
        checkAcquirableTitles();
    }
    
    // ===== Demon Lord System =====

    
    public int getDemonLordPoints() {
        return demonLordPoints;
    }
    
    public void setDemonLordPoints(int points) {
        this.demonLordPoints = points;
        markDirty();
    }
    
    /**
     * The running total is passed to the grant check, not the increment. setDemonLordPoints skips
     * both title and skill checks.
     */
    public void addDemonLordPoints(int points) {
        this.demonLordPoints += points;
        checkAcquirableTitles();
        tryGrantNaturalSkill("demon_lord", 10000, this.demonLordPoints);
        markDirty();
    }
    
    /** Demon Lord stat bonus: +100 per demon_lord level, or +1000 per great_demon_lord level (great_demon_lord takes precedence) */
    public int getDemonLordStatBonus() {
        // great_demon_lord replaces demon_lord rather than adding to it. Example: great level 3
        // gives 3000, while demon_lord level 3 gives 300.
        var greatInst = getSkillInstance("great_demon_lord");
        if (greatInst != null && greatInst.isEnabled()) return greatInst.getLevel() * 1000;
        var inst = getSkillInstance("demon_lord");
        if (inst != null && inst.isEnabled()) return inst.getLevel() * 100;
        return 0;
    }
    
    public float getDemonLordResistanceBonus() {
        var greatInst = getSkillInstance("great_demon_lord");
        // Example: great_demon_lord level 2 gives 500 + 100 = 600.
        if (greatInst != null && greatInst.isEnabled()) return 500.0f + greatInst.getLevel() * 50.0f;
        var inst = getSkillInstance("demon_lord");
        if (inst != null && inst.isEnabled()) return inst.getLevel() * 50.0f;
        return 0.0f;
    }
    
    // ===== Hero System =====
    
    public int getHeroPoints() {
        return heroPoints;
    }
    
    public void setHeroPoints(int points) {
        this.heroPoints = points;
        markDirty();
    }
    
    /**
     * Same as demon lord points: only adding points triggers the title and skill checks.
     */
    public void addHeroPoints(int points) {
        this.heroPoints += points;
        checkAcquirableTitles();
        tryGrantNaturalSkill("hero", 10000, this.heroPoints);
        markDirty();
    }
    
    /** Hero stat bonus: +100 per hero level, or +1000 per great_hero level (great_hero takes precedence) */
    public int getHeroStatBonus() {
        var greatInst = getSkillInstance("great_hero");
        if (greatInst != null && greatInst.isEnabled()) return greatInst.getLevel() * 1000;
        var inst = getSkillInstance("hero");
        if (inst != null && inst.isEnabled()) return inst.getLevel() * 100;
        return 0;
    }
    
    public float getHeroResistanceBonus() {
        var greatInst = getSkillInstance("great_hero");
        // Same precedence as demon lord: great_hero level 2 gives 600, and hero level 2 gives 100.
        if (greatInst != null && greatInst.isEnabled()) return 500.0f + greatInst.getLevel() * 50.0f;
        var inst = getSkillInstance("hero");
        if (inst != null && inst.isEnabled()) return inst.getLevel() * 50.0f;
        return 0.0f;
    }
    
    public boolean isReducedTo1HPByHero() {
        return getPDataBool("KumoReducedHero", false);
    }
    
    public void setReducedTo1HPByHero(boolean v) {
        setPDataBool("KumoReducedHero", v);
        markDirty();
    }
    
    public boolean hasConsumedBloodRelativeMeat() {
        return getPDataInt("KumoBloodMeat", 0) > 0;
    }
    
    public void incrementBloodRelativeMeatConsumedCount() {
        setPDataInt("KumoBloodMeat", getPDataInt("KumoBloodMeat", 0) + 1);
        checkAcquirableTitles();
    }
    
    // ===== HP System =====
    private int cachedMaxHP, cachedMaxHPTick = -1;
    private int cachedMaxMP, cachedMaxMTick = -1;
    private int cachedMaxSPYellowTick = -1;
    private int cachedMaxSPRedTick = -1;
    private int cachedMaxStatHP, cachedMaxStatHPTick = -1;
    private int cachedMaxStatMP, cachedMaxStatMTick = -1;
    private int cachedMaxStatSPYellow, cachedMaxStatSPYellowTick = -1;
    private int cachedMaxStatSPRed, cachedMaxStatSPRedTick = -1;
    
    /** 获取最大HP（含技能+称号加成） */
    public int getMaxHP() {
        int tick = (player != null) ? (int) player.f_19797_ : -1;
        if (tick == cachedMaxHPTick) return cachedMaxHP;

        int base = maxHP + getLifeCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus() + getWyrmPowerStatBonus() + getDragonPowerStatBonus();

        if (hasTitle("Ruler of Greed")) base += Math.round(base * 10 / 100f);
        if (hasTitle("Ruler of Gluttony")) base += Math.round(base * 10 / 100f);
        // heroBoostHP acts as a floor after title bonuses and before the cap. getMaxStatHP has no
        // such floor.
        base = Math.max(base, heroBoostHP);
        base = Math.min(base, 99999);
        cachedMaxHPTick = tick;
        cachedMaxHP = base;
        return base;
    }

    /** 获取原始最大HP存储值 */
    public int getRawMaxHP() {
        return maxHP;
    }

    /**
     * Tiers are exclusive. The highest enabled tier supplies the whole bonus, so they never add
     * together.
     */
    private int getLifeCapacityBonus() {
        var inst = getSkillInstance("ultimate_life");
        if (inst != null && inst.isEnabled()) return UltimateLifeSkill.getHpPlusCorrection(inst.getLevel());
        inst = getSkillInstance("longevity");
        if (inst != null && inst.isEnabled()) return LongevitySkill.getHpPlusCorrection(inst.getLevel());
        inst = getSkillInstance("life");
        if (inst != null && inst.isEnabled()) return LifeSkill.getHpPlusCorrection(inst.getLevel());
        return 0;
    }

    public void awardLifeCapacityDamageExp(float damage) {
        if (player == null || player.m_9236_().f_46443_ || damage <= 0f) return;
        // Damage is rounded up before counting, so a 0.2 hit records 1 lost HP.
        int c = getPDataInt("KumoHpLost", 0) + (int)Math.ceil(damage);
        setPDataInt("KumoHpLost", c);
        // life is granted from the running lost-HP total unless longevity or ultimate_life is
        // already held.
        if (!hasSkill("longevity") && !hasSkill("ultimate_life")) tryGrantNaturalSkill("life", 2000, c);

        // Exp goes only to the highest enabled tier: ultimate_life, then longevity, then life.
        var inst = getSkillInstance("ultimate_life");
        if (inst != null && inst.isEnabled()) { UltimateLifeSkill.awardDamageExp(player, inst, damage); return; }
        inst = getSkillInstance("longevity");
        if (inst != null && inst.isEnabled()) { LongevitySkill.awardDamageExp(player, inst, damage); return; }
        inst = getSkillInstance("life");
        if (inst != null && inst.isEnabled()) { LifeSkill.awardDamageExp(player, inst, damage); return; }
    }

    private void awardLifeCapacityGrowthCycleExp() {
        if (player == null || player.m_9236_().f_46443_) return;
        var inst = getSkillInstance("ultimate_life");
        if (inst != null && inst.isEnabled()) { UltimateLifeSkill.awardGrowthCycleExp(player, inst); return; }
        inst = getSkillInstance("longevity");
        if (inst != null && inst.isEnabled()) { LongevitySkill.awardGrowthCycleExp(player, inst); return; }
        inst = getSkillInstance("life");
        if (inst != null && inst.isEnabled()) { LifeSkill.awardGrowthCycleExp(player, inst); return; }
    }

    /**
     * Applies life growth correction permanently to base HP.
     */
    public void applyLifeGrowthCorrection() {
        if (player == null || player.m_9236_().f_46443_) return;
        int correction = 0;
        var inst = getSkillInstance("ultimate_life");
        if (inst != null && inst.isEnabled()) correction = UltimateLifeSkill.getGrowthCorrection(inst.getLevel());
        else { inst = getSkillInstance("longevity"); if (inst != null && inst.isEnabled()) correction = LongevitySkill.getGrowthCorrection(inst.getLevel()); }
        // maxHP grows permanently, but the HP caches are not cleared here, so getMaxHP and
        // getMaxStatHP can return the old value until the tick changes. The plain life skill gives
        // no growth correction.
        if (correction > 0) maxHP += correction;
    }

    public void setMaxHP(int hp) {
        this.maxHP = hp;
        this.cachedMaxHPTick = -1;
        this.cachedMaxStatHPTick = -1;
    }

    /**
     * Returns exactly 1.0 when the player is not glitched, so callers can skip the multiply.
     */
    private float getGlitchModifier() {
        Player p = getPlayer();
        if (p != null && StatGlitchManager.isGlitched(p)) {
            return StatGlitchManager.getModifier(p);
        }
        return 1.0f;
    }
    
    /** 获取最大MP（含技能+称号加成） */
    public int getMaxMP() {
        int tick = (player != null) ? (int) player.f_19797_ : -1;
        if (tick == cachedMaxMTick) return cachedMaxMP;
        
        int base = maxMP + getMpCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus() + getWyrmPowerStatBonus() + getDragonPowerStatBonus();
        int titleBonus = 0;
        if (hasTitle("Ruler of Pride")) titleBonus += 10;
        if (hasTitle("Ruler of Wisdom")) titleBonus += 10;
        if (hasTitle("Ruler of Gluttony")) titleBonus += 10;
        if (hasTitle("Ruler of Temperance")) titleBonus += 10;
        if (hasTitle("Ruler of Diligence")) titleBonus += 10;
        if (titleBonus > 0) {
            base += Math.round(base * titleBonus / 100f);
        }
        // The heroBoostHP-style floor for MP is applied before Wrath and the glitch multiplier, so
        // the boost is multiplied too. Example: with heroBoostMP 300 and Wrath on, a computed 200
        // becomes 300 and then 3000.
        base = Math.max(base, heroBoostMP);
        // Wrath: ×10
        var wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) base *= 10;
        // StatGlitch: multiplier
        float glitchMod = getGlitchModifier();
        if (glitchMod != 1.0f) base = Math.round(base * glitchMod);
        base = Math.min(base, 99999);
        cachedMaxMTick = tick;
        cachedMaxMP = base;
        return base;
    }

    /** 获取原始最大MP存储值 */
    public int getRawMaxMP() {
        return maxMP;
    }


    /**
     * Exclusive tiers, from highest to lowest: celestial_power, ultimate_magic, magic_hoard,
     * magic_mass.
     */
    private int getMpCapacityBonus() {
        var inst = getSkillInstance("celestial_power");
        if (inst != null && inst.isEnabled()) return CelestialPowerSkill.getMpPlusCorrection(inst.getLevel());
        inst = getSkillInstance("ultimate_magic");
        if (inst != null && inst.isEnabled()) return UltimateMagicSkill.getMpPlusCorrection(inst.getLevel());
        inst = getSkillInstance("magic_hoard");
        if (inst != null && inst.isEnabled()) return MagicHoardSkill.getMpPlusCorrection(inst.getLevel());
        inst = getSkillInstance("magic_mass");
        if (inst != null && inst.isEnabled()) return MagicMassSkill.getMpPlusCorrection(inst.getLevel());
        return 0;
    }
    
}
