package com.aldeto.mod.core.evolution;
import com.aldeto.mod.core.entity.others.MarkedEntity;
import com.aldeto.mod.core.logic.ExpManager;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class PlayerSpiderData implements SpiderEvolver{
    private final Map<UUID, MarkedEntity> markedEntities = new HashMap<>();
    /**
     * Insertion order is kept, so the teammate view iterates in the order teammates were added,
     * and re-adding an existing UUID changes nothing.
     */
    private final Set<UUID> consideredTeammates = new LinkedHashSet<>();
    private final Player player; 
    private boolean isEvolving = false;
    private int evolutionTimer = 0;
    private String targetEvolutionId = "";
    @Override
    public void addExperience(int i) { ExpManager.addExperience(this, i);
        // Attributes are synced only when this data belongs to a server player; client-side copies
        // just add the experience.
        if (player instanceof ServerPlayer s) SpiderCapability.syncAttributes(s);
    }
    /** 是否正在进化中 */
    public boolean isEvolving() {
        return isEvolving;
    }
    
    /** 获取进化计时器 */
    public int getEvolutionTimer() {
        return evolutionTimer;
    }
    
    /** 获取所有已标记的实体(不可修改) */
    public Map<UUID, MarkedEntity> getMarkedEntities() {
        // The returned view is read-only but still reflects later marks and removals.
        return Collections.unmodifiableMap(markedEntities);
    }
    
    /** 根据 UUID 获取标记的实体 */
    public MarkedEntity getMarkedEntity(UUID uuid) {
        return markedEntities.get(uuid);
    }
    
    /** 检查实体是否已被标记 */
    public boolean hasMark(UUID uuid) {
        return markedEntities.containsKey(uuid);
    }
    
    /** 添加标记 */
    public boolean addMark(MarkedEntity entity) {
        // The cap of 10 is checked before the duplicate test, so a full map rejects every add;
        // canMarkMore uses the same limit and must be kept in step.
        if (markedEntities.size() >= 10) {
            return false; // 达到上限
        }
        if (markedEntities.containsKey(entity.uuid())) {
            return false; // 已经标记
        }
        markedEntities.put(entity.uuid(), entity);
        return true;
    }
    
    /** 移除标记 */
    public void removeMark(UUID uuid) {
        markedEntities.remove(uuid);
    }
    
    /** 更新标记实体的位置 */
    public void updateMarkPosition(UUID uuid, net.minecraft.resources.ResourceKey<Level> dimension, net.minecraft.core.BlockPos pos) {
        MarkedEntity existing = markedEntities.get(uuid);
        if (existing != null) {
            // Only already-marked UUIDs are updated; an unknown UUID is ignored rather than
            // creating a new mark, so moves never bypass the cap.
            markedEntities.put(uuid, existing.withPosition(dimension, pos));
        }
    }
    
    /** 获取已标记实体数量 */
    public int getMarkedEntityCount() {
        return markedEntities.size();
    }
    
    /** 检查是否还能标记更多实体 */
    public boolean canMarkMore() {
        return markedEntities.size() < 10;
    }
    /** 获取目标进化形态ID */
    public String getTargetEvolutionId() {
        return targetEvolutionId;
    }
    /**
     * 将一个玩家的 UUID 添加到该玩家的伙伴列表中
     * @param uuid 要添加的伙伴的 UUID
     * @return 如果伙伴被成功添加（即之前不在列表中），则返回 true；否则返回 false
     */
    public boolean addConsideredTeammate(UUID uuid) {
        return consideredTeammates.add(uuid);
    }

    /** 将一个玩家的 UUID 从该玩家的伙伴列表中移除 */
    public boolean removeConsideredTeammate(UUID uuid) {
        return consideredTeammates.remove(uuid);
    }

    /** 检查一个玩家是否被列为伙伴 */
    public boolean isConsideredTeammate(UUID uuid) {
        return consideredTeammates.contains(uuid);
    }

    /** 获取所有伙伴的 UUID 列表（不可修改） */
    public Set<UUID> getConsideredTeammates() {
        return Collections.unmodifiableSet(consideredTeammates);
    }

    /** 获取该玩家的伙伴数量 */
    public int getConsideredTeammateCount() {
        return consideredTeammates.size();
    }
}
