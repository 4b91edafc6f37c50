package com.aldeto.mod.core.evolution;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.skill.SkillInstance;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Per-player race, evolution, skills and resource pools. Growth counters, latches and blood
 * stockpiles live in player data keys rather than fields.
 */
public class PlayerSpiderData implements SpiderEvolver {

    /**
     * New data starts as a human with the human evolution.
     */
    private String raceId = "human";
    private Evolution currentEvolution = HumanEvolution.HUMAN;
    private final Map<String, SkillInstance> skills = new HashMap<>();
    private final Map<String, Float> resistanceTrainingDamage = new HashMap<>();
    private boolean initialized = false;
    private boolean renderRaceModel = false;
    private boolean trueUniqueMode = false;
    private boolean hasEliminatedSkills = false;
    private final Player player;

    private int currentSPYellow;
    private int currentSPRed;
    private int currentMP;
    private int ticksSinceLastAction = 0;

    // A stat that drops to 10% of its maximum counts one growth cycle (once per refill);
    // every 10 cycles the raw maximum grows by 1% (plus 1 while below 100).
    private void checkStatsGrowth() {
        if (player == null) return;
        boolean needsSync = false;

        float hp = player.m_21223_();
        int maxHP = getRawMaxHP();
        int effectiveMaxHP = getMaxHP();
        // The threshold uses the effective maximum, but growth below is computed from the raw
        // maximum, so bonuses on top of the raw value never feed into growth.
        if (hp <= effectiveMaxHP * 0.1f) {
            // The latch counts a cycle once per dip below 10%; without it every tick spent below
            // the threshold would add a cycle. It clears only when HP is back to full, so hovering
            // between 10% and full never recounts.
            if (!getPDataBool("KumoHpThresh", false)) {
                int g = getPDataInt("KumoHpGrow", 0) + 1;
                setPDataInt("KumoHpGrow", g);
                setPDataBool("KumoHpThresh", true);
                awardLifeCapacityGrowthCycleExp();

                if (g >= 10) {
                    setPDataInt("KumoHpGrow", 0);
                    // The message shows effective values before and after, which may differ from
                    // the raw change when other modifiers apply.
                    int old = effectiveMaxHP;
                    // 1% of the raw maximum, truncated, plus 1 while under 100. Raw 99 gives 0 + 1
                    // = 1, raw 100 gives 1 + 0 = 1, raw 250 gives 2. Growth is therefore always at
                    // least 1.
                    int growth = (int)(maxHP * 0.01F) + (maxHP < 100 ? 1 : 0);
                    setMaxHP(maxHP + growth);
                    int nu = getMaxHP();
                    if (player instanceof ServerPlayer sp)
                        sp.m_240418_(Component.m_237113_("§d[W System] §fTraining complete! Max HP increased: §a" + old + " -> " + nu), false);
                    needsSync = true;
                }
            }
        } else if (hp >= effectiveMaxHP) {
            setPDataBool("KumoHpThresh", false);
        }

        int maxMP = getRawMaxMP();
        int effectiveMaxMP = getMaxMP();
        if (currentMP <= effectiveMaxMP * 0.1f) {
            if (!getPDataBool("KumoMpThresh", false)) {
                int g = getPDataInt("KumoMpGrow", 0) + 1;
                setPDataInt("KumoMpGrow", g);
                setPDataBool("KumoMpThresh", true);
                // Unlike the grow counter, the exhaustion count is never reset here. It keeps
                // rising with every exhaustion and is passed as the running total with 15 to the
                // natural skill grant.
                int exhaust = getPDataInt("KumoMpExhaust", 0) + 1;
                setPDataInt("KumoMpExhaust", exhaust);
                // No lesser consumption skill is offered once the minimized one is owned.
                if (!hasSkill("mp_minimized_consumption"))
                    tryGrantNaturalSkill("mp_lessened_consumption", 15, exhaust);
                awardMagicCapacityGrowthCycleExp();

                if (g >= 10) {
                    setPDataInt("KumoMpGrow", 0);
                    int old = effectiveMaxMP;
                    int growth = (int)(maxMP * 0.01F) + (maxMP < 100 ? 1 : 0);
                    setMaxMP(maxMP + growth);
                    int nu = getMaxMP();
                    // Only MP earns an extra bonus award when a growth step completes; the other
                    // stats earn only the per-cycle award.
                    awardMagicCapacityGrowthBonusExp();
                    if (player instanceof ServerPlayer sp)
                        sp.m_240418_(Component.m_237113_("§d[W System] §fTraining complete! Max MP increased: §a" + old + " -> " + nu), false);
                    needsSync = true;
                }
            }
        } else if (currentMP >= effectiveMaxMP) {
            setPDataBool("KumoMpThresh", false);
        }

        int maxSPY = getRawMaxSPYellow();
        int effectiveMaxSPY = getMaxSPYellow();
        if (currentSPYellow <= effectiveMaxSPY * 0.1f) {
            if (!getPDataBool("KumoSpYThresh", false)) {
                int g = getPDataInt("KumoSpYGrow", 0) + 1;
                setPDataInt("KumoSpYGrow", g);
                setPDataBool("KumoSpYThresh", true);
                int exhaust = getPDataInt("KumoSpExhaust", 0) + 1;
                setPDataInt("KumoSpExhaust", exhaust);
                if (!hasSkill("sp_minimized_consumption"))
                    tryGrantNaturalSkill("sp_lessened_consumption", 15, exhaust);
                awardSpCapacityGrowthCycleExp();

                if (g >= 10) {
                    setPDataInt("KumoSpYGrow", 0);
                    int old = effectiveMaxSPY;
                    int growth = (int)(maxSPY * 0.01F) + (maxSPY < 100 ? 1 : 0);
                    setMaxSPYellow(maxSPY + growth);
                    int nu = getMaxSPYellow();
                    if (player instanceof ServerPlayer sp)
                        sp.m_240418_(Component.m_237113_("§d[W System] §fTraining complete! Max SP (Yellow) increased: §a" + old + " -> " + nu), false);
                    needsSync = true;
                }
            }
        } else if (currentSPYellow >= effectiveMaxSPY) {
            setPDataBool("KumoSpYThresh", false);
        }

        int maxSPR = getRawMaxSPRed();
        int effectiveMaxSPR = getMaxSPRed();
        // Red SP has no exhaustion counter and no natural skill grant, unlike MP and yellow SP.
        if (currentSPRed <= effectiveMaxSPR * 0.1f) {
            if (!getPDataBool("KumoSpRThresh", false)) {
                int g = getPDataInt("KumoSpRGrow", 0) + 1;
                setPDataInt("KumoSpRGrow", g);
                setPDataBool("KumoSpRThresh", true);
                awardSpRedCapacityGrowthCycleExp();

                if (g >= 10) {
                    setPDataInt("KumoSpRGrow", 0);
                    int old = effectiveMaxSPR;
                    int growth = (int)(maxSPR * 0.01F) + (maxSPR < 100 ? 1 : 0);
                    setMaxSPRed(maxSPR + growth);
                    int nu = getMaxSPRed();
                    if (player instanceof ServerPlayer sp)
                        sp.m_240418_(Component.m_237113_("§d[W System] §fTraining complete! Max SP (Red) increased: §a" + old + " -> " + nu), false);
                    needsSync = true;
                }
            }
        } else if (currentSPRed >= effectiveMaxSPR) {
            setPDataBool("KumoSpRThresh", false);
        }

        // Sync is requested only when a maximum changed. Counter and latch updates alone do not
        // mark the capability dirty.
        if (needsSync && player instanceof ServerPlayer sp)
            SpiderCapability.markDirty(sp);
    }

    /**
     * Resets the idle counter.
     */
    public void onAction() {
        ticksSinceLastAction = 0;
    }

    public int getTicksSinceLastAction() {
        return ticksSinceLastAction;
    }

    public void regenerateMP() {
        regenerateMP(getMPRegenPerSecond());
    }

    public void regenerateMP(int amount) {
        // Does nothing when amount is not positive or MP is already at the effective maximum.
        if (amount > 0 && currentMP < getMaxMP()) {
            int before = currentMP;
            setMP(currentMP + amount);
            // The gain is measured from the stored value after setMP rather than from amount, so
            // only MP actually gained adds to the regen total.
            int actualRegen = Math.max(0, currentMP - before);
            // Regenerated MP counts towards the natural recovery-speed skill (server side only)
            if (actualRegen > 0 && player != null && !player.m_9236_().f_46443_) {
                // This is a lifetime running total that is never reset here. It is passed with
                // 4000 to the recovery-speed skill grant.
                int regenTotal = getPDataInt("KumoMpRegen", 0) + actualRegen;
                setPDataInt("KumoMpRegen", regenTotal);
                if (!hasSkill("mp_rapid_recovery"))
                    tryGrantNaturalSkill("mp_recovery_speed", 4000, regenTotal);
            }
        }
    }

    private static final ResourceKey<Level> LABYRINTH_KEY =
            ResourceKey.m_135785_(Registries.f_256858_,
                    new ResourceLocation("aldeto", "the_great_elroe_labyrinth"));

    // Nether, End and the labyrinth are magic-rich dimensions
    public int getChunkMagicLevel() {
        // The client side always reports the base level, so only the server sees the dimension
        // boost.
        if (player == null || player.m_9236_().f_46443_)
            return 100;
        // Dimension keys are compared by identity, which relies on ResourceKey instances being
        // interned.
        if (player.m_9236_().m_46472_() == Level.f_46429_
                || player.m_9236_().m_46472_() == Level.f_46430_
                || player.m_9236_().m_46472_() == LABYRINTH_KEY)
            return 500;
        return 100;
    }

    public int getMPRegenPerSecond() {
        // A level of 100 gives 5 MP per second and 500 gives 25. The floor of 1 keeps regeneration
        // going for any level below 20.
        return Math.max(1, getChunkMagicLevel() / 20);
    }

    public boolean hasCastingSkill() {
        for (SkillInstance skill : skills.values()) {
            if (skill.isCasting() || skill.isAwaitingRelease() || skill.isChannelingActive()) {
                return true;
            }
        }
        return false;
    }

    public SkillInstance getCastingSkillInstance() {
        // Skills are stored in a HashMap, so if several are casting at once, which one is returned
        // is unspecified.
        for (SkillInstance skill : skills.values()) {
            if (skill.isCasting() || skill.isAwaitingRelease() || skill.isChannelingActive()) {
                return skill;
            }
        }
        return null;
    }

    public void cancelAllCasting() {
        // Clears both casting and channeling on every skill, magic or not.
        skills.values().forEach(skill -> {
            skill.clearCasting();
            skill.clearChanneling();
        });
    }

    public boolean hasActiveMagicCastingSkill() {
        // Only skills whose key counts as magic are considered.
        for (Map.Entry<String, SkillInstance> entry : skills.entrySet()) {
            if (!isMagicSkill(entry.getKey())) {
                continue;
            }
            SkillInstance inst = entry.getValue();
            if (inst.isCasting() || inst.isAwaitingRelease() || inst.isChannelingActive()) {
                return true;
            }
        }
        return false;
    }

    public void cancelMagicCasting() {
        for (Map.Entry<String, SkillInstance> entry : skills.entrySet()) {
            if (!isMagicSkill(entry.getKey())) {
                continue;
            }
            SkillInstance inst = entry.getValue();
            inst.clearCasting();
            inst.clearChanneling();
        }
    }

    public boolean isCurrentlyCasting() {
        return hasCastingSkill();
    }

    public float getCurrentCastingTicks() {
        SkillInstance castingSkill = getCastingSkillInstance();
        return castingSkill != null ? castingSkill.getCastingElapsedTicks() : 0.0F;
    }

    public float getMaxCastingTicks() {
        SkillInstance castingSkill = getCastingSkillInstance();
        return castingSkill != null ? castingSkill.getMaxCastingTicks() : 0.0F;
    }

    public float getResistanceTrainingDamage(String elementKey) {
        return resistanceTrainingDamage.getOrDefault(elementKey, 0F);
    }

    public void addResistanceTrainingDamage(String elementKey, float amount) {
        // Null or empty keys and non-positive amounts are ignored, so the total never decreases
        // here.
        if (elementKey == null || elementKey.isEmpty() || amount <= 0) return;
        float next = getResistanceTrainingDamage(elementKey) + amount;
        resistanceTrainingDamage.put(elementKey, next);
    }

    public void setResistanceTrainingDamage(String elementKey, float amount) {
        if (elementKey == null || elementKey.isEmpty()) return;
        // Zero or negative amounts remove the entry, so the map only ever holds positive totals
        // and reads of missing keys yield 0.
        if (amount <= 0F) {
            resistanceTrainingDamage.remove(elementKey);
        } else {
            resistanceTrainingDamage.put(elementKey, amount);
        }
    }

    public void clearResistanceTrainingDamage(String elementKey) {
        if (elementKey == null) return;
        resistanceTrainingDamage.remove(elementKey);
    }

    public Player getPlayer() { return player; }
    @Override
    public String getRaceId() { return raceId; }
    @Override
    public String getEvolutionName() { return currentEvolution != null ? currentEvolution.getName() : raceId; }

    public boolean isRenderRaceModel() {
        // Humanification hides the race model without changing the stored flag, so the flag takes
        // effect again once humanification ends.
        if (humanificationActive) return false;
        return renderRaceModel;
    }
    public void setRenderRaceModel(boolean value) {
        // Work is done only on an actual change. On the server this marks the data dirty and
        // rebuilds the multipart parts for the current evolution.
        if (this.renderRaceModel != value) {
            this.renderRaceModel = value;
            if (player instanceof ServerPlayer sp) {
                SpiderCapability.markDirty(sp);
                Evolution evo = getCurrentEvolution();
                if (evo != null)
                    PlayerMultipartHandler.refreshParts(sp, evo);
            }
        }
    }

    public boolean isTrueUniqueMode() { return trueUniqueMode; }

    public void setTrueUniqueMode(boolean value) {
        // Only a real change on the server marks the capability dirty.
        if (this.trueUniqueMode != value) {
            this.trueUniqueMode = value;
            if (player instanceof ServerPlayer sp) {
                SpiderCapability.markDirty(sp);
            }
        }
    }

    public boolean hasEliminatedSkills() { return hasEliminatedSkills; }
    public void setHasEliminatedSkills(boolean hasEliminatedSkills) { this.hasEliminatedSkills = hasEliminatedSkills; }

    public boolean isInitialized() { return initialized; }
    public void setInitialized(boolean i) { initialized = i; }

    /**
     * These toggles are plain fields; their setters do not mark the capability dirty.
     */
    private boolean magicPowerActive = false;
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
    private boolean fireWyrmFlameWrapActive = false;
    private boolean lightAttribute = false;
    private boolean darkAttribute = false;

    @Nullable private UUID ownerUUID = null;
    private boolean humanificationActive = false;

    public boolean isMagicPowerActive() { return magicPowerActive; }
    public void setMagicPowerActive(boolean v) { magicPowerActive = v; }
    public boolean isHereticAttackActive() { return hereticAttackActive; }
    public void setHereticAttackActive(boolean v) { hereticAttackActive = v; }
    public boolean isFireAttackActive() { return fireAttackActive; }
    public void setFireAttackActive(boolean v) { fireAttackActive = v; }
    public boolean isWaterAttackActive() { return waterAttackActive; }
    public void setWaterAttackActive(boolean v) { waterAttackActive = v; }
    public boolean isIceAttackActive() { return iceAttackActive; }
    public void setIceAttackActive(boolean v) { iceAttackActive = v; }
    public boolean isWindAttackActive() { return windAttackActive; }
    public void setWindAttackActive(boolean v) { windAttackActive = v; }
    public boolean isEarthAttackActive() { return earthAttackActive; }
    public void setEarthAttackActive(boolean v) { earthAttackActive = v; }
    public boolean isLightningAttackActive() { return lightningAttackActive; }
    public void setLightningAttackActive(boolean v) { lightningAttackActive = v; }
    public boolean isLightAttackActive() { return lightAttackActive; }
    public void setLightAttackActive(boolean v) { lightAttackActive = v; }
    public boolean isDarkAttackActive() { return darkAttackActive; }
    public void setDarkAttackActive(boolean v) { darkAttackActive = v; }
    public boolean isHeavyAttackActive() { return heavyAttackActive; }
    public void setHeavyAttackActive(boolean v) { heavyAttackActive = v; }
    public boolean isPoisonAttackActive() { return poisonAttackActive; }
    public void setPoisonAttackActive(boolean v) { poisonAttackActive = v; }
    public boolean isParalysisAttackActive() { return paralysisAttackActive; }
    public void setParalysisAttackActive(boolean v) { paralysisAttackActive = v; }
    public boolean isRotAttackActive() { return rotAttackActive; }
    public void setRotAttackActive(boolean v) { rotAttackActive = v; }
    public boolean isAcidAttackActive() { return acidAttackActive; }
    public void setAcidAttackActive(boolean v) { acidAttackActive = v; }
    public boolean isFlameAttackActive() { return flameAttackActive; }
    public void setFlameAttackActive(boolean v) { flameAttackActive = v; }
    public boolean isBoltAttackActive() { return boltAttackActive; }
    public void setBoltAttackActive(boolean v) { boltAttackActive = v; }
    public boolean isFloodAttackActive() { return floodAttackActive; }
    public void setFloodAttackActive(boolean v) { floodAttackActive = v; }
    public boolean isFreezeAttackActive() { return freezeAttackActive; }
    public void setFreezeAttackActive(boolean v) { freezeAttackActive = v; }
    public boolean isGaleAttackActive() { return galeAttackActive; }
    public void setGaleAttackActive(boolean v) { galeAttackActive = v; }
    public boolean isDeadlyPoisonAttackActive() { return deadlyPoisonAttackActive; }
    public void setDeadlyPoisonAttackActive(boolean v) { deadlyPoisonAttackActive = v; }
    public boolean isStrongAcidAttackActive() { return strongAcidAttackActive; }
    public void setStrongAcidAttackActive(boolean v) { strongAcidAttackActive = v; }
    public boolean isEnhancedParalysisAttackActive() { return enhancedParalysisAttackActive; }
    public void setEnhancedParalysisAttackActive(boolean v) { enhancedParalysisAttackActive = v; }
    public boolean isHeavySuperAttackActive() { return heavySuperAttackActive; }
    public void setHeavySuperAttackActive(boolean v) { heavySuperAttackActive = v; }
    public boolean isTerrainAttackActive() { return terrainAttackActive; }
    public void setTerrainAttackActive(boolean v) { terrainAttackActive = v; }
    public boolean isHolyLightAttackActive() { return holyLightAttackActive; }
    public void setHolyLightAttackActive(boolean v) { holyLightAttackActive = v; }
    public boolean isBlackAttackActive() { return blackAttackActive; }
    public void setBlackAttackActive(boolean v) { blackAttackActive = v; }
    public boolean isEarthWyrmTerraWrapActive() { return earthWyrmTerraWrapActive; }
    public void setEarthWyrmTerraWrapActive(boolean v) { earthWyrmTerraWrapActive = v; }

    /**
     * While fire_wyrm is present and enabled, this adds 15% capped at 150. For example, 400
     * becomes 460, and 2000 becomes 2150 because the 300 is capped.
     */
    public int getFireWyrmHeatWrapSpeedBonus(int baseCastTime) {
        SkillInstance fireWyrm = getSkillInstance("fire_wyrm");
        if (fireWyrm == null || !fireWyrm.isEnabled()) {
            return baseCastTime;
        }
        int bonus = Math.min(150, (int)(baseCastTime * 0.15F));
        return baseCastTime + bonus;
    }

    public int getFireWyrmFlameWrapAttackBonus(int baseDamage) {
        // Both the wrap flag and the fire_wyrm skill are required; otherwise the input is returned
        // unchanged.
        if (!fireWyrmFlameWrapActive) {
            return baseDamage;
        }
        SkillInstance fireWyrm = getSkillInstance("fire_wyrm");
        if (fireWyrm == null) {
            return baseDamage;
        }
        int skillLevel = fireWyrm.getLevel();
        // The bonus is base × level × 1.2%, truncated and capped at 120. Base 50 at level 10 gives
        // 6, for 56.
        int bonus = Math.min(120, (int)(baseDamage * skillLevel * 1.2F / 100.0F));
        return baseDamage + bonus;
    }

    public int getFireWyrmFlameWrapDefenseBonus(int baseDR) {
        if (!fireWyrmFlameWrapActive) {
            return baseDR;
        }
        SkillInstance fireWyrm = getSkillInstance("fire_wyrm");
        if (fireWyrm == null) {
            return baseDR;
        }
        int skillLevel = fireWyrm.getLevel();
        // The bonus is base × level × 0.8%, truncated and capped at 80. Base 20 at level 10 gives
        // 1.6 → 1, for 21.
        int bonus = Math.min(80, (int)(baseDR * skillLevel * 0.8F / 100.0F));
        return baseDR + bonus;
    }

    public boolean isFireWyrmFlameWrapActive() { return fireWyrmFlameWrapActive; }
    public void setFireWyrmFlameWrapActive(boolean v) { fireWyrmFlameWrapActive = v; }
    public boolean isLightAttribute() { return lightAttribute; }
    public void setLightAttribute(boolean v) { lightAttribute = v; }
    public boolean isDarkAttribute() { return darkAttribute; }
    public void setDarkAttribute(boolean v) { darkAttribute = v; }

    @Nullable
    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(@Nullable UUID v) { ownerUUID = v; }

    @Nullable
    public LivingEntity getOwner() {
        // Returns null when there is no owner UUID, no player or no level.
        if (ownerUUID == null || player == null || player.m_9236_() == null) return null;
        return player.m_9236_().m_46003_(ownerUUID);
    }

    public boolean isOwnedBy(Entity entity) {
        // Ownership is decided purely by UUID equality, so a null entity or an unset owner is
        // never an owner.
        if (ownerUUID == null || entity == null) return false;
        return ownerUUID.equals(entity.m_20148_());
    }

    public int getMonsterBloodStockpile() {
        return getPDataInt("KumoMonsterBlood", 0);
    }

    public void setMonsterBloodStockpile(int v) {
        int cap = getMaxMonsterBlood();
        // Stockpiles stay within 0 and the current cap, so adding a negative amount stops at 0 and
        // an overflowing add stops at the cap.
        v = Math.max(0, Math.min(v, cap));
        setPDataInt("KumoMonsterBlood", v);
    }

    public void addMonsterBlood(int amount) {
        setMonsterBloodStockpile(getMonsterBloodStockpile() + amount);
    }

    public int getHumanBloodStockpile() {
        return getPDataInt("KumoHumanBlood", 0);
    }

    public void setHumanBloodStockpile(int v) {
        int cap = getMaxHumanBlood();
        v = Math.max(0, Math.min(v, cap));
        setPDataInt("KumoHumanBlood", v);
    }

    public void addHumanBlood(int amount) {
        setHumanBloodStockpile(getHumanBloodStockpile() + amount);
    }

    public int getMaxMonsterBlood() {
        return getPDataInt("KumoMaxMonsterBlood", 100);
    }

    public int getMaxHumanBlood() {
        return getPDataInt("KumoMaxHumanBlood", 50);
    }

    public int getLastHumanBloodDrinkTick() {
        // Integer.MIN_VALUE is returned when no drink tick was ever recorded.
        return getPDataInt("KumoLastHumanBloodTick", Integer.MIN_VALUE);
    }

    public void setLastHumanBloodDrinkTick(int tick) {
        setPDataInt("KumoLastHumanBloodTick", tick);
    }

    // Capacities scale with the vampire level; current stockpiles are re-clamped to them
    public void updateBloodCapacity(int vampireLevel) {
        // Level 3 gives caps of 130 monster and 65 human. The caps are written before the
        // re-clamp, so a lower level also shrinks the current stockpiles.
        int maxMonster = 100 + vampireLevel * 10;
        setPDataInt("KumoMaxMonsterBlood", maxMonster);
        int maxHuman = 50 + vampireLevel * 5;
        setPDataInt("KumoMaxHumanBlood", maxHuman);
        setMonsterBloodStockpile(getMonsterBloodStockpile());
        setHumanBloodStockpile(getHumanBloodStockpile());
    }
}
