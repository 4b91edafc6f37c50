package com.aldeto.mod.core.evolution;
import com.aldeto.mod.core.entity.others.MarkedEntity;
import com.aldeto.mod.core.entity.others.SoulMarkData;
import com.aldeto.mod.core.skill.impl.other.SoulMarkRegistry;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class PlayerSpiderData implements SpiderEvolver {

    private int preciseMagicChargeMode = 0;
    private float preciseMagicChargePercent = 0.01f;
    private int preciseMagicChargeFlat = 10;
    private boolean telepathyActive = false;
    private UUID selectedDirectTalkTarget = null;
    private boolean chargingRightClick = false;

    public void setSwordsmanshipDamageDealt(int v) { setPDataInt("KumoSwordsmanshipDamageDealt", v); }
    public int getThreadsmanshipDamageDealt() { return getPDataInt("KumoThreadsmanshipDamageDealt", 0); }
    public void setThreadsmanshipDamageDealt(int v) { setPDataInt("KumoThreadsmanshipDamageDealt", v); }

    private final Map<UUID, MarkedEntity> markedEntities = new HashMap<>();

    public Map<UUID, MarkedEntity> getMarkedEntities() {
        return Collections.unmodifiableMap(markedEntities);
    }

    public MarkedEntity getMarkedEntity(UUID uuid) {
        return markedEntities.get(uuid);
    }

    public boolean hasMark(UUID uuid) {
        return markedEntities.containsKey(uuid);
    }

    public boolean addMark(MarkedEntity mark) {
        // At most 10 marks; an already marked uuid is rejected rather than replaced, and both
        // cases return false.
        if (markedEntities.size() >= 10) return false;
        if (markedEntities.containsKey(mark.uuid())) return false;
        markedEntities.put(mark.uuid(), mark);
        return true;
    }

    public void removeMark(UUID uuid) {
        markedEntities.remove(uuid);
    }

    public void updateMarkPosition(UUID uuid, ResourceKey<Level> dimension, BlockPos position) {
        MarkedEntity existing = markedEntities.get(uuid);
        if (existing != null) {
            // Only moves an existing mark; an unknown uuid never adds one, so the limit of 10
            // holds.
            markedEntities.put(uuid, existing.withPosition(dimension, position));
        }
    }

    public int getMarkedEntityCount() {
        return markedEntities.size();
    }

    public boolean canMarkMore() {
        return markedEntities.size() < 10;
    }

    private final Map<UUID, SoulMarkData> soulMarks = new HashMap<>();

    public Map<UUID, SoulMarkData> getSoulMarks() {
        return Collections.unmodifiableMap(soulMarks);
    }

    public SoulMarkData getSoulMark(UUID uuid) {
        return soulMarks.get(uuid);
    }

    public boolean hasSoulMark(UUID uuid) {
        return soulMarks.containsKey(uuid);
    }

    public boolean addSoulMark(SoulMarkData mark, UUID ownerUuid) {
        if (soulMarks.size() >= 10) return false;
        if (soulMarks.containsKey(mark.uuid())) return false;
        soulMarks.put(mark.uuid(), mark);
        // The registry entry is made only once the mark is stored; the one-argument overload
        // passes a null owner through.
        SoulMarkRegistry.registerOwner(mark.uuid(), ownerUuid);
        return true;
    }

    public boolean addSoulMark(SoulMarkData mark) {
        return addSoulMark(mark, null);
    }

    public void removeSoulMark(UUID uuid) {
        removeSoulMark(uuid, null);
    }

    public void removeSoulMark(UUID markedUuid, UUID ownerUuid) {
        soulMarks.remove(markedUuid);
        // Without an owner, only the local entry is dropped and the registry is left as is.
        if (ownerUuid != null) {
            SoulMarkRegistry.unregisterOwner(markedUuid, ownerUuid);
        }
    }

    public void updateSoulMarkPosition(UUID uuid, ResourceKey<Level> dimension, BlockPos position) {
        SoulMarkData existing = soulMarks.get(uuid);
        if (existing != null) {
            soulMarks.put(uuid, existing.withPosition(dimension, position));
        }
    }

    public int getSoulMarkCount() {
        return soulMarks.size();
    }

    public boolean canMarkMoreSouls() {
        return soulMarks.size() < 10;
    }

    // ==================================================
    // 精密魔力蓄力状态
    // ==================================================

    public int getPreciseMagicChargeMode() { return preciseMagicChargeMode; }
    public void setPreciseMagicChargeMode(int mode) { this.preciseMagicChargeMode = mode; }

    public float getPreciseMagicChargePercent() { return preciseMagicChargePercent; }
    /**
     * Clamped to 0.001..1.0, so the share is never zero or above the whole stat.
     */
    public void setPreciseMagicChargePercent(float p) { this.preciseMagicChargePercent = Math.max(0.001f, Math.min(1.0f, p)); }

    public int getPreciseMagicChargeFlat() { return preciseMagicChargeFlat; }
    /**
     * Clamped to 1..99999, so flat mode never charges zero.
     */
    public void setPreciseMagicChargeFlat(int flat) { this.preciseMagicChargeFlat = Math.max(1, Math.min(99999, flat)); }

    // ==================================================
    // 思念波状态
    // ==================================================

    public boolean isTelepathyActive() { return telepathyActive; }
    public void setTelepathyActive(boolean active) { this.telepathyActive = active; }

    @Nullable
    public UUID getSelectedDirectTalkTarget() { return selectedDirectTalkTarget; }
    public void setSelectedDirectTalkTarget(@Nullable UUID uuid) { this.selectedDirectTalkTarget = uuid; }

    /**
     * 获取精密魔力在特定等级下的实际蓄力速度。
     * 精密等级1~9且没有 height_of_occultism 技能时，速度受缓冲区上限约束。
     *
     * @param preciseLv 精密等级
     * @return 蓄力速度 MP/s
     */
    public int getEffectiveMagicChargeMpPerSec(int preciseLv) {
        if (preciseLv <= 0) return 0;
        boolean hasHeightOfCognition = hasSkill("height_of_occultism");
        // Level 10 and up, or the height_of_occultism skill, lifts the cap; this must stay in step
        // with getMagicChargeMaxMp.
        boolean bypassCap = preciseLv >= 10 || hasHeightOfCognition;
        int magicStat = getMagic();
        // Buffer cap is a tenth of the magic stat per precise level, truncated: magic 500 at level
        // 3 gives 150 MP.
        int maxMp = (int) (magicStat * 0.1f * preciseLv);

        // 基础速度：按比例或绝对值
        int baseSpeed;
        if (preciseMagicChargeMode == 0) {
            // Mode 0 takes a share of the magic stat (0.01 of 500 gives 5); every other mode value
            // uses the flat amount.
            baseSpeed = (int) (preciseMagicChargePercent * magicStat);
        } else {
            baseSpeed = preciseMagicChargeFlat;
        }

        // 上限约束：精密等级1~9 且 无认知特性 时，速度≤缓冲区上限
        if (!bypassCap && maxMp > 0) {
            baseSpeed = Math.min(baseSpeed, maxMp);
        }

        // Any positive level charges at least 1 MP/s, even when the percent share truncates to 0.
        return Math.max(1, baseSpeed);
    }

    /**
     * 获取精密魔力缓冲区上限 MP。
     */
    public int getMagicChargeMaxMp(int preciseLv) {
        if (preciseLv <= 0) return 0;
        boolean hasHeightOfCognition = hasSkill("height_of_occultism");
        // Integer.MAX_VALUE stands for no cap; adding to it overflows int.
        if (hasHeightOfCognition || preciseLv >= 10) return Integer.MAX_VALUE;
        return (int) (getMagic() * 0.1f * preciseLv);
    }

    /** 默认蓄力速度 */
    public int getDefaultChargeMpPerSec() {
        int magicStat = getMagic();
        // Same as percent mode at 0.01, floored at 1: magic 50 gives 1.
        return Math.max(1, (int) (magicStat * 0.01f));
    }

    /** 默认蓄力上限 */
    public int getDefaultChargeMaxMp() {
        int magicStat = getMagic();
        // Same as the level 1 cap, floored at 1.
        return Math.max(1, (int) (magicStat * 0.1f));
    }

    /** 是否正在右键蓄力。 */
    public boolean isChargingRightClick() { return chargingRightClick; }
    public void setChargingRightClick(boolean charging) { this.chargingRightClick = charging; }

    // ==================================================
    // 队友考虑列表
    // ==================================================

    /** 考虑队友列表 UUID */
    private final Set<UUID> consideredTeammates = new LinkedHashSet<>();

    public boolean addConsideredTeammate(UUID uuid) {
        return consideredTeammates.add(uuid);
    }

    public boolean removeConsideredTeammate(UUID uuid) {
        return consideredTeammates.remove(uuid);
    }

    public boolean isConsideredTeammate(UUID uuid) {
        return consideredTeammates.contains(uuid);
    }

    /**
     * Read-only view in insertion order that reflects later adds and removes.
     */
    public java.util.Set<UUID> getConsideredTeammates() {
        return java.util.Collections.unmodifiableSet(consideredTeammates);
    }

    public int getConsideredTeammateCount() {
        return consideredTeammates.size();
    }

}
