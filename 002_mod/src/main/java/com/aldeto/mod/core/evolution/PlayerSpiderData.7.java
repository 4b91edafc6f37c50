/*
 * Keeps one player's spider-evolution stats: current and base SP yellow, SP red, MP, resistance
 * and speed, plus counters that feed natural skill acquisition. Getters such as getSpeed,
 * getMaxSPYellow and getMaxSPRed start from a stored base and add skill, title, race and hero
 * bonuses in a fixed order, then apply floors, multipliers and a 99999 cap. Counter methods add to
 * running totals and pass them to tryGrantNaturalSkill with a threshold. Growth and experience
 * methods choose the highest-ranked enabled skill in a family and send work only to that skill.
 * Methods that change state return early when the player is null or the level's f_46443_ flag is
 * set.
 */
package com.aldeto.mod.core.evolution;
import com.aldeto.mod.core.logic.ExpManager;
import com.aldeto.mod.core.logic.StatGlitchManager;
import com.aldeto.mod.core.logic.effect.FearStatCalculator;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.other.RageSkill;
import com.aldeto.mod.core.skill.impl.stat.CelestialPowerSkill;
import com.aldeto.mod.core.skill.impl.stat.EnduranceSkill;
import com.aldeto.mod.core.skill.impl.stat.FortuneSkill;
import com.aldeto.mod.core.skill.impl.stat.InstantBodySkill;
import com.aldeto.mod.core.skill.impl.stat.InstantaneousSkill;
import com.aldeto.mod.core.skill.impl.stat.PersistentSkill;
import com.aldeto.mod.core.skill.impl.stat.ProtectionSkill;
import com.aldeto.mod.core.skill.impl.stat.SanctumSkill;
import com.aldeto.mod.core.skill.impl.stat.TalismanSkill;
import com.aldeto.mod.core.skill.impl.stat.UltimateMovementSkill;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Per-player holder that also implements SpiderEvolver; the skill, title and bonus lookups it
 * calls (getSkillInstance, hasSkill, hasTitle and the stat-bonus getters) are declared elsewhere
 * in the class.
 */
public class PlayerSpiderData implements SpiderEvolver {

    /**
     * Owning player; many methods test it for null before use, so a null player turns them into
     * no-ops.
     */
    private final Player player;

    // ===== 当前值 =====
    private int currentSPYellow;
    private int currentSPRed;
    private int currentMP;

    // ===== 属性基础值 =====
    private int maxSPYellow = 10;
    /**
     * Base maxima before bonuses; the applySp*GrowthCorrection and applyResistanceGrowthCorrection
     * methods raise them permanently.
     */
    private int maxSPRed    = 10;
    private int resistance  = 10;
    private int speed       = 10;
    private int maEnergy    = 0;

    // 上一次同步的食物值
    private int lastSyncFoodLevel = -1;  // -1 = 未初始化

    // ===== 缩放值（限制在0.01~100之间）=====
    private float powerScale = 100.0f;
    /**
     * Both scales are stored clamped by their setters, so with a 100 upper bound,
     * setSpeedScale(250) stores 100 and setSpeedScale(0) stores 0.01.
     */
    private float speedScale = 100.0f;

    // ===== 英雄加成下限值 =====
    private int heroBoostSPYellow = 0;
    /**
     * Hero boost values are lower bounds, applied with Math.max after additive bonuses, so a boost
     * of 0 has no effect.
     */
    private int heroBoostSPRed = 0;
    private int heroBoostSpeed = 0;

    // ===== 增重 =====
    private int weightGain = 0;  // 累计增重量（从最终速度中扣除）

    // ===== 威胁缓存 =====
    private float cachedThreat = -1f;

    // ===== SP消耗累计量（用于自然获得技能判定）=====
    private int spConsumeTotal = 0;  // 累计SP黄色消耗量
    /**
     * Running totals of spent SP, compared with 2000 to gate the instantaneous and persistent
     * natural grants.
     */
    private int spRedConsumeTotal = 0;  // 累计SP红色消耗量

    // ===== 低血量受击计数（用于痛觉耐性获得判定）=====
    private int painResistanceLowHPCount = 0;  // 每次跌破30%后首次受击计一次
    /**
     * Edge flag: true means HP was last seen above 30%, so the next low-HP hit counts once and
     * clears it.
     */
    private transient boolean wasAbovePainThreshold = true;  // 是否已回到30%以上（transient状态）

    // ===== 腐烂物食用计数（用于品尝强化判定）/ 毒性物食用计数 =====
    private int rottenFoodConsumedCount = 0;
    // 毒性物累积食用计数，每次衰减调用-1
    private int toxicFoodConsumedCount = 0;

    // ===== 回血累计量（纯自然恢复，用于自动回复获得判定）=====
    private int hpHealedTotal = 0;

    // ===== 投掷物投掷计数（用于投掷判定）=====
    private int throwableThrowCount = 0;

    // ===== 游泳累计距离（用于游泳判定）=====
    private int swimDistance = 0;
    /**
     * NaN marks "no swim position recorded"; resetMovementCounters restores it.
     */
    private double lastSwimX = Double.NaN;

    // ===== 技能回血标志 =====
    // 技能回血期间为 true，期间跳过 addHpHealedTotal，
    // 防止技能回血被计入"纯自然回血累计"。
    private boolean healingFromSkill = false;

    // ===== 移动追踪（用于奔走判定）=====
    private int blocksMovedCount = 0;
    /**
     * Number of moved blocks already turned into experience, kept apart from blocksMovedCount so
     * the two can be compared.
     */
    private int blocksExpConsumed = 0;
    /**
     * NaN marks "no previous position"; trackMovement then seeds from the current position instead
     * of measuring a jump from the origin.
     */
    private double lastMoveX = Double.NaN;
    private double lastMoveZ = Double.NaN;
    // 记录上一次追踪的维度，用于跨维度检测
    private ResourceKey<Level> lastDimension = null;

    // ===== 抵抗力技能战斗成长经验（圣域 > 魔除 > 护身）=====
    public void awardResistanceCapacityCombatGrowthExp() {
        // Only the first enabled skill in the order sanctum, talisman, protection gets combat
        // growth experience; each branch returns so lower skills get nothing.
        if (player == null || player.m_9236_().f_46443_) return;
        // 如果有圣域，走SanctumSkill
        SkillInstance sanctum = getSkillInstance("sanctum");
        if (sanctum != null && sanctum.isEnabled()) { SanctumSkill.awardCombatGrowthExp(player, sanctum); return; }
        // 如果有魔除，走TalismanSkill
        SkillInstance talisman = getSkillInstance("talisman");
        if (talisman != null && talisman.isEnabled()) { TalismanSkill.awardCombatGrowthExp(player, talisman); return; }
        // 默认护身技
        SkillInstance prot = getSkillInstance("protection");
        if (prot != null && prot.isEnabled()) ProtectionSkill.awardCombatGrowthExp(player, prot);
    }

    /**
     * 抵抗力成长修正：给角色抵抗力+N。
     * 从当前启用的抵抗力相关技能中取修正值。
     */
    public void applyResistanceGrowthCorrection() {
        if (player == null || player.m_9236_().f_46443_) return;
        // Correction source order is celestial_power, sanctum, talisman; protection gives no
        // correction here.
        int bonus = 0;
        SkillInstance celestial = getSkillInstance("celestial_power");
        if (celestial != null && celestial.isEnabled()) { bonus = CelestialPowerSkill.getGrowthCorrection(celestial.getLevel()); }
        else {
            SkillInstance sanctum = getSkillInstance("sanctum");
            if (sanctum != null && sanctum.isEnabled()) { bonus = SanctumSkill.getGrowthCorrection(sanctum.getLevel()); }
            else {
                SkillInstance talisman = getSkillInstance("talisman");
                if (talisman != null && talisman.isEnabled()) { bonus = TalismanSkill.getGrowthCorrection(talisman.getLevel()); }
            }
        }
        // A bonus of 0 or less changes nothing; a positive bonus raises the stored base and is
        // also passed to addResistanceGrowthBonus.
        if (bonus > 0) { this.resistance += bonus; addResistanceGrowthBonus(bonus); }
    }

    public void setResistance(int v) { this.resistance = v; }

    // ===== 速度 getter/setter =====
    /** 原始速度值（不含任何加成）*/
    public int getRawSpeed() { return speed; }

    public void setSpeed(int v) {
        this.speed = v;
    }

    // ===== 速度最终计算（上限99999）=====
    /**
     * 最终速度：技能/称号/属性加成，英雄加成下限，怒气，团队加成，恐惧，愤怒×10，异常修正，再扣除增重量（不低于1）。
     */
    public int getSpeed() {
        // Order matters: flat skill bonuses, then race bonuses, then the percentage title, then
        // flat warfare/divinity/demon lord/hero bonuses, then the hero floor, rage, team, fear,
        // wrath, glitch, weight. Example: raw 10, running level 5 gives 15; acceleration level 2
        // adds 20 to give 35.
        int v = getRawSpeed();
        SkillInstance run = getSkillInstance("running");
        if (run != null && run.isEnabled()) v += run.getLevel();
        SkillInstance accel = getSkillInstance("acceleration");
        if (accel != null && accel.isEnabled()) v += accel.getLevel() * 10;
        SkillInstance skanda = getSkillInstance("skanda");
        if (skanda != null && skanda.isEnabled()) v += skanda.getLevel() * 100;
        // The race bonus methods take the running total and return the new value rather than a
        // delta, so they can scale it.
        v = getEarthWyrmSpeedBonus(v);
        v = getFireWyrmHeatWrapSpeedBonus(v);
        // Ruler of Wrath adds 10% rounded: 35 becomes 35 + round(3.5) = 39.
        if (hasTitle("Ruler of Wrath")) { v += Math.round(v * 10 / 100.0f); }
        v += getMagicWarfareStatBonus() + getMagicDivinityStatBonus() + getMentalWarfareStatBonus() + getBattleDivinityStatBonus();
        v += getDemonLordStatBonus();
        v += getHeroStatBonus();
        // Hero floor comes before rage, so rage's percentage is computed on the floored value.
        v = Math.max(v, heroBoostSpeed);
        // 怒气技能加成，不超过上限
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            // Rage boost is a percentage of the current value, truncated, then capped by the
            // level's cap value before being added.
            int boost = (int)(v * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            v += boost;
        }
        int withTeamBoost = applyTeamBoost(v);
        // Fear is applied after team boost, and wrath multiplies after fear, so fear reduces the
        // value before it is multiplied by 10.
        int finalSpeed = FearStatCalculator.applyFearToStat(player, withTeamBoost);
        // 愤怒(wrath)：速度×10
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) finalSpeed *= 10;
        if (StatGlitchManager.isGlitched(getPlayer())) {
            finalSpeed = Math.round(finalSpeed * StatGlitchManager.getModifier(getPlayer()));
        }
        // Weight gain is subtracted last with a floor of 1: speed 50 with weightGain 60 gives 1,
        // not -10.
        if (weightGain > 0) finalSpeed = Math.max(1, finalSpeed - weightGain);
        // The cap is applied after every multiplier, so wrath's ×10 can push the value to 99999
        // but no higher.
        return Math.min(finalSpeed, 99999);
    }

    /** 最大速度（不含英雄加成下限、团队加成、恐惧、异常修正与增重影响） */
    public int getMaxSpeed() {
        // Same chain as getSpeed up to rage and wrath, but without the hero floor, team, fear,
        // glitch and weight steps, so it can differ from getSpeed in either direction.
        int v = getRawSpeed();
        SkillInstance run = getSkillInstance("running");
        if (run != null && run.isEnabled()) v += run.getLevel();
        SkillInstance accel = getSkillInstance("acceleration");
        if (accel != null && accel.isEnabled()) v += accel.getLevel() * 10;
        SkillInstance skanda = getSkillInstance("skanda");
        if (skanda != null && skanda.isEnabled()) v += skanda.getLevel() * 100;
        v = getEarthWyrmSpeedBonus(v);
        v = getFireWyrmHeatWrapSpeedBonus(v);
        if (hasTitle("Ruler of Wrath")) { v += Math.round(v * 10 / 100.0f); }
        v += getMagicWarfareStatBonus() + getMagicDivinityStatBonus() + getMentalWarfareStatBonus() + getBattleDivinityStatBonus();
        v += getDemonLordStatBonus();
        v += getHeroStatBonus();
        // 怒气技能加成，不超过上限
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            int boost = (int)(v * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            v += boost;
        }
        // 愤怒(wrath)：速度×10
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) v *= 10;
        // 上限
        return Math.min(v, 99999);
    }

    // ===== HP回复累计量（用于自动回复获得判定）=====
    public boolean isHealingFromSkill() { return healingFromSkill; }
    public void setHealingFromSkill(boolean v) { healingFromSkill = v; }
    public int getHpHealedTotal() { return hpHealedTotal; }
    /** 累加自然回血量，达到200自动授予hp_auto_recovery技能（未持有快速/超快回复时触发）*/
    public void addHpHealedTotal(float amount) {
        // 技能回血不计入自然回血累计
        if (healingFromSkill) return;
        // Zero or negative amounts are ignored, so a damage tick passed here cannot lower the
        // total.
        if (amount <= 0f) return;
        // Fractions round up per call: three heals of 0.2 add 3, not 1.
        hpHealedTotal += (int) Math.ceil(amount);
        // Holding either faster recovery skill suppresses the hp_auto_recovery grant check, with
        // threshold 200.
        if (!hasSkill("hp_rapid_recovery") && !hasSkill("hp_ultra_fast_recovery")) {
            tryGrantNaturalSkill("hp_auto_recovery", 200, hpHealedTotal);
        }
    }

    // ===== 移动计数（奔走用）=====
    public int getBlocksMovedCount() { return blocksMovedCount; }

    /** 重置移动相关计数器 */
    public void resetMovementCounters() {
        // Only counters are cleared; lastMoveX/Z and lastDimension survive, so the next
        // trackMovement measures from the old position.
        this.blocksMovedCount = 0;
        this.blocksExpConsumed = 0;
        this.swimDistance = 0;
        this.lastSwimX = Double.NaN;
        // lastMoveX/Z 和 lastDimension 不在此清除
    }

    /** 清除位置追踪缓存（lastMoveX/Z），防止下一次移动误计距离 */
    public void resetPositionTracking() {
        // After this the next trackMovement call only seeds the position and adds no distance.
        this.lastMoveX = Double.NaN;
        this.lastMoveZ = Double.NaN;
    }

    // ===== 投掷物投掷累计量（投掷技能用）=====
    public void incrementThrowableThrowCount() {
        // Count still grows when throw is already held; only the grant check (threshold 100) is
        // skipped.
        throwableThrowCount++;
        if (!hasSkill("throw")) { tryGrantNaturalSkill("throw", 100, throwableThrowCount); }
    }
    
    // ===== 腐烂食物食用计数（品尝强化判定）=====
    public void incrementRottenFoodConsumedCount() {
        rottenFoodConsumedCount++;
        // No held-skill check here, so the grant call runs on every rotten food with threshold
        // 100.
        tryGrantNaturalSkill("taste_enhancement", 100, rottenFoodConsumedCount);
    }
    
    // ===== 痛觉耐性成长判定 =====
    /**
     * 玩家低血量受击时调用：跌破阈值后的首次受击计数，并给痛觉类技能加经验。
     */
    public void onLowHPTakeDamage(float currentHPRatio) {
        if (player == null || player.m_9236_().f_46443_) return;
        // Counting happens only on the first hit after dropping below 30%; further hits while
        // still low skip this block until tickPainResistanceHPTracking sees HP above 30%.
        if (wasAbovePainThreshold) {
            // 刚跌入30%以下：计数+1
            wasAbovePainThreshold = false;
            painResistanceLowHPCount++;
            // 15次后自动授予痛觉耐性
            tryGrantNaturalSkill("pain_resistance", 15, painResistanceLowHPCount);
        }
        // 未持有痛觉无效时，每次受击给痛觉技能加经验
        if (!hasSkill("pain_nullification")) {
            // 优先给超级耐性，没有则给耐性
            SkillInstance superRes = getSkillInstance("pain_super_resistance");
            SkillInstance res = getSkillInstance("pain_resistance");
            // pain_super_resistance wins whenever it exists, even if disabled; then no experience
            // is given because the enabled check below fails, and pain_resistance is not tried.
            SkillInstance target = superRes != null ? superRes : res;
            if (target != null && target.isEnabled()) {
                // 等级越高经验越少：每级+15%惩罚，至少1点
                float baseGain = 2.0f;
                // Experience is round(2 / (1 + 0.15 × (level − 1))), at least 1: level 1 gives 2,
                // level 3 gives round(1.54) = 2, level 5 gives round(1.25) = 1.
                float levelPenalty = 1.0f + (target.getLevel() - 1) * 0.15f;
                int exp = Math.max(1, Math.round(baseGain / levelPenalty));
                target.addExperience(exp, player);
            }
        }
    }
    /**
     * HP回到30%以上时重置跌入标记，下次跌入时计数。
     */
    public void tickPainResistanceHPTracking(float currentHPRatio) {
        // Strictly above 0.30 re-arms the counter; exactly 30% does not.
        if (currentHPRatio > 0.30f) { wasAbovePainThreshold = true; }
    }
    public int getPainResistanceLowHPCount() { return painResistanceLowHPCount; }
    public void setPainResistanceLowHPCount(int v) { painResistanceLowHPCount = v; }

    // ===== 毒性食物食用计数 =====
    public int getToxicFoodConsumedCount() { return toxicFoodConsumedCount; }
    public void incrementToxicFoodConsumedCount() {
        toxicFoodConsumedCount++;
        // Each toxic food rechecks acquirable titles, so titles keyed on this count can be gained
        // at once.
        checkAcquirableTitles();
    }
    /** 每次调用减1（不低于0） */
    public void tickToxicFoodDecay() {
        if (toxicFoodConsumedCount <= 0) return;
        // Lowers the count by one per call and never below 0; from 3 it takes three calls to reach
        // 0.
        toxicFoodConsumedCount = Math.max(0, toxicFoodConsumedCount - 1);
    }

    // ===== 投掷物累计量获取 =====
    public int getThrowableThrowCount() { return throwableThrowCount; }

    // ===== 游泳累计距离（游泳判定用）=====
    public void addSwimDistance(int distance) {
        // Non-positive distances are dropped; the grant check uses threshold 100 and is skipped if
        // swim or high_speed_swimming is held.
        if (distance <= 0) return;
        this.swimDistance += distance;
        if (!hasSkill("swim") && !hasSkill("high_speed_swimming")) {
            tryGrantNaturalSkill("swim", 100, swimDistance);
        }
    }
    public int getSwimDistance() { return swimDistance; }
    
    // ===== 已换算为经验的移动格数 =====
    
    public int getBlocksExpConsumed() { return blocksExpConsumed; }
    public void setBlocksExpConsumed(int v) { this.blocksExpConsumed = v; }

    // ===== 移动距离追踪（奔走用）=====
    private void trackMovement() {
        // Measures horizontal (X/Z) distance only, so vertical movement never counts.
        if (player == null || player.m_9236_().f_46443_) return;

        // 跨维度检测：比较当前维度 vs lastDimension
        var currentDimension = player.m_9236_().m_46472_();
        // A dimension change resets the stored position and returns; the next call seeds from the
        // new dimension, so a portal jump adds no blocks.
        if (lastDimension != null && !lastDimension.equals(currentDimension)) {
            // 维度切换：重置位置追踪缓存，防止把传送距离算进移动距离
            lastMoveX = Double.NaN;
            lastMoveZ = Double.NaN;
            lastDimension = currentDimension;
            return;
        }
        // On first use the current dimension is recorded so later calls can detect a change.
        if (lastDimension == null) lastDimension = currentDimension;

        double px = player.m_20185_(), pz = player.m_20189_();
        if (Double.isNaN(lastMoveX)) { lastMoveX = px; lastMoveZ = pz; return; }
        double dx = px - lastMoveX, dz = pz - lastMoveZ;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Steps of 0.5 or less are ignored, yet the position below is still updated, so slow drift
        // never adds up.
        if (dist > 0.5) {
            // Distance is floored: a 1.7-block step adds 1 and a 0.9-block step adds 0.
            blocksMovedCount += (int) Math.floor(dist);
            // 有急速/神力则不再授予奔走
            if (!hasSkill("acceleration") && !hasSkill("skanda")) {
                tryGrantNaturalSkill("running", 2000, blocksMovedCount);
            }
        }
        // The stored position moves on every counted or ignored step, so each call measures only
        // the distance since the previous call.
        lastMoveX = px; lastMoveZ = pz;
    }

    // ===== Power缩放 getter/setter（限制在0.01~100）=====
    public float getPowerScale() { return (float) powerScale; }
    /**
     * Clamps to [0.01, 100] on write, so getPowerScale never returns a value outside that range.
     */
    public void setPowerScale(float v) { this.powerScale = Math.max(0.01f, Math.min(100.0f, v)); }

    // ===== Speed缩放 getter/setter =====
    public float getSpeedScale() { return (float) speedScale; }
    public void setSpeedScale(float v) { this.speedScale = Math.max(0.01f, Math.min(100.0f, v)); }

    // ===== MA能量 getter/setter =====
    public int getMaEnergy() { return maEnergy; }
    public void setMaEnergy(int v) { this.maEnergy = v; }

    // ===== 上一次同步的食物值 =====
    public int getLastSyncFoodLevel() { return lastSyncFoodLevel; }
    public void setLastSyncFoodLevel(int v) { this.lastSyncFoodLevel = v; }

    // ===== 威胁缓存获取（尚未计算时先重算）=====
    public float getCachedThreat() {
        // A negative value marks "not computed"; the first read computes it, and later reads
        // return the cached value until recalculateThreat runs again.
        if (cachedThreat < 0) recalculateThreat();
        return cachedThreat;
    }

    // ===== 威胁重算 =====
    public void recalculateThreat() {
        if (player == null) return;
        cachedThreat = ExpManager.getThreat(player);
    }

    // ===== SP红最大值：技能与属性加成，上限99999 =====
    public int getMaxSPRed() {
        // Order: base plus the capacity skill bonus, demon lord and hero bonuses, then Ruler of
        // Gluttony, then the hero floor, then the cap.
        int v = maxSPRed + getSpRedCapacityBonus();
        v += getDemonLordStatBonus();
        v += getHeroStatBonus();
        // 暴食之王：SP红+10%
        if (hasTitle("Ruler of Gluttony")) { v += Math.round(v * 10 / 100.0f); }
        v = Math.max(v, heroBoostSPRed);
        return Math.min(v, 99999);
    }

    /** 获取SP红上限原始值（不含任何加成/乘数）*/
    public int getRawMaxSPRed() { return maxSPRed; }

    /**
     * Only the first enabled skill counts, in the order fortune, endurance, persistent; bonuses do
     * not stack.
     */
    private int getSpRedCapacityBonus() {
        SkillInstance inv = getSkillInstance("fortune");
        if (inv != null && inv.isEnabled()) return FortuneSkill.getSpRedPlusCorrection(inv.getLevel());
        SkillInstance end = getSkillInstance("endurance");
        if (end != null && end.isEnabled()) return EnduranceSkill.getSpRedPlusCorrection(end.getLevel());
        SkillInstance p = getSkillInstance("persistent");
        if (p != null && p.isEnabled()) return PersistentSkill.getSpRedPlusCorrection(p.getLevel());
        return 0;
    }

    /** SP红消耗经验：累计消耗量，并给启用的SP红容量技能加经验 */
    public void awardSpRedCapacityConsumeExp(int spRedSpent) {
        if (player == null || player.m_9236_().f_46443_) return;
        if (spRedSpent <= 0) return;
        spRedConsumeTotal += spRedSpent;
        // The persistent grant check runs before experience routing and is skipped when endurance
        // or fortune is held.
        if (!hasSkill("endurance") && !hasSkill("fortune")) { tryGrantNaturalSkill("persistent", 2000, spRedConsumeTotal); }
        SkillInstance inv = getSkillInstance("fortune");
        // Consume experience follows the same fortune, endurance, persistent order as the capacity
        // bonus, and only one skill receives it.
        if (inv != null && inv.isEnabled()) { FortuneSkill.awardConsumeExp(player, inv, spRedSpent); return; }
        SkillInstance end = getSkillInstance("endurance");
        if (end != null && end.isEnabled()) { EnduranceSkill.awardConsumeExp(player, end, spRedSpent); return; }
        SkillInstance permSPHr = getSkillInstance("persistent");
        if (permSPHr != null && permSPHr.isEnabled()) PersistentSkill.awardConsumeExp(player, permSPHr, spRedSpent);
    }

    /**
     * Growth-cycle experience uses the same order as consume experience.
     */
    private void awardSpRedCapacityGrowthCycleExp() {
        if (player == null || player.m_9236_().f_46443_) return;
        SkillInstance inv = getSkillInstance("fortune");
        if (inv != null && inv.isEnabled()) { FortuneSkill.awardGrowthCycleExp(player, inv); return; }
        SkillInstance end = getSkillInstance("endurance");
        if (end != null && end.isEnabled()) { EnduranceSkill.awardGrowthCycleExp(player, end); return; }
        SkillInstance p = getSkillInstance("persistent");
        if (p != null && p.isEnabled()) PersistentSkill.awardGrowthCycleExp(player, p);
    }

    /**
     * SP红最大值修正：给角色SP红上限+N。
     * 从当前启用的SP红最大值相关技能中取修正值。
     */
    public void applySpRedGrowthCorrection() {
        if (player == null || player.m_9236_().f_46443_) return;
        // Only fortune and endurance supply a growth correction; persistent gives none, so with
        // only persistent enabled the base stays unchanged.
        int bonus = 0;
        SkillInstance inv = getSkillInstance("fortune");
        if (inv != null && inv.isEnabled()) { bonus = FortuneSkill.getGrowthCorrection(inv.getLevel()); }
        else {
            SkillInstance end = getSkillInstance("endurance");
            if (end != null && end.isEnabled()) { bonus = EnduranceSkill.getGrowthCorrection(end.getLevel()); }
        }
        if (bonus > 0) { this.maxSPRed += bonus; addSpRedGrowthBonus(bonus); }
    }

    // ===== SP黄最大值：上限99999 =====
    public int getMaxSPYellow() {
        int v = maxSPYellow + getSpCapacityBonus();
        v += getDemonLordStatBonus();
        v += getHeroStatBonus();
        // Hero floor is applied before wrath and glitch, so wrath multiplies the floored value: a
        // floor of 50 becomes 500.
        v = Math.max(v, heroBoostSPYellow);
        // 愤怒(wrath)：SP黄×10
        SkillInstance wrathInst = getSkillInstance("wrath");
        // There is no rage step for SP yellow, unlike speed.
        if (wrathInst != null && wrathInst.isEnabled()) v *= 10;
        if (StatGlitchManager.isGlitched(getPlayer())) {
            v = Math.round(v * StatGlitchManager.getModifier(getPlayer()));
        }
        return Math.min(v, 99999);
    }

    /** 获取SP黄上限原始值（不含任何加成/乘数）*/
    public int getRawMaxSPYellow() { return maxSPYellow; }

    /**
     * Order is ultimate_movement, instant_body, instantaneous; the first enabled one supplies the
     * whole bonus.
     */
    private int getSpCapacityBonus() {
        SkillInstance um = getSkillInstance("ultimate_movement");
        if (um != null && um.isEnabled()) return UltimateMovementSkill.getSpPlusCorrection(um.getLevel());
        SkillInstance ib = getSkillInstance("instant_body");
        if (ib != null && ib.isEnabled()) return InstantBodySkill.getSpPlusCorrection(ib.getLevel());
        SkillInstance inst = getSkillInstance("instantaneous");
        if (inst != null && inst.isEnabled()) return InstantaneousSkill.getSpPlusCorrection(inst.getLevel());
        return 0;
    }

    /** SP黄消耗经验：消耗时调用 */
    public void awardSpCapacityConsumeExp(int spSpent) {
        if (player == null || player.m_9236_().f_46443_) return;
        if (spSpent <= 0) return;
        spConsumeTotal += spSpent;
        // 累计消耗2000 SP时自然获得 instantaneous
        if (!hasSkill("instant_body") && !hasSkill("ultimate_movement")) { tryGrantNaturalSkill("instantaneous", 2000, spConsumeTotal); }
        SkillInstance um = getSkillInstance("ultimate_movement");
        if (um != null && um.isEnabled()) { UltimateMovementSkill.awardConsumeExp(player, um, spSpent); return; }
        SkillInstance ib = getSkillInstance("instant_body");
        if (ib != null && ib.isEnabled()) { InstantBodySkill.awardConsumeExp(player, ib, spSpent); return; }
        SkillInstance inst = getSkillInstance("instantaneous");
        if (inst != null && inst.isEnabled()) InstantaneousSkill.awardConsumeExp(player, inst, spSpent);
    }

    /**
     * Growth-cycle experience goes to the same single skill chosen in getSpCapacityBonus.
     */
    private void awardSpCapacityGrowthCycleExp() {
        if (player == null || player.m_9236_().f_46443_) return;
        SkillInstance um = getSkillInstance("ultimate_movement");
        if (um != null && um.isEnabled()) { UltimateMovementSkill.awardGrowthCycleExp(player, um); return; }
        SkillInstance ib = getSkillInstance("instant_body");
        if (ib != null && ib.isEnabled()) { InstantBodySkill.awardGrowthCycleExp(player, ib); return; }
        SkillInstance inst = getSkillInstance("instantaneous");
        if (inst != null && inst.isEnabled()) InstantaneousSkill.awardGrowthCycleExp(player, inst);
    }
    /**
     * SP黄最大值修正：给角色SP黄上限+N。
     * 从当前启用的SP黄最大值相关技能中取修正值。
     */
    public void applySpGrowthCorrection() {
        if (player == null || player.m_9236_().f_46443_) return;
        // Only ultimate_movement and instant_body supply corrections; instantaneous gives none.
        int bonus = 0;
        SkillInstance um = getSkillInstance("ultimate_movement");
        if (um != null && um.isEnabled()) { bonus = UltimateMovementSkill.getGrowthCorrection(um.getLevel()); }
        else {
            SkillInstance ib = getSkillInstance("instant_body");
            if (ib != null && ib.isEnabled()) { bonus = InstantBodySkill.getGrowthCorrection(ib.getLevel()); }
        }
        if (bonus > 0) { this.maxSPYellow += bonus; addSpYellowGrowthBonus(bonus); }
    }

    // ===== 百分比计算 =====
    public float getYellowSPPercent() {
        int max = getMaxSPYellow();
        // A maximum of 0 or less gives 0 instead of dividing by zero; 25 out of 100 gives 0.25.
        return max > 0 ? (float) currentSPYellow / max : 0;
    }

    public float getRedSPPercent() {
        int max = getMaxSPRed();
        return max > 0 ? (float) currentSPRed / max : 0;
    }

    public float getMPPercent() {
        int max = getMaxMP();
        return max > 0 ? (float) currentMP / max : 0;
    }

}
