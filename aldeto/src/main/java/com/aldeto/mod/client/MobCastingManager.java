/*
 * Keeps a client-side table, keyed by entity id, of each mob's latest casting state.
 * setMobCasting() creates or overwrites an entry and clearMobCasting() removes it. The getters
 * return null, false or 0 for ids that are not tracked. cleanupStale() removes entries whose id no
 * longer resolves in f_91073_ or whose entity fails m_6084_. It clears everything when f_91073_ is
 * null.
 */
package com.aldeto.mod.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * 在客户端记录各实体的施法状态。
 */
@OnlyIn(Dist.CLIENT)
public class MobCastingManager {

    /**
     * Only setMobCasting() writes these fields, and it always sets active to true. So a stored
     * entry is always active, and ending a cast means removing the entry.
     */
    public static class MobCastingState {
        private String skillId = "";
        private int castingTicks = 0;       // 当前蓄力帧数
        private int maxCastingTicks = 0;     // 最大蓄力帧数
        private boolean active = false;
        private boolean holdToCast = false;
        private int modeIndex = 0;

        public String getSkillId() { return skillId; }
        public int getCastingTicks() { return castingTicks; }
        public int getMaxCastingTicks() { return maxCastingTicks; }
        public boolean isActive() { return active; }
        public boolean isHoldToCast() { return holdToCast; }
        public int getModeIndex() { return modeIndex; }
    }

    private static final Map<Integer, MobCastingState> mobCastingStates = new HashMap<>();

    public static void setMobCasting(int mobId, String skillId, int castingTicks, int maxCastingTicks, boolean holdToCast, int modeIndex) {
        // The existing object is reused, so a reference obtained from getMobCasting() sees later
        // updates.
        MobCastingState state = mobCastingStates.computeIfAbsent(mobId, k -> new MobCastingState());
        state.skillId = skillId != null ? skillId : "";
        // Negative values are clamped, so -5 is stored as 0. modeIndex is stored without any
        // check.
        state.castingTicks = Math.max(0, castingTicks);  // 保证非负
        state.maxCastingTicks = Math.max(0, maxCastingTicks);  // 最大蓄力时间
        state.active = true;
        state.holdToCast = holdToCast;
        state.modeIndex = modeIndex;
    }

    public static void clearMobCasting(int mobId) {
        mobCastingStates.remove(mobId);
    }

    public static MobCastingState getMobCasting(int mobId) {
        return mobCastingStates.get(mobId);
    }

    public static boolean isMobCasting(int mobId, String skillId) {
        MobCastingState state = mobCastingStates.get(mobId);
        // skillId must be non-null here. Because a null skill is stored as "", isMobCasting(id,
        // "") matches it.
        return state != null && state.active && skillId.equals(state.skillId);
    }

    public static boolean isMobCastingAny(int mobId) {
        MobCastingState state = mobCastingStates.get(mobId);
        return state != null && state.active;
    }

    /**
     * 获取怪物蓄力帧数
     */
    public static int getMobCastingTicks(int mobId) {
        MobCastingState state = mobCastingStates.get(mobId);
        return state != null ? state.castingTicks : 0;
    }

    /**
     * 获取怪物最大蓄力帧数
     */
    public static int getMobMaxCastingTicks(int mobId) {
        MobCastingState state = mobCastingStates.get(mobId);
        return state != null ? state.maxCastingTicks : 0;
    }

    public static int getMobCastingMode(int mobId) {
        MobCastingState state = mobCastingStates.get(mobId);
        return state != null ? state.modeIndex : 0;
    }

    public static Set<Integer> getTrackedEntityIds() {
        // Returns the map's live key view, not a copy. It reflects later changes, and removing
        // from it removes entries.
        return mobCastingStates.keySet();
    }

    /**
     * 清理已不存在的实体的状态数据
     */
    public static void cleanupStale() {
        mobCastingStates.entrySet().removeIf(e -> {
            // The world is read again for each entry. While f_91073_ is null, every entry is
            // dropped.
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null) return true;
            Entity entity = mc.f_91073_.m_6815_(e.getKey());
            return entity == null || !entity.m_6084_();
        });
    }
}
