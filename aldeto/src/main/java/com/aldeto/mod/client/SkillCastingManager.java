/*
 * Keeps client-side skill casting progress bucketed by skill id, so several skills can be casting
 * at once. The local player has one map, and other players have one map per entity id. Updates go
 * through the setCasting and setOtherPlayerCasting overloads. Each write clamps tick counts to
 * zero or more and creates the entry on first use, and the clear methods remove entries. Readers
 * either ask about a specific skill id or use the no-argument getters, which all resolve to the
 * single "primary" local entry picked by getSkillName. The per-skill maps keep insertion order,
 * which decides that primary entry and the order of returned sets and lists. cleanupStale prunes
 * other-player state only; local entries leave only through clearCasting.
 */
package com.aldeto.mod.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * 技能詠唱客戶端緩存狀態管理器。
 *
 * <p>所有狀態以 {@code skillId} 分桶存入 {@code Map<String, ...>}，允許多個技能同時處於 casting。
 *
 * <p>不帶 {@code skillId} 的方法取「主感知」entry（見 {@link #getSkillName()}）；
 * 新代碼應使用帶 {@code skillId} 的版本以讀/寫指定技能。
 */
@OnlyIn(Dist.CLIENT)
public class SkillCastingManager {

    // ==================== 本地玩家詠唱狀態 ====================

    /**
     * 單一技能的本地詠唱狀態快照，由 {@code skillId} 分桶存入
     * {@link #localCastingStates} Map。
     */
    public static class LocalCastingState {
        /**
         * Always equal to the map key this state is stored under, because setCasting writes both
         * from the same name; getSkillName relies on this to look the entry up again.
         */
        private String skillName = "";
        /**
         * Kept at zero or more by setCasting; it may exceed requiredTicks, which is how
         * isAwaitingRelease detects a fully charged cast.
         */
        private int elapsedTicks = 0;
        private int requiredTicks = 0;
        /**
         * An entry can stay in the map while inactive; every aggregate query and enumeration
         * filters on this flag rather than on presence in the map.
         */
        private boolean active = false;
        private boolean holdToCast = false;
        /** 施法模式索引。 */
        private int modeIndex = 0;

        /**
         * Read-only view; the private fields are written only by setCasting in the enclosing
         * class.
         */
        public String getSkillName() { return skillName; }
        public int getElapsedTicks() { return elapsedTicks; }
        public int getRequiredTicks() { return requiredTicks; }
        public boolean isActive() { return active; }
        public boolean isHoldToCast() { return holdToCast; }
        public int getModeIndex() { return modeIndex; }
    }

    /**
     * 其他玩家正在進行的技能詠唱狀態。
     */
    public static class OtherPlayerCastingState {
        /**
         * Same layout as LocalCastingState, kept separately for other players; these fields are
         * written only by setOtherPlayerCasting.
         */
        private String skillName = "";
        private int elapsedTicks = 0;
        private int requiredTicks = 0;
        private boolean active = false;
        private boolean holdToCast = false;
        private int modeIndex = 0;

        /**
         * Read-only getters; all other-player mutations go through the enclosing class's
         * setOtherPlayerCasting.
         */
        public String getSkillName() { return skillName; }
        public int getElapsedTicks() { return elapsedTicks; }
        public int getRequiredTicks() { return requiredTicks; }
        public boolean isActive() { return active; }
        public boolean isHoldToCast() { return holdToCast; }
        public int getModeIndex() { return modeIndex; }
    }

    // ==================== 並發 Map 存儲 ====================

    /**
     * 本地玩家的詠唱狀態：key = skillId，value = 該技能的 {@link LocalCastingState}。
     *
     * <p>使用 {@link LinkedHashMap} 維持插入順序。
     */
    private static final Map<String, LocalCastingState> localCastingStates = new LinkedHashMap<>();

    /**
     * 其他玩家正在詠唱的技能 Map：key = playerId（Entity ID），value =
     * 該玩家每個技能的 {@link OtherPlayerCastingState}（也以 skillId 分桶，
     * 一個玩家也可以同時並發施法多個技能）。
     */
    private static final Map<Integer, Map<String, OtherPlayerCastingState>> otherPlayersCasting = new HashMap<>();

    // ==================== 本地玩家詠唱狀態操作 ====================

    /**
     * 設置/更新指定技能的本地詠唱進度（active 為 true，holdToCast 為 false，modeIndex=0）。
     */
    public static void setCasting(String name, int elapsed, int required) {
        // Every shorter overload funnels into the six-argument version, so clamping and the
        // null/empty-name rule live in one place.
        setCasting(name, elapsed, required, true, false, 0);
    }

    /**
     * 設置/更新指定技能的本地詠唱進度（帶 active 狀態，向下相容）。
     */
    public static void setCasting(String name, int elapsed, int required, boolean isActive) {
        setCasting(name, elapsed, required, isActive, false, 0);
    }

    /**
     * 設置/更新指定技能的本地詠唱進度（帶長按標記，向下相容）。
     */
    public static void setCasting(String name, int elapsed, int required, boolean isActive, boolean isHoldToCast) {
        setCasting(name, elapsed, required, isActive, isHoldToCast, 0);
    }

    /**
     * 設置/更新指定技能的本地詠唱進度（完整版，含 modeIndex）。
     *
     * @param name          技能 ID（為 null 或空字串時忽略）
     * @param elapsed       已累積 tick 數（clamp 至 ≥ 0）
     * @param required      需要累積的 tick 數（clamp 至 ≥ 0）
     * @param isActive      是否進入施法姿態
     * @param isHoldToCast  是否為長按型技能
     * @param modeIdx       多模式技能當前選取的 mode index
     */
    public static void setCasting(String name, int elapsed, int required, boolean isActive, boolean isHoldToCast, int modeIdx) {
        // A null or empty name is silently ignored here, whereas the same value passed to
        // clearCasting wipes every local entry.
        if (name == null || name.isEmpty()) {
            return;
        }

        // Reuses the existing object when the skill is already present, so updating a skill does
        // not move it within the insertion-ordered map. Its position therefore stays where it was
        // first cast, which is what getSkillName's first-active rule sees.
        LocalCastingState state = localCastingStates.computeIfAbsent(name, k -> new LocalCastingState());
        state.skillName = name;
        // Negative inputs become 0, e.g. elapsed -3 with required 20 is stored as 0/20; modeIdx
        // below is stored unclamped.
        state.elapsedTicks = Math.max(0, elapsed);
        state.requiredTicks = Math.max(0, required);
        state.active = isActive;
        state.holdToCast = isHoldToCast;
        state.modeIndex = modeIdx;
    }

    /**
     * 清除指定技能的本地詠唱狀態；name 為 null/空時清空整個 per-skill Map。
     */
    public static void clearCasting(String name) {
        // Null or empty means "all skills": the whole local map is emptied rather than a single
        // key removed.
        if (name == null || name.isEmpty()) {
            localCastingStates.clear();
        } else {
            localCastingStates.remove(name);
        }
    }

    /**
     * 清除全部本地詠唱狀態（向下相容，等價於 {@code clearCasting("")}）。
     */
    public static void clearCasting() {
        // The empty string deliberately takes the clear-all branch of clearCasting(String).
        clearCasting("");
    }

    // ==================== 本地玩家詠唱狀態查詢（按 skillId） ====================

    /**
     * 取得指定 skillId 的本地詠唱快照；不存在時返回 null。
     *
     * <p>新代碼應優先使用本方法取代 legacy 的單一 getter。
     */
    public static LocalCastingState getCastingState(String skillId) {
        // Null returns null explicitly, so callers get "no state" rather than a lookup on a null
        // key.
        if (skillId == null) {
            return null;
        }
        return localCastingStates.get(skillId);
    }

    /**
     * 指定技能當前是否處於「激活且需要詠唱」狀態（active=true 且 required &gt; 0）。
     */
    public static boolean isCasting(String skillId) {
        LocalCastingState s = getCastingState(skillId);
        // A skill with requiredTicks 0 can be active yet is not reported as casting, since it has
        // nothing to charge.
        return s != null && s.active && s.requiredTicks > 0;
    }

    /**
     * 指定技能是否處於激活詠唱狀態（任何 required）。
     */
    public static boolean isActive(String skillId) {
        LocalCastingState s = getCastingState(skillId);
        return s != null && s.active;
    }

    /**
     * 指定技能是否為長按型技能。
     */
    public static boolean isHoldToCast(String skillId) {
        LocalCastingState s = getCastingState(skillId);
        return s != null && s.holdToCast;
    }

    // ==================== 本地玩家詠唱狀態查詢（聚合/向下相容） ====================

    /**
     * 本地玩家是否有任何技能正處於「激活且需要詠唱」狀態（任一 entry 命中即 true）。
     */
    public static boolean isCasting() {
        // Scans every entry; the first active entry with a positive requirement ends the loop.
        for (LocalCastingState s : localCastingStates.values()) {
            if (s.active && s.requiredTicks > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 本地玩家是否有任何技能正處於激活狀態（包括 hold-to-cast 尚未滿詠唱的階段）。
     */
    public static boolean isActive() {
        for (LocalCastingState s : localCastingStates.values()) {
            if (s.active) {
                return true;
            }
        }
        return false;
    }

    /**
     * 本地玩家主感知的技能名稱。
     *
     * <ul>
     *   <li>預設取第一個激活的 entry；若當前選取者尚未詠唱滿，而後面有已詠唱滿（等待 release）的 entry，則改取後者；</li>
     *   <li>若全部 inactive，回傳空字串 {@code ""}（非 null）。</li>
     * </ul>
     *
     * <p>注意：UI 應以各技能自己的 skillId 為準，不應只依賴此 getter，
     * 否則其他並發技能將無法被渲染。
     */
    public static String getSkillName() {
        // Example: entries A (active, 5/20) then B (active, 20/20). A is taken first, then B
        // replaces it because B awaits release and A does not. A later C at 30/30 would not
        // replace B, so the first awaiting-release entry in insertion order wins.
        String primary = null;
        for (LocalCastingState s : localCastingStates.values()) {
            if (!s.active) continue;
            if (primary == null) {
                primary = s.skillName;
                continue;
            }
            // 衝突仲裁：elapsed 已滿（等待 release）的優先
            LocalCastingState cur = localCastingStates.get(primary);
            if (isAwaitingRelease(s) && !isAwaitingRelease(cur)) {
                primary = s.skillName;
            }
        }
        // Empty string instead of null lets callers such as getPrimaryState test isEmpty without a
        // null check.
        return primary != null ? primary : "";
    }

    private static boolean isAwaitingRelease(LocalCastingState s) {
        // Requiring requiredTicks > 0 keeps zero-requirement skills from counting as awaiting
        // release even though 0 >= 0.
        return s != null && s.active && s.requiredTicks > 0 && s.elapsedTicks >= s.requiredTicks;
    }

    /**
     * 主感知狀態的累積 tick 數（未激活回 0）。
     */
    public static int getElapsedTicks() {
        // Each legacy getter recomputes the primary entry by rescanning the map, so two
        // consecutive calls can describe different skills if the map changes in between.
        LocalCastingState primary = getPrimaryState();
        return primary != null ? primary.elapsedTicks : 0;
    }

    /**
     * 主感知狀態的需要 tick 數（未激活回 0）。
     */
    public static int getRequiredTicks() {
        LocalCastingState primary = getPrimaryState();
        return primary != null ? primary.requiredTicks : 0;
    }

    /**
     * 主感知狀態是否為長按型（未激活回 false）。
     */
    public static boolean isHoldToCast() {
        LocalCastingState primary = getPrimaryState();
        return primary != null && primary.holdToCast;
    }

    /**
     * 主感知狀態的 modeIndex（未激活回 0）。
     */
    public static int getModeIndex() {
        LocalCastingState primary = getPrimaryState();
        return primary != null ? primary.modeIndex : 0;
    }

    /**
     * 取得主感知狀態物件（與 {@link #getSkillName()} 同一個 entry）。
     */
    private static LocalCastingState getPrimaryState() {
        // Delegates to getSkillName so every legacy getter agrees on the same entry.
        String name = getSkillName();
        if (name.isEmpty()) {
            return null;
        }
        // Returns the live state object, so callers see later updates made by setCasting.
        return localCastingStates.get(name);
    }

    // ==================== 並發詠唱：枚舉/批次查詢 API ====================

    /**
     * 所有當前激活詠唱的 skillId 集合（按插入順序，不可修改）。
     */
    public static Set<String> getActiveSkillIds() {
        // A fresh snapshot copy: skills activated or removed later are not reflected in the
        // returned set.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, LocalCastingState> e : localCastingStates.entrySet()) {
            if (e.getValue().active) {
                out.add(e.getKey());
            }
        }
        return Collections.unmodifiableSet(out);
    }

    /**
     * 所有激活中的本地詠唱快照（不可修改的插入順序清單）。
     */
    public static Collection<LocalCastingState> getActiveLocalStates() {
        // The list is new, but its elements are the live state objects, so their fields track
        // later setCasting calls.
        ArrayList<LocalCastingState> out = new ArrayList<>();
        for (LocalCastingState s : localCastingStates.values()) {
            if (s.active) {
                out.add(s);
            }
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * 是否有任何本地玩家技能正處於激活狀態（如 {@link #isActive()}，別名命名語義清楚）。
     */
    public static boolean hasAnyActiveCasting() {
        // Same result as isActive(); it scans for any active local entry regardless of
        // requiredTicks.
        return isActive();
    }

    // ==================== 其他玩家詠唱狀態操作（按 skillId 分桶） ====================

    /**
     * 設置/更新其他玩家當前指定技能的詠唱狀態。
     *
     * @param playerId      Entity ID
     * @param name          技能 ID（為 null/空時清除該玩家所有技能的詠唱狀態）
     * @param elapsed       已累積 tick 數
     * @param required      需要累積的 tick 數
     * @param isActive      施法是否激活
     * @param isHoldToCast  是否為長按型技能
     * @param modeIdx       施法模式索引
     */
    public static void setOtherPlayerCasting(int playerId, String name, int elapsed, int required, boolean isActive, boolean isHoldToCast, int modeIdx) {
        // The player's map is created before the name is checked, so an empty-name call leaves an
        // empty map under this id. That id is then still returned by getTrackedOtherPlayerIds
        // until clearOtherPlayerCasting or cleanupStale removes the whole key.
        Map<String, OtherPlayerCastingState> bySkill = otherPlayersCasting.computeIfAbsent(playerId, k -> new LinkedHashMap<>());

        // Null is normalised to "" so both fall into the clear-all branch below.
        String key = name != null ? name : "";
        if (key.isEmpty()) {
            // 空 name 視為「該玩家所有技能停止詠唱」
            bySkill.clear();
            return;
        }

        // Reuses an existing entry in place, keeping the skill's original insertion position
        // within this player's map.
        OtherPlayerCastingState state = bySkill.computeIfAbsent(key, k -> new OtherPlayerCastingState());
        state.skillName = key;
        // Same clamping as the local setter, e.g. required -1 becomes 0; modeIdx is stored
        // unchanged.
        state.elapsedTicks = Math.max(0, elapsed);
        state.requiredTicks = Math.max(0, required);
        state.active = isActive;
        state.holdToCast = isHoldToCast;
        state.modeIndex = modeIdx;
    }

    /**
     * 清除指定玩家的指定技能詠唱狀態；name 為 null/空時清除該玩家全部技能。
     */
    public static void clearOtherPlayerCasting(int playerId, String name) {
        // Unlike an empty name passed to setOtherPlayerCasting, this removes the player's key
        // entirely rather than leaving an empty map.
        if (name == null || name.isEmpty()) {
            otherPlayersCasting.remove(playerId);
            return;
        }
        // Unknown player ids are a no-op; an emptied per-player map stays in place after removing
        // its last skill.
        Map<String, OtherPlayerCastingState> bySkill = otherPlayersCasting.get(playerId);
        if (bySkill != null) {
            bySkill.remove(name);
        }
    }

    /**
     * 清空指定玩家的全部詠唱狀態（含所有 skillId）。（向下相容）
     */
    public static void clearOtherPlayerCasting(int playerId) {
        // Same effect as clearOtherPlayerCasting(playerId, null).
        otherPlayersCasting.remove(playerId);
    }

    /**
     * 查詢指定玩家的指定技能詠唱快照。
     *
     * @return 如有返回有效 state，否則返回 null
     */
    public static OtherPlayerCastingState getOtherPlayerCasting(int playerId, String skillId) {
        Map<String, OtherPlayerCastingState> bySkill = otherPlayersCasting.get(playerId);
        // Either an untracked player or a null skill id yields null, so callers never index the
        // inner map with null.
        if (bySkill == null || skillId == null) {
            return null;
        }
        return bySkill.get(skillId);
    }

    /**
     * 取得指定玩家的「主感知」詠唱快照（舊 API 相容）。
     *
     * <p>取 Map 中第一個 active 的 entry；若無則取第一個 entry；Map 為空回 null。
     */
    @Deprecated
    public static OtherPlayerCastingState getOtherPlayerCasting(int playerId) {
        Map<String, OtherPlayerCastingState> bySkill = otherPlayersCasting.get(playerId);
        if (bySkill == null) {
            return null;
        }
        // Preference order: the first active entry in insertion order, otherwise the first entry
        // even if inactive, otherwise null for an empty map.
        for (OtherPlayerCastingState s : bySkill.values()) {
            if (s.active) {
                return s;
            }
        }
        return bySkill.values().stream().findFirst().orElse(null);
    }

    /**
     * 查詢指定玩家**指定技能**是否正在詠唱（active=true 且附帶指定 skillId）。
     */
    public static boolean isOtherPlayerCasting(int playerId, String skillId) {
        OtherPlayerCastingState s = getOtherPlayerCasting(playerId, skillId);
        // When s is non-null, skillId was non-null (the lookup returns null otherwise), so the
        // equals call cannot throw.
        return s != null && s.active && skillId.equals(s.skillName);
    }

    /**
     * 查詢指定玩家是否有**任何**技能正在詠唱。
     */
    public static boolean isOtherPlayerCastingAny(int playerId) {
        Map<String, OtherPlayerCastingState> bySkill = otherPlayersCasting.get(playerId);
        if (bySkill == null) {
            return false;
        }
        // Presence in the map is not enough; only an active entry counts.
        for (OtherPlayerCastingState s : bySkill.values()) {
            if (s.active) {
                return true;
            }
        }
        return false;
    }

    /**
     * 回傳指定玩家當前所有激活中的 skillId 集合（按插入順序，不可修改）。
     */
    public static Set<String> getOtherPlayerActiveSkills(int playerId) {
        Map<String, OtherPlayerCastingState> bySkill = otherPlayersCasting.get(playerId);
        if (bySkill == null) {
            // Untracked players get an immutable empty set instead of null.
            return Collections.emptySet();
        }
        // Snapshot copy in the player's insertion order, wrapped so callers cannot modify it.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, OtherPlayerCastingState> e : bySkill.entrySet()) {
            if (e.getValue().active) {
                out.add(e.getKey());
            }
        }
        return Collections.unmodifiableSet(out);
    }

    /**
     * 回傳指定玩家當前所有激活中的詠唱快照（不可修改插入順序清單）。
     */
    public static Collection<OtherPlayerCastingState> getOtherPlayerActiveStates(int playerId) {
        Map<String, OtherPlayerCastingState> bySkill = otherPlayersCasting.get(playerId);
        if (bySkill == null) {
            return Collections.emptyList();
        }
        // New list holding the live state objects, so their fields keep following later updates.
        ArrayList<OtherPlayerCastingState> out = new ArrayList<>();
        for (OtherPlayerCastingState s : bySkill.values()) {
            if (s.active) {
                out.add(s);
            }
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * 取得其他玩家指定技能的累積 tick 數（無狀態回 0）。
     */
    public static int getOtherPlayerElapsedTicks(int playerId, String skillId) {
        OtherPlayerCastingState s = getOtherPlayerCasting(playerId, skillId);
        // Missing player, missing skill or null skillId all read as 0, which callers cannot tell
        // apart from a stored value of 0.
        return s != null ? s.getElapsedTicks() : 0;
    }

    /**
     * 取得其他玩家指定技能的需要 tick 數（無狀態回 0）。
     */
    public static int getOtherPlayerRequiredTicks(int playerId, String skillId) {
        OtherPlayerCastingState s = getOtherPlayerCasting(playerId, skillId);
        return s != null ? s.getRequiredTicks() : 0;
    }

    /**
     * 取得其他玩家指定技能的 modeIndex（無狀態回 0）。
     */
    public static int getOtherPlayerModeIndex(int playerId, String skillId) {
        OtherPlayerCastingState s = getOtherPlayerCasting(playerId, skillId);
        return s != null ? s.getModeIndex() : 0;
    }

    /**
     * 取得所有被追蹤詠唱狀態的 Player ID 集合（只讀視圖）。
     */
    @Deprecated
    public static Set<Integer> getTrackedOtherPlayerIds() {
        // An unmodifiable view of the live key set, not a copy, so it changes as players are added
        // or removed.
        return Collections.unmodifiableSet(otherPlayersCasting.keySet());
    }

    // ==================== 定期清理 ====================

    /**
     * 移除已不在世界中或已死亡玩家的詠唱狀態，並修剪其餘玩家下的 inactive entries。
     */
    public static void cleanupStale() {
        Minecraft mc = Minecraft.m_91087_();
        // With m_91073_ null there is nothing to test entities against, so all tracked state is
        // kept unchanged.
        if (mc.f_91073_ == null) {
            return;
        }

        // An explicit iterator is used so entries can be removed while iterating via it.remove().
        Iterator<Map.Entry<Integer, Map<String, OtherPlayerCastingState>>> it = otherPlayersCasting.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Map<String, OtherPlayerCastingState>> entry = it.next();
            int playerId = entry.getKey();
            Entity entity = mc.f_91073_.m_6815_(playerId);
            // A player's whole map is dropped when m_6815_ finds no entity for the id or the
            // entity fails m_6815_'s companion check m_6084_.
            if (entity == null || !entity.m_6084_()) {
                it.remove();
                continue;
            }
            // 同時修剪該 player 下的 inactive 項
            Map<String, OtherPlayerCastingState> bySkill = entry.getValue();
            // Surviving players keep only their active skills; a player whose skills are all
            // inactive remains tracked with an empty map.
            bySkill.entrySet().removeIf(e -> !e.getValue().active);
        }
    }
}
