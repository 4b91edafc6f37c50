/*
 * Keeps one player's evolution-mod state in memory: race and evolution, skill instances,
 * accumulated resistance-training damage, many on/off attack and skill toggles, an optional owner,
 * earth-dragon and human-form settings, and per-target status counters keyed by entity UUID. The
 * wyrm helpers take a base value, look up a skill by id through getSkillInstance, and add a
 * level-scaled, capped bonus, returning the base unchanged when a toggle is off or the skill is
 * absent. The warfare and divinity helpers instead return level times a fixed step, or zero.
 * Setters for display and mode flags act only on a real change and, for a ServerPlayer, call
 * SpiderCapability.markDirty, some also rebuilding multipart parts. Casting queries scan every
 * skill instance, and mana regeneration is derived from a per-dimension magic level.
 */
package com.aldeto.mod.core.evolution;

import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.skill.SkillInstance;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Per-player state: elemental attack flags, wyrm and divinity bonuses,
 * casting status, owner tracking, and per-target status stacks.
 */
public class PlayerSpiderData implements SpiderEvolver {

    /**
     * Race identifier, starting as "human"; getEvolutionName falls back to it when
     * currentEvolution is null.
     */
    private String raceId = "human";
    private Evolution currentEvolution = HumanEvolution.HUMAN;
    /**
     * Skill instances by string key; the casting methods iterate its values in HashMap order,
     * which has no defined sequence.
     */
    private final Map<String, SkillInstance> skills = new HashMap<>();
    /**
     * Running total of resistance-training damage per data type; a missing key reads as 0, and
     * setResistanceTrainingDamage removes an entry rather than storing zero or less.
     */
    private final Map<String, Float> resistanceTrainingDamage = new HashMap<>();
    private boolean initialized = false;
    private boolean renderRaceModel = false;
    private boolean trueUniqueMode = false;
    private boolean loseUniqueOnDeathMode = false;
    private boolean hasEliminatedSkills = false;
    /**
     * The setters use an instanceof ServerPlayer check on this field, so dirty marking and part
     * refresh happen only for server-side players, while for any other player only the field
     * changes.
     */
    private final Player player;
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
    /**
     * Wrap-mode toggles; the matching bonus getters return the base value untouched while these
     * are false, even when the skill is owned.
     */
    private boolean earthWyrmTerraWrapActive = false;
    private boolean fireWyrmFlameWrapActive = false;
    private boolean lightAttribute = false;
    private boolean darkAttribute = false;
    /**
     * UUID of the owning entity, or null when there is none; getOwner and isOwnedBy both treat
     * null as no owner.
     */
    @Nullable
    private UUID ownerUUID = null;
    /**
     * Defaults to true, with saved mode index 1; both are plain state, and their setters do no
     * dirty marking.
     */
    private boolean earthDragonModeActive = true;
    private int savedEarthDragonModeIndex = 1;
    /**
     * When true, isRenderRaceModel reports false whatever renderRaceModel holds; change it through
     * setHumanForm so the server side also refreshes size and parts.
     */
    private boolean humanificationActive = false;
    private boolean magicWarfareActive = false;
    private boolean magicDivinityActive = false;
    private boolean mentalWarfareActive = false;
    private boolean battleDivinityActive = false;
    /**
     * Per-target counters keyed by the target's UUID; entries stay until removed, and reads for
     * unknown targets return 0.
     */
    private final Map<UUID, Integer> freezeStacks = new HashMap<>();
    private final Map<UUID, Integer> poisonStacks = new HashMap<>();
    private final Map<UUID, Integer> burningTicks = new HashMap<>();
    private final Map<UUID, Integer> blindnessTicks = new HashMap<>();
    /**
     * Ticks left before holy light may trigger again; tickHolyLightCooldown counts it down and
     * never takes it below 0.
     */
    private int holyLightInternalCooldown = 0;
    /**
     * Returns 100 when player is null or the level's f_46443_ flag is set; otherwise a dimension
     * key equal to Level.f_46429_, Level.f_46430_ or LABYRINTH_KEY gives 500, and any other
     * dimension gives 100.
     */
    public int getChunkMagicLevel() {
        if (player == null || player.m_9236_().f_46443_) return 100;
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim = player.m_9236_().m_46472_();
        // オーバーワールド・ネザー・大迷宮は500点
        if (dim == net.minecraft.world.level.Level.f_46429_
                || dim == net.minecraft.world.level.Level.f_46430_
                || dim == LABYRINTH_KEY) {
            return 500;
        }
        return 100;
    }

    /**
     * 1秒あたりのMP自動回復量 = チャンクの魔力レベル / 20 (最低1)
     */
    public int getMPRegenPerSecond() {
        // Integer division floors the result: 500 gives 25 per second and 100 gives 5; the floor
        // of 1 only matters for a magic level below 20, which getChunkMagicLevel never returns.
        return Math.max(1, getChunkMagicLevel() / 20);
    }

    /**
     * Key for the labyrinth dimension in the aldeto namespace; static initialization runs before
     * any instance exists, so getChunkMagicLevel can compare against it despite the later
     * declaration.
     */
    private static final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> LABYRINTH_KEY =
            net.minecraft.resources.ResourceKey.m_135785_(
                    net.minecraft.core.registries.Registries.f_256858_,
                    new net.minecraft.resources.ResourceLocation("aldeto", "the_great_elroe_labyrinth")
            );

    /**
     * True when at least one skill is casting, awaiting release, or channeling; the loop stops at
     * the first match.
     */
    public boolean hasCastingSkill() {
        for (SkillInstance skill : skills.values()) {
            if (skill.isCasting() || skill.isAwaitingRelease() || skill.isChannelingActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same three-way test as hasCastingSkill and returns the first match, or null; if
     * several skills qualify, which one is returned follows HashMap iteration order and is not
     * defined.
     */
    public SkillInstance getCastingSkillInstance() {
        for (SkillInstance skill : skills.values()) {
            if (skill.isCasting() || skill.isAwaitingRelease() || skill.isChannelingActive()) {
                return skill;
            }
        }
        return null;
    }

    /**
     * Clears casting and channeling on every skill instance, not just the one
     * getCastingSkillInstance would return.
     */
    public void cancelAllCasting() {
        skills.values().forEach(skill -> {
            skill.clearCasting();
            skill.clearChanneling();
        });
    }

    /**
     * Alias of hasCastingSkill; both rescan the skills map on each call.
     */
    public boolean isCurrentlyCasting() {
        return hasCastingSkill();
    }

    /**
     * Elapsed ticks of the skill picked by getCastingSkillInstance, or 0 when nothing is casting;
     * getMaxCastingTicks repeats the same lookup, so both describe the same skill only while the
     * casting set stays unchanged between the calls.
     */
    public float getCurrentCastingTicks() {
        SkillInstance castingSkill = getCastingSkillInstance();
        return castingSkill != null ? castingSkill.getCastingElapsedTicks() : 0;
    }

    public float getMaxCastingTicks() {
        SkillInstance castingSkill = getCastingSkillInstance();
        return castingSkill != null ? castingSkill.getMaxCastingTicks() : 0;
    }

    /**
     * 抵抗練習ダメージの累計を取得
     */
    public float getResistanceTrainingDamage(String dataType) {
        return resistanceTrainingDamage.getOrDefault(dataType, 0.0f);
    }

    public void addResistanceTrainingDamage(String dataType, float damage) {
        // Null or empty keys and zero or negative damage are ignored; otherwise damage is added to
        // the stored total, so 3.5 followed by 2.0 leaves 5.5.
        if (dataType == null || dataType.isEmpty() || damage <= 0) return;
        resistanceTrainingDamage.put(dataType, getResistanceTrainingDamage(dataType) + damage);
    }

    public void setResistanceTrainingDamage(String dataType, float damage) {
        if (dataType == null || dataType.isEmpty()) return;
        // A value of 0 or less deletes the entry, which then reads back as 0 through the default
        // in getResistanceTrainingDamage.
        if (damage <= 0) {
            resistanceTrainingDamage.remove(dataType);
        } else {
            resistanceTrainingDamage.put(dataType, damage);
        }
    }

    public void clearResistanceTrainingDamage(String dataType) {
        // A null key is ignored; an empty key is passed to remove like any other.
        if (dataType != null) {
            resistanceTrainingDamage.remove(dataType);
        }
    }

    public Player getPlayer() { return player; }

    public String getRaceId() { return raceId; }

    /**
     * 進化名を取得（raceIdとは独立した表示用名前）
     */
    public String getEvolutionName() {
        // Falls back to raceId when no evolution is set, so the result is non-null as long as
        // raceId is.
        return currentEvolution != null ? currentEvolution.getName() : raceId;
    }

    /**
     * レースモデル表示フラグ
     * true: プレイヤーにレースのモデルを表示
     * false: プレイヤーのままのモデルを表示
     */
    public boolean isRenderRaceModel() {
        // Human form takes priority: while it is active the stored flag is kept but reported as
        // false.
        if (humanificationActive) return false;
        return renderRaceModel;
    }

    /**
     * レースモデル表示フラグを設定
     */
    public void setRenderRaceModel(boolean value) {
        // Nothing happens when the value is unchanged, avoiding a needless dirty mark and part
        // rebuild; on a ServerPlayer a change marks the capability dirty and, if an evolution
        // exists, refreshes multipart parts.
        if (this.renderRaceModel != value) {
            this.renderRaceModel = value;
            if (player instanceof ServerPlayer sp) {
                SpiderCapability.markDirty(sp);
                Evolution evo = getCurrentEvolution();
                if (evo != null) {
                    PlayerMultipartHandler.refreshParts(sp, evo);
                }
            }
        }
    }

    /**
     * 真・唯一持ちモード取得
     */
    public boolean isTrueUniqueMode() { return trueUniqueMode; }

    /**
     * 真・唯一持ちモード設定
     * 切替時にmarkDirtyする
     */
    public void setTrueUniqueMode(boolean value) {
        // Same change-only pattern as the render flag, but it only marks the capability dirty and
        // does not refresh parts.
        if (this.trueUniqueMode != value) {
            this.trueUniqueMode = value;
            if (player instanceof ServerPlayer sp) {
                SpiderCapability.markDirty(sp);
            }
        }
    }

    /**
     * 唯一持ちが死亡時ドロップモード取得
     */
    public boolean isLoseUniqueOnDeathMode() { return loseUniqueOnDeathMode; }

    /**
     * 唯一持ちが死亡時ドロップモード設定
     */
    public void setLoseUniqueOnDeathMode(boolean value) {
        // Change-only; marks the capability dirty on a ServerPlayer.
        if (this.loseUniqueOnDeathMode != value) {
            this.loseUniqueOnDeathMode = value;
            if (player instanceof ServerPlayer sp) {
                SpiderCapability.markDirty(sp);
            }
        }
    }

    /**
     * 消滅スキル所持フラグを取得
     */
    public boolean hasEliminatedSkills() { return hasEliminatedSkills; }

    /**
     * 消滅スキル所持フラグを設定
     */
    public void setHasEliminatedSkills(boolean hasEliminatedSkills) {
        // Unlike the unique-mode setters, this stores the value directly with no change check and
        // no markDirty call.
        this.hasEliminatedSkills = hasEliminatedSkills;
    }

    public boolean isInitialized() { return initialized; }
    public void setInitialized(boolean initialized) { this.initialized = initialized; }

    public boolean isMagicPowerActive() { return magicPowerActive; }
    /**
     * This setter and the elemental attack toggle setters below only store the flag, with no
     * change check and no dirty marking.
     */
    public void setMagicPowerActive(boolean active) { this.magicPowerActive = active; }

    public boolean isHereticAttackActive() { return hereticAttackActive; }
    public void setHereticAttackActive(boolean active) { this.hereticAttackActive = active; }

    /** Tier1攻撃属性のトグルフラグ */
    public boolean isFireAttackActive() { return fireAttackActive; }
    /**
     * Tier1 flags are independent fields; turning one on leaves every other flag and the Tier2 set
     * read by getActiveTier2ElementalAttack unchanged.
     */
    public void setFireAttackActive(boolean active) {
        this.fireAttackActive = active;
    }
    public boolean isWaterAttackActive() { return waterAttackActive; }
    public void setWaterAttackActive(boolean active) {
        this.waterAttackActive = active;
    }
    public boolean isIceAttackActive() { return iceAttackActive; }
    public void setIceAttackActive(boolean active) {
        this.iceAttackActive = active;
    }
    public boolean isWindAttackActive() { return windAttackActive; }
    public void setWindAttackActive(boolean active) {
        this.windAttackActive = active;
    }
    public boolean isEarthAttackActive() { return earthAttackActive; }
    public void setEarthAttackActive(boolean active) {
        this.earthAttackActive = active;
    }
    public boolean isLightningAttackActive() { return lightningAttackActive; }
    public void setLightningAttackActive(boolean active) {
        this.lightningAttackActive = active;
    }
    public boolean isLightAttackActive() { return lightAttackActive; }
    public void setLightAttackActive(boolean active) {
        this.lightAttackActive = active;
    }
    public boolean isDarkAttackActive() { return darkAttackActive; }
    public void setDarkAttackActive(boolean active) {
        this.darkAttackActive = active;
    }

    public boolean isHeavyAttackActive() { return heavyAttackActive; }
    public void setHeavyAttackActive(boolean active) {
        this.heavyAttackActive = active;
    }

    public boolean isPoisonAttackActive() { return poisonAttackActive; }
    public void setPoisonAttackActive(boolean active) {
        this.poisonAttackActive = active;
    }

    public boolean isParalysisAttackActive() { return paralysisAttackActive; }
    public void setParalysisAttackActive(boolean active) {
        this.paralysisAttackActive = active;
    }

    public boolean isRotAttackActive() { return rotAttackActive; }
    public void setRotAttackActive(boolean active) {
        this.rotAttackActive = active;
    }

    public boolean isAcidAttackActive() { return acidAttackActive; }
    public void setAcidAttackActive(boolean active) {
        this.acidAttackActive = active;
    }

    // ======== Tier2 攻撃属性 ========

    public boolean isFlameAttackActive() { return flameAttackActive; }
    /**
     * Each Tier2 flag here feeds getActiveTier2ElementalAttack; several may be true at once, and
     * only the first in that method's order is reported.
     */
    public void setFlameAttackActive(boolean active) {
        this.flameAttackActive = active;
    }

    public boolean isBoltAttackActive() { return boltAttackActive; }
    public void setBoltAttackActive(boolean active) {
        this.boltAttackActive = active;
    }

    public boolean isFloodAttackActive() { return floodAttackActive; }
    public void setFloodAttackActive(boolean active) {
        this.floodAttackActive = active;
    }

    public boolean isFreezeAttackActive() { return freezeAttackActive; }
    public void setFreezeAttackActive(boolean active) {
        this.freezeAttackActive = active;
    }

    public boolean isGaleAttackActive() { return galeAttackActive; }
    public void setGaleAttackActive(boolean active) {
        this.galeAttackActive = active;
    }

    public boolean isDeadlyPoisonAttackActive() { return deadlyPoisonAttackActive; }
    public void setDeadlyPoisonAttackActive(boolean active) {
        this.deadlyPoisonAttackActive = active;
    }

    public boolean isStrongAcidAttackActive() { return strongAcidAttackActive; }
    public void setStrongAcidAttackActive(boolean active) {
        this.strongAcidAttackActive = active;
    }

    public boolean isEnhancedParalysisAttackActive() { return enhancedParalysisAttackActive; }
    public void setEnhancedParalysisAttackActive(boolean active) {
        this.enhancedParalysisAttackActive = active;
    }

    public boolean isHeavySuperAttackActive() { return heavySuperAttackActive; }
    public void setHeavySuperAttackActive(boolean active) {
        this.heavySuperAttackActive = active;
    }

    public boolean isTerrainAttackActive() { return terrainAttackActive; }
    public void setTerrainAttackActive(boolean active) {
        this.terrainAttackActive = active;
    }

    public boolean isHolyLightAttackActive() { return holyLightAttackActive; }
    public void setHolyLightAttackActive(boolean active) {
        this.holyLightAttackActive = active;
    }

    public boolean isBlackAttackActive() { return blackAttackActive; }
    public void setBlackAttackActive(boolean active) {
        this.blackAttackActive = active;
    }

    /** 地壊転生アクティブフラグ */
    public boolean isEarthWyrmTerraWrapActive() { return earthWyrmTerraWrapActive; }
    /**
     * Read by getEarthWyrmTerraWrapDefenseBonus and getEarthWyrmTerraWrapResistBonus.
     */
    public void setEarthWyrmTerraWrapActive(boolean active) {
        this.earthWyrmTerraWrapActive = active;
    }

    // ============================================================
    // 炎竜 (fire_wyrm) ボーナス
    // ============================================================

    /**
     * 熱波転儀: fire_wyrm 有効時の移動速度ボーナス。
     *   - 移動速度 +15% (最大+150)
     * fire_wyrm が未取得または enabled=false の場合は base をそのまま返す。
     */
    public int getFireWyrmHeatWrapSpeedBonus(int base) {
        // Gated by the skill's enabled state rather than a toggle; base 200 gives
        // (int)(200*0.15)=30 and returns 230, while base 2000 gives 300, capped to 150, and
        // returns 2150.
        SkillInstance skill = getSkillInstance("fire_wyrm");
        if (skill == null || !skill.isEnabled()) return base;
        int bonus = (int) (base * 0.15f);
        return base + Math.min(150, bonus); // 最大+150
    }

    /**
     * 炎炎転儀: 炎竜種の攻撃力・防御力を上昇させる。
     * per-level係数: +1.2%/Lv (攻撃, 最大+120), +0.8%/Lv (防御, 最大+80)
     *   - スキルLv6: 攻撃 +7.2%, 防御 +4.8%
     *   - スキルLv25: 攻撃 +30.0%, 防御 +20.0%
     */
    public int getFireWyrmFlameWrapAttackBonus(int base) {
        // Requires the flame-wrap toggle and the fire_wyrm skill, but not its enabled state.
        // base*level is computed in int before the float factor: base 500 at level 10 gives
        // 5000*1.2/100=60, so 560; base 1000 at level 25 gives 300, capped to 120, so 1120.
        if (!fireWyrmFlameWrapActive) return base;
        SkillInstance skill = getSkillInstance("fire_wyrm");
        if (skill == null) return base;
        int level = skill.getLevel();
        // +1.2%/Lv, 最大+120
        int bonus = (int) (base * level * 1.2f / 100f);
        return base + Math.min(120, bonus);
    }

    public int getFireWyrmFlameWrapDefenseBonus(int base) {
        // Same gating as the attack bonus, with 0.8% per level and a cap of 80: base 500 at level
        // 10 gives 40, so 540.
        if (!fireWyrmFlameWrapActive) return base;
        SkillInstance skill = getSkillInstance("fire_wyrm");
        if (skill == null) return base;
        int level = skill.getLevel();
        // +0.8%/Lv, 最大+80
        int bonus = (int) (base * level * 0.8f / 100f);
        return base + Math.min(80, bonus);
    }

    /** 炎炎転儀アクティブフラグ */
    public boolean isFireWyrmFlameWrapActive() { return fireWyrmFlameWrapActive; }
    public void setFireWyrmFlameWrapActive(boolean active) {
        this.fireWyrmFlameWrapActive = active;
    }

    // ============================================================

    /**
     * 光属性獲得フラグ取得
     */
    public boolean isLightAttribute() { return lightAttribute; }
    public void setLightAttribute(boolean active) { this.lightAttribute = active; }

    /**
     * 闇属性獲得フラグ取得
     */
    public boolean isDarkAttribute() { return darkAttribute; }
    public void setDarkAttribute(boolean active) { this.darkAttribute = active; }

    /**
     * オーナーUUID取得
     */
    @Nullable
    public UUID getOwnerUUID() { return ownerUUID; }

    /**
     * オーナーUUID設定
     */
    public void setOwnerUUID(@Nullable UUID uuid) { this.ownerUUID = uuid; }

    /**
     * オーナーEntity取得
     */
    @Nullable
    public LivingEntity getOwner() {
        // Returns null when no owner is recorded or the player or its level is missing; otherwise
        // returns whatever m_46003_ on the player's level yields for the UUID, which may itself be
        // null.
        if (ownerUUID == null || player == null || player.m_9236_() == null) return null;
        return player.m_9236_().m_46003_(ownerUUID);
    }

    /**
     * 指定EntityがこのデータにおけるOwnerか確認
     */
    public boolean isOwnedBy(Entity entity) {
        // Compares by UUID equality only, so it needs no entity lookup and can succeed even when
        // getOwner finds nothing; a null owner or entity gives false.
        if (ownerUUID == null || entity == null) return false;
        return ownerUUID.equals(entity.m_20148_());
    }

    /**
     * 地竜モードの状態取得
     */
    public boolean isEarthDragonModeActive() { return earthDragonModeActive; }
    public void setEarthDragonModeActive(boolean active) { this.earthDragonModeActive = active; }

    /** 保存された地竜モードのインデックス */
    public int getSavedEarthDragonModeIndex() { return savedEarthDragonModeIndex; }
    public void setSavedEarthDragonModeIndex(int index) { this.savedEarthDragonModeIndex = index; }

    /**
     * 人化状態
     * true なら renderRaceModel の設定を問わずレース外見が抑制される
     * （isRenderRaceModel() 側で参照）。
     */
    public boolean isHumanForm() { return humanificationActive; }
    public void setHumanForm(boolean active) {
        // Returns early on no change so repeated calls do not re-mark dirty or redo the size and
        // part refresh.
        if (humanificationActive == active) return;
        humanificationActive = active;
        if (player instanceof ServerPlayer sp) {
            SpiderCapability.markDirty(sp);
            sp.m_6210_(); // 当たり判定サイズ更新
            Evolution evo = getCurrentEvolution();
            if (evo != null) {
                PlayerMultipartHandler.refreshParts(sp, evo);
            }
        }
    }

    /**
     * 地壊転生有効時の防御力ボーナス
     * +3%/Lv（最大+300）
     */
    public int getEarthWyrmTerraWrapDefenseBonus(int defenseVal) {
        // Needs the terra-wrap toggle and the earth_wyrm skill, at 3% per level capped at 300:
        // defense 400 at level 5 gives 400*5*3/100=60, so 460.
        if (!earthWyrmTerraWrapActive) return defenseVal;
        SkillInstance skill = getSkillInstance("earth_wyrm");
        if (skill == null) return defenseVal;
        int level = skill.getLevel();
        int bonus = (int) (defenseVal * level * 3.0f / 100f);
        return defenseVal + Math.min(300, bonus);
    }

    /**
     * 地壊転生有効時の抵抗力ボーナス
     * +2%/Lv（最大+200）
     */
    public int getEarthWyrmTerraWrapResistBonus(int resistVal) {
        // Same scheme at 2% per level with a cap of 200: resist 400 at level 5 gives 40, so 440.
        if (!earthWyrmTerraWrapActive) return resistVal;
        SkillInstance skill = getSkillInstance("earth_wyrm");
        if (skill == null) return resistVal;
        int level = skill.getLevel();
        int bonus = (int) (resistVal * level * 2.0f / 100f);
        return resistVal + Math.min(200, bonus);
    }

    /**
     * earth_wyrm 有効時の移動速度ボーナス
     * +10%（最大+100）
     */
    public int getEarthWyrmSpeedBonus(int baseSpeed) {
        // Depends on the skill being enabled, not on the terra-wrap toggle; integer division
        // floors the tenth, so 95 gives 9 and returns 104, and 2000 gives 200, capped to 100, so
        // 2100.
        SkillInstance skill = getSkillInstance("earth_wyrm");
        if (skill == null || !skill.isEnabled()) return baseSpeed;
        int bonus = baseSpeed / 10;
        return baseSpeed + Math.min(100, bonus);
    }

    // === スキルトグルフラグ ===

    public boolean isMagicWarfareActive() { return magicWarfareActive; }
    public void setMagicWarfareActive(boolean active) { this.magicWarfareActive = active; }

    public boolean isMagicDivinityActive() { return magicDivinityActive; }
    public void setMagicDivinityActive(boolean active) { this.magicDivinityActive = active; }

    public boolean isMentalWarfareActive() { return mentalWarfareActive; }
    public void setMentalWarfareActive(boolean active) { this.mentalWarfareActive = active; }

    public boolean isBattleDivinityActive() { return battleDivinityActive; }
    public void setBattleDivinityActive(boolean active) { this.battleDivinityActive = active; }

    // === スキルボーナス計算 ===

    /** magic_warfare: ステータス+10/Lv */
    public int getMagicWarfareStatBonus() {
        // Zero when the toggle is off or the skill is missing; otherwise a flat level times 10, so
        // level 7 gives 70.
        if (!magicWarfareActive) return 0;
        SkillInstance skill = getSkillInstance("magic_warfare");
        if (skill == null) return 0;
        return skill.getLevel() * 10;
    }

    /** magic_divinity: ステータス+100/Lv + 成長係数+5%/Lv */
    public int getMagicDivinityStatBonus() {
        if (!magicDivinityActive) return 0;
        SkillInstance skill = getSkillInstance("magic_divinity");
        if (skill == null) return 0;
        // Level 3 gives 300; this skill's growth factor is returned separately by
        // getMagicDivinityGrowthMultiplier.
        return skill.getLevel() * 100;
    }

    public float getMagicDivinityGrowthMultiplier() {
        if (!magicDivinityActive) return 0f;
        SkillInstance skill = getSkillInstance("magic_divinity");
        if (skill == null) return 0f;
        // A fraction, not a percentage: 0.05 per level, so level 4 gives 0.2, and 0 when the
        // toggle is off or the skill is absent.
        return skill.getLevel() * 0.05f;
    }

    /** mental_warfare: ステータス+10/Lv */
    public int getMentalWarfareStatBonus() {
        if (!mentalWarfareActive) return 0;
        SkillInstance skill = getSkillInstance("mental_warfare");
        if (skill == null) return 0;
        // Uses its own toggle and skill id, with the same 10 per level as magic_warfare.
        return skill.getLevel() * 10;
    }

    /** battle_divinity: ステータス+100/Lv */
    public int getBattleDivinityStatBonus() {
        if (!battleDivinityActive) return 0;
        SkillInstance skill = getSkillInstance("battle_divinity");
        if (skill == null) return 0;
        // Flat 100 per level, so level 2 gives 200.
        return skill.getLevel() * 100;
    }

    // ============================================================
    // ターゲットごとのステータス状態管理
    // key = ターゲットEntity UUID
    // ============================================================

    public int getFreezeStacks(UUID uuid) { return freezeStacks.getOrDefault(uuid, 0); }
    /**
     * Stores any value, including 0, so a zero entry stays in the map; only clearFreezeStacks
     * removes the key.
     */
    public void setFreezeStacks(UUID uuid, int stacks) { freezeStacks.put(uuid, stacks); }
    public void clearFreezeStacks(UUID uuid) { freezeStacks.remove(uuid); }
    public int getPoisonStacks(UUID uuid) { return poisonStacks.getOrDefault(uuid, 0); }
    /**
     * Poison stacks follow the same rules: set keeps zero entries, and clear removes them.
     */
    public void setPoisonStacks(UUID uuid, int stacks) { poisonStacks.put(uuid, stacks); }
    public void clearPoisonStacks(UUID uuid) { poisonStacks.remove(uuid); }
    public int getBurningTicks(UUID uuid) { return burningTicks.getOrDefault(uuid, 0); }
    /**
     * A stored 0 and an absent key read the same through getBurningTicks.
     */
    public void setBurningTicks(UUID uuid, int ticks) { burningTicks.put(uuid, ticks); }
    public int getBlindnessTicks(UUID uuid) { return blindnessTicks.getOrDefault(uuid, 0); }
    public void setBlindnessTicks(UUID uuid, int ticks) { blindnessTicks.put(uuid, ticks); }

    /**
     * Tier2攻撃 holyLight の内部クールタイム (tick)。
     */
    public int getHolyLightInternalCooldown() { return holyLightInternalCooldown; }
    public void setHolyLightInternalCooldown(int ticks) { this.holyLightInternalCooldown = ticks; }
    public void tickHolyLightCooldown() {
        // Decrements only while positive, so the counter stops at 0, and a negative value set
        // through the setter is left unchanged; a value of 3 reaches 0 after three calls.
        if (holyLightInternalCooldown > 0) holyLightInternalCooldown--;
    }

    /**
     * ON になっている Tier2 属性攻撃を返す共通ヘルパー。
     * 複数 ON の場合は下記の順で最初に ON な属性を 1 つ返し、
     * どれも OFF なら null を返す。
     */
    public DamageElement getActiveTier2ElementalAttack() {
        // Priority is the order of these checks: with flame and black both on the result is FIRE,
        // and black is reported only when the other eleven flags are all off.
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

    public boolean isAnyTier2AttackActive() {
        // True exactly when at least one of the twelve Tier2 flags is set, since each flag maps to
        // a non-null element.
        return getActiveTier2ElementalAttack() != null;
    }

}
