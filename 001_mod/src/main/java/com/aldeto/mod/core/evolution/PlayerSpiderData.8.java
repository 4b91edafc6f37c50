package com.aldeto.mod.core.evolution;

import com.aldeto.mod.core.logic.ExpManager;
import com.aldeto.mod.core.skill.SkillInstance;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Per-player spider state: current pools, raw capacity bases, per-tick stat caches and counters.
 * Counters persist through getPDataInt and setPDataInt under the "Kumo..." keys; the plain fields
 * do not.
 */
public class PlayerSpiderData implements SpiderEvolver {

    private final Player player;

    private int currentSPYellow;
    private int currentSPRed;
    private int currentMP;

    private int maxSPYellow = 10;
    private int maxSPRed    = 10;

    private int lastSyncFoodLevel = -1;

    private int heroBoostSPYellow = 0;
    private int heroBoostSPRed    = 0;

    private int cachedMaxHPTick = -1;
    private int cachedMaxMTick  = -1;
    private int cachedMaxSPYellow = 0;
    private int cachedMaxSPYellowTick = -1;
    private int cachedMaxSPRedTick = -1;
    private int cachedAttackTick = -1;
    private int cachedDefenseTick = -1;
    private int cachedMagicTick = -1;
    private int cachedResistanceTick = -1;
    private int cachedSpeedTick = -1;

    private int cachedMaxStatHPTick = -1;
    private int cachedMaxStatMTick = -1;
    private int cachedMaxStatSPYellowTick = -1;
    private int cachedMaxStatSPRed = 0;
    private int cachedMaxStatSPRedTick = -1;
    private int cachedMaxStatAttackTick = -1;
    private int cachedMaxStatDefenseTick = -1;
    private int cachedMaxStatMagicTick = -1;
    private int cachedMaxStatResistanceTick = -1;
    private int cachedMaxStatSpeed = 0;
    private int cachedMaxStatSpeedTick = -1;

    private float cachedThreat = -1f;

    private transient boolean wasAbovePainThreshold = true;

    private double lastSwimX = Double.NaN;
    private boolean healingFromSkill = false;
    private double lastMoveX = Double.NaN;
    private double lastMoveZ = Double.NaN;
    private ResourceKey<Level> lastDimension = null;

    /**
     * The order of bonuses changes the result. Flat skill bonuses come first, then the wyrm
     * adjustments, the percentage title, flat stat bonuses, rage, then the ×10 of wrath, and the
     * 99,999 clamp last.
     */
    public int getMaxSpeed() {
        int tick = player != null ? player.f_19797_ : -1;
        // The cache is keyed on player.f_19797_, so each key value computes this only once.
        if (tick == cachedMaxStatSpeedTick) return cachedMaxStatSpeed;

        int baseSpeed = getRawSpeed();
        SkillInstance running = getSkillInstance("running");
        if (running != null && running.isEnabled()) baseSpeed += running.getLevel();
        SkillInstance accel = getSkillInstance("acceleration");
        if (accel != null && accel.isEnabled()) baseSpeed += accel.getLevel() * 10;
        SkillInstance skanda = getSkillInstance("skanda");
        if (skanda != null && skanda.isEnabled()) baseSpeed += skanda.getLevel() * 100;

        baseSpeed = getEarthWyrmSpeedBonus(baseSpeed);
        baseSpeed = getFireWyrmHeatWrapSpeedBonus(baseSpeed);

        // Integer multiply, then float divide and round. For example 155 → 1550 / 100f = 15.5 →
        // 16, giving 171.
        if (hasTitle("Ruler of Wrath"))
            baseSpeed += Math.round(baseSpeed * 10 / 100f);

        baseSpeed += getMagicWarfareStatBonus()
                + getMagicDivinityStatBonus()
                + getMentalWarfareStatBonus()
                + getBattleDivinityStatBonus()
                + getDemonLordStatBonus()
                + getHeroStatBonus()
                + getWyrmPowerStatBonus()
                + getDragonPowerStatBonus();

        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            // Rage scales the sum built so far, so every earlier bonus raises it, but the added
            // amount never exceeds the level cap.
            int boost = (int) (baseSpeed * com.aldeto.mod.core.skill.impl.other.RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100f);
            int cap = com.aldeto.mod.core.skill.impl.other.RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            baseSpeed += boost;
        }

        SkillInstance wrathInst = getSkillInstance("wrath");
        // Wrath multiplies after rage, so the clamp below often decides the result. For example
        // 12,000 × 10 = 120,000 becomes 99,999.
        if (wrathInst != null && wrathInst.isEnabled()) baseSpeed *= 10;
        baseSpeed = Math.min(baseSpeed, 99_999);
        cachedMaxStatSpeedTick = tick;
        cachedMaxStatSpeed = baseSpeed;
        return baseSpeed;
    }

    public boolean isHealingFromSkill() { return healingFromSkill; }

    public void setHealingFromSkill(boolean v) { healingFromSkill = v; }

    public int getHpHealedTotal() { return getPDataInt("KumoHpHealed", 0); }

    /**
     * Skill-driven healing is excluded, and so is any non-positive amount. Fractions round up, so
     * 0.2 HP adds 1.
     */
    public void addHpHealedTotal(float amount) {
        if (healingFromSkill || amount <= 0f) return;
        int hpHealedTotal = getPDataInt("KumoHpHealed", 0) + (int)Math.ceil(amount);
        setPDataInt("KumoHpHealed", hpHealedTotal);

        // The total is still recorded when a higher recovery skill is held; only the grant attempt
        // is skipped.
        if (hasSkill("hp_rapid_recovery") || hasSkill("hp_ultra_fast_recovery")) return;
        tryGrantNaturalSkill("hp_auto_recovery", 200, hpHealedTotal);
    }

    public int getBlocksMovedCount() { return getPDataInt("KumoBlocksMoved", 0); }

    /**
     * Position tracking is kept here. Only the swim anchor is cleared, and resetPositionTracking
     * handles the move anchor.
     */
    public void resetMovementCounters() {
        setPDataInt("KumoBlocksMoved", 0);
        setPDataInt("KumoBlocksExp", 0);
        setPDataInt("KumoSwimDist", 0);
        lastSwimX = Double.NaN;
    }

    public void resetPositionTracking() { lastMoveX = Double.NaN; lastMoveZ = Double.NaN; }

    public void incrementThrowableThrowCount() {
        int throwableThrowCount = getPDataInt("KumoThrowCount", 0) + 1;
        setPDataInt("KumoThrowCount", throwableThrowCount);

        if (hasSkill("throw")) return;
        tryGrantNaturalSkill("throw", 100, throwableThrowCount);
    }

    public void incrementRottenFoodConsumedCount() {
        int rottenFoodConsumedCount = getPDataInt("KumoRottenFood", 0) + 1;
        setPDataInt("KumoRottenFood", rottenFoodConsumedCount);
        tryGrantNaturalSkill("taste_enhancement", 100, rottenFoodConsumedCount);
    }

    /**
     * This runs on every low-HP hit. The counter rises only once per dip, and skill experience is
     * given on every hit.
     */
    public void onLowHPTakeDamage(float currentHPRatio) {
        if (player == null || player.m_9236_().f_46443_) return;

        // The latch re-arms only when tickPainResistanceHPTracking sees the ratio above 0.30. It
        // starts true and is transient, so it is not saved.
        if (wasAbovePainThreshold) {
            wasAbovePainThreshold = false;
            int painResistanceLowHPCount = getPDataInt("KumoPainLowHP", 0) + 1;
            setPDataInt("KumoPainLowHP", painResistanceLowHPCount);
            tryGrantNaturalSkill("pain_resistance", 15, painResistanceLowHPCount);
        }

        if (!hasSkill("pain_nullification")) {
            SkillInstance superRes = getSkillInstance("pain_super_resistance");
            SkillInstance res      = getSkillInstance("pain_resistance");
            // The super variant is chosen whenever present. If it is disabled, nothing is awarded
            // and there is no fallback to the base skill.
            SkillInstance target   = superRes != null ? superRes : res;
            if (target != null && target.isEnabled()) {
                float baseGain     = 2.0f;
                // Experience shrinks with level but is never below 1. Level 1 gives 2/1.0 = 2,
                // level 3 gives 2/1.3 ≈ 1.54 → 2, and level 5 gives 2/1.6 = 1.25 → 1.
                float levelPenalty = 1.0f + (target.getLevel() - 1) * 0.15f;
                int exp = Math.max(1, Math.round(baseGain / levelPenalty));
                target.addExperience(exp, player);
            }
        }
    }

    public void tickPainResistanceHPTracking(float currentHPRatio) {
        if (currentHPRatio > 0.30f) wasAbovePainThreshold = true;
    }

    public int getPainResistanceLowHPCount() { return getPDataInt("KumoPainLowHP", 0); }

    public void setPainResistanceLowHPCount(int count) { setPDataInt("KumoPainLowHP", count); }

    public int getToxicFoodConsumedCount() { return getPDataInt("KumoToxicFood", 0); }

    public void incrementToxicFoodConsumedCount() {
        int toxicFoodConsumedCount = getPDataInt("KumoToxicFood", 0) + 1;
        setPDataInt("KumoToxicFood", toxicFoodConsumedCount);

        checkAcquirableTitles();
    }

    /**
     * Drops one per call and stops at zero.
     */
    public void tickToxicFoodDecay() {
        int toxicFoodConsumedCount = getPDataInt("KumoToxicFood", 0);
        if (toxicFoodConsumedCount <= 0) return;
        setPDataInt("KumoToxicFood", Math.max(0, toxicFoodConsumedCount - 1));
    }

    public int getThrowableThrowCount() { return getPDataInt("KumoThrowCount", 0); }

    public void addSwimDistance(int distance) {
        if (distance <= 0) return;
        int swimDistance = getPDataInt("KumoSwimDist", 0) + distance;
        setPDataInt("KumoSwimDist", swimDistance);

        if (hasSkill("swim") || hasSkill("high_speed_swimming")) return;
        tryGrantNaturalSkill("swim", 100, swimDistance);
    }

    public int getSwimDistance() { return getPDataInt("KumoSwimDist", 0); }

    public int getBlocksExpConsumed() { return getPDataInt("KumoBlocksExp", 0); }

    public void setBlocksExpConsumed(int v) { setPDataInt("KumoBlocksExp", v); }

    /**
     * Horizontal distance only; vertical motion never counts. Returns early when player is null or
     * player.m_9236_().f_46443_ is set.
     */
    private void trackMovement() {
        if (player == null || player.m_9236_().f_46443_) return;
        var currentDimension = player.m_9236_().m_46472_();
        // A dimension change drops the saved position, so a portal jump is never counted as
        // distance.
        if (lastDimension != null && !lastDimension.equals(currentDimension)) {
            // Dimension changed: restart position tracking
            lastMoveX = Double.NaN;
            lastMoveZ = Double.NaN;
            lastDimension = currentDimension;
            return;
        }
        if (lastDimension == null) lastDimension = currentDimension;

        double px = player.m_20185_();
        double pz = player.m_20189_();

        // The first sample after a reset only seeds the position.
        if (Double.isNaN(lastMoveX)) {
            lastMoveX = px;
            lastMoveZ = pz;
            return;
        }

        double dx = px - lastMoveX;
        double dz = pz - lastMoveZ;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Steps of 0.5 or less keep the old anchor, so slow movement builds up until it passes
        // 0.5.
        if (dist > 0.5) {
            // Floor drops the fraction, and the anchor moves anyway. A 0.9 step adds 0, while a
            // 2.7 step adds 2.
            int blocksMovedCount = getPDataInt("KumoBlocksMoved", 0) + (int) Math.floor(dist);
            setPDataInt("KumoBlocksMoved", blocksMovedCount);

            if (!hasSkill("acceleration") && !hasSkill("skanda"))
                tryGrantNaturalSkill("running", 2000, blocksMovedCount);
        }
        lastMoveX = px;
        lastMoveZ = pz;
    }

    public float getPowerScale() {
        return getPDataFloat("KumoPowerScale", 100.0f);
    }

    public void setPowerScale(float scale) {
        // Stored within 0.01 to 100. A missing key reads back as 100.
        float clamped = Math.max(0.01f, Math.min(100.0f, scale));
        setPDataFloat("KumoPowerScale", clamped);
    }

    public float getSpeedScale() {
        return getPDataFloat("KumoSpeedScale", 100.0f);
    }

    public void setSpeedScale(float scale) {
        float clamped = Math.max(0.01f, Math.min(100.0f, scale));
        setPDataFloat("KumoSpeedScale", clamped);
    }

    public int getMaEnergy() {
        return getPDataInt("KumoMAEnergy", 0);
    }

    public void setMaEnergy(int maEnergy) {
        setPDataInt("KumoMAEnergy", maEnergy);
    }

    public int getLastSyncFoodLevel() { return lastSyncFoodLevel; }
    public void setLastSyncFoodLevel(int level) { lastSyncFoodLevel = level; }

    public float getCachedThreat() {
        // A negative value means not yet computed. With no player it stays -1, and every call
        // retries.
        if (cachedThreat < 0) recalculateThreat();
        return cachedThreat;
    }

    public void recalculateThreat() {
        if (player == null) return;
        cachedThreat = ExpManager.getThreat(player);
    }

    public int getMaxSPRed() {
        int tick = player != null ? player.f_19797_ : -1;
        if (tick == cachedMaxStatSPRedTick) return cachedMaxStatSPRed;
        int base = maxSPRed + getSpRedCapacityBonus()
                + getDemonLordStatBonus()
                + getHeroStatBonus()
                + getWyrmPowerStatBonus()
                + getDragonPowerStatBonus();
        // The two titles compound: 100 → 110 → 121.
        if (hasTitle("Ruler of Gluttony"))
            base += Math.round(base * 10 / 100f);
        if (hasTitle("Ruler of Diligence"))
            base += Math.round(base * 10 / 100f);
        // The hero boost acts as a floor after the titles, and the clamp still caps it at 99,999.
        base = Math.max(base, heroBoostSPRed);
        base = Math.min(base, 99_999);
        cachedMaxStatSPRedTick = tick;
        cachedMaxStatSPRed = base;
        return base;
    }

    public int getRawMaxSPRed() { return maxSPRed; }

    /**
     * Only the first enabled skill in fortune, endurance, persistent order contributes; the
     * bonuses are not summed.
     */
    private int getSpRedCapacityBonus() {
        SkillInstance fort = getSkillInstance("fortune");
        if (fort != null && fort.isEnabled())
            return com.aldeto.mod.core.skill.impl.stat.FortuneSkill.getSpRedPlusCorrection(fort.getLevel());
        SkillInstance endur = getSkillInstance("endurance");
        if (endur != null && endur.isEnabled())
            return com.aldeto.mod.core.skill.impl.stat.EnduranceSkill.getSpRedPlusCorrection(endur.getLevel());
        SkillInstance pers = getSkillInstance("persistent");
        if (pers != null && pers.isEnabled())
            return com.aldeto.mod.core.skill.impl.stat.PersistentSkill.getSpRedPlusCorrection(pers.getLevel());
        return 0;
    }

    /**
     * The consumed total grows even when no capacity skill is held. Experience goes only to the
     * first enabled skill in priority order.
     */
    public void awardSpRedCapacityConsumeExp(int spRedSpent) {
        if (player == null || player.m_9236_().f_46443_ || spRedSpent <= 0) return;
        int spRedConsumeTotal = getPDataInt("KumoSpRedConsume", 0) + spRedSpent;
        setPDataInt("KumoSpRedConsume", spRedConsumeTotal);

        // Persistent is granted only while neither higher skill is owned, whether enabled or not.
        if (!hasSkill("endurance") && !hasSkill("fortune"))
            tryGrantNaturalSkill("persistent", 2000, spRedConsumeTotal);

        SkillInstance fort = getSkillInstance("fortune");
        if (fort != null && fort.isEnabled()) { com.aldeto.mod.core.skill.impl.stat.FortuneSkill.awardConsumeExp(player, fort, spRedSpent); return; }
        SkillInstance endur = getSkillInstance("endurance");
        if (endur != null && endur.isEnabled()) { com.aldeto.mod.core.skill.impl.stat.EnduranceSkill.awardConsumeExp(player, endur, spRedSpent); return; }
        SkillInstance pers = getSkillInstance("persistent");
        if (pers != null && pers.isEnabled()) { com.aldeto.mod.core.skill.impl.stat.PersistentSkill.awardConsumeExp(player, pers, spRedSpent); }
    }

    private void awardSpRedCapacityGrowthCycleExp() {
        if (player == null || player.m_9236_().f_46443_) return;
        SkillInstance fort = getSkillInstance("fortune");
        if (fort != null && fort.isEnabled()) { com.aldeto.mod.core.skill.impl.stat.FortuneSkill.awardGrowthCycleExp(player, fort); return; }
        SkillInstance endur = getSkillInstance("endurance");
        if (endur != null && endur.isEnabled()) { com.aldeto.mod.core.skill.impl.stat.EnduranceSkill.awardGrowthCycleExp(player, endur); return; }
        SkillInstance pers = getSkillInstance("persistent");
        if (pers != null && pers.isEnabled()) { com.aldeto.mod.core.skill.impl.stat.PersistentSkill.awardGrowthCycleExp(player, pers); }
    }

    /**
     * Persistent gives no growth here. The bonus is added to the saved base maxSPRed, so each call
     * raises it for good.
     */
    public void applySpRedGrowthCorrection() {
        if (player == null || player.m_9236_().f_46443_) return;
        int bonus = 0;
        SkillInstance fort = getSkillInstance("fortune");
        if (fort != null && fort.isEnabled()) {
            bonus = com.aldeto.mod.core.skill.impl.stat.FortuneSkill.getGrowthCorrection(fort.getLevel());
        } else {
            SkillInstance endur = getSkillInstance("endurance");
            if (endur != null && endur.isEnabled())
                bonus = com.aldeto.mod.core.skill.impl.stat.EnduranceSkill.getGrowthCorrection(endur.getLevel());
        }
        if (bonus > 0) maxSPRed += bonus;
    }

    /**
     * The hero floor applies before the wrath ×10 and the glitch modifier, so both scale a boosted
     * value.
     */
    public int getMaxSPYellow() {
        int tick = player != null ? player.f_19797_ : -1;
        if (tick == cachedMaxSPYellowTick) return cachedMaxSPYellow;
        int base = maxSPYellow + getSpCapacityBonus()
                + getDemonLordStatBonus()
                + getHeroStatBonus()
                + getWyrmPowerStatBonus()
                + getDragonPowerStatBonus();
        base = Math.max(base, heroBoostSPYellow);
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) base *= 10;
        // Skipped at exactly 1.0 so the common case avoids rounding.
        float glitchMod = getGlitchModifier();
        if (glitchMod != 1.0f) base = Math.round(base * glitchMod);
        base = Math.min(base, 99_999);
        cachedMaxSPYellowTick = tick;
        cachedMaxSPYellow     = base;
        return base;
    }

    public int getRawMaxSPYellow() { return maxSPYellow; }

    /**
     * The same priority rule as the red bonus: ultimate_movement, then instant_body, then
     * instantaneous.
     */
    private int getSpCapacityBonus() {
        SkillInstance ult = getSkillInstance("ultimate_movement");
        if (ult != null && ult.isEnabled())
            return com.aldeto.mod.core.skill.impl.stat.UltimateMovementSkill.getSpPlusCorrection(ult.getLevel());
        SkillInstance body = getSkillInstance("instant_body");
        if (body != null && body.isEnabled())
            return com.aldeto.mod.core.skill.impl.stat.InstantBodySkill.getSpPlusCorrection(body.getLevel());
        SkillInstance inst = getSkillInstance("instantaneous");
        if (inst != null && inst.isEnabled())
            return com.aldeto.mod.core.skill.impl.stat.InstantaneousSkill.getSpPlusCorrection(inst.getLevel());
        return 0;
    }

    /**
     * The total always grows. Instantaneous is granted only without the two higher skills, and
     * experience goes to the first enabled skill only.
     */
    public void awardSpCapacityConsumeExp(int spSpent) {
        if (player == null || player.m_9236_().f_46443_ || spSpent <= 0) return;
        int spConsumeTotal = getPDataInt("KumoSpConsume", 0) + spSpent;
        setPDataInt("KumoSpConsume", spConsumeTotal);

        if (!hasSkill("instant_body") && !hasSkill("ultimate_movement"))
            tryGrantNaturalSkill("instantaneous", 2000, spConsumeTotal);

        SkillInstance ult = getSkillInstance("ultimate_movement");
        if (ult != null && ult.isEnabled()) { com.aldeto.mod.core.skill.impl.stat.UltimateMovementSkill.awardConsumeExp(player, ult, spSpent); return; }
        SkillInstance body = getSkillInstance("instant_body");
        if (body != null && body.isEnabled()) { com.aldeto.mod.core.skill.impl.stat.InstantBodySkill.awardConsumeExp(player, body, spSpent); return; }
        SkillInstance inst = getSkillInstance("instantaneous");
        if (inst != null && inst.isEnabled()) { com.aldeto.mod.core.skill.impl.stat.InstantaneousSkill.awardConsumeExp(player, inst, spSpent); }
    }

    private void awardSpCapacityGrowthCycleExp() {
        if (player == null || player.m_9236_().f_46443_) return;
        SkillInstance ult = getSkillInstance("ultimate_movement");
        if (ult != null && ult.isEnabled()) { com.aldeto.mod.core.skill.impl.stat.UltimateMovementSkill.awardGrowthCycleExp(player, ult); return; }
        SkillInstance body = getSkillInstance("instant_body");
        if (body != null && body.isEnabled()) { com.aldeto.mod.core.skill.impl.stat.InstantBodySkill.awardGrowthCycleExp(player, body); return; }
        SkillInstance inst = getSkillInstance("instantaneous");
        if (inst != null && inst.isEnabled()) { com.aldeto.mod.core.skill.impl.stat.InstantaneousSkill.awardGrowthCycleExp(player, inst); }
    }

    /**
     * Instantaneous gives no growth here. The bonus is added to maxSPYellow permanently.
     */
    public void applySpGrowthCorrection() {
        if (player == null || player.m_9236_().f_46443_) return;
        int bonus = 0;
        SkillInstance ult = getSkillInstance("ultimate_movement");
        if (ult != null && ult.isEnabled()) {
            bonus = com.aldeto.mod.core.skill.impl.stat.UltimateMovementSkill.getGrowthCorrection(ult.getLevel());
        } else {
            SkillInstance body = getSkillInstance("instant_body");
            if (body != null && body.isEnabled())
                bonus = com.aldeto.mod.core.skill.impl.stat.InstantBodySkill.getGrowthCorrection(body.getLevel());
        }
        if (bonus > 0) maxSPYellow += bonus;
    }

    /**
     * A max of 0 or less yields 0 instead of dividing by it. Current values above max give results
     * over 1.
     */
    public float getYellowSPPercent() { int max = getMaxSPYellow(); return max > 0 ? (float) currentSPYellow / max : 0; }

    public float getRedSPPercent() { int max = getMaxSPRed(); return max > 0 ? (float) currentSPRed / max : 0; }

    public float getMPPercent() { int max = getMaxMP(); return max > 0 ? (float) currentMP / max : 0; }

    /**
     * Setting the tick stamps to -1 forces the next getter call to recompute. The cached values
     * stay in place until then.
     */
    private void clearAllStatCaches() {
        cachedMaxHPTick = cachedMaxMTick = cachedMaxSPYellowTick = cachedMaxSPRedTick = -1;
        cachedAttackTick = cachedDefenseTick = cachedMagicTick = cachedResistanceTick = cachedSpeedTick = -1;
        cachedMaxStatHPTick = cachedMaxStatMTick = cachedMaxStatSPYellowTick = cachedMaxStatSPRedTick = -1;
        cachedMaxStatAttackTick = cachedMaxStatDefenseTick = cachedMaxStatMagicTick = cachedMaxStatResistanceTick = cachedMaxStatSpeedTick = -1;
    }

}
