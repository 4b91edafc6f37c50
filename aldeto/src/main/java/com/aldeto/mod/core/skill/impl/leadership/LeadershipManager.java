/*
 * Keeps each player's subordinate creatures in one of four behaviour states and remembers their
 * owner. Both values are written to the entity's persistent tag data and, for Mob instances,
 * through SubordinateData, and reads prefer SubordinateData. setState stores the state, then
 * applyState toggles sitting and an extra follow-range modifier. A temporary attack saves the
 * previous state in static maps shared by every level and forces AGGRESSIVE; the level tick
 * restores that state once the mob or its target is gone. Event handlers rebuild goals for owned
 * non-tamable mobs when they join a level, retarget AGGRESSIVE subordinates each tick, and flag
 * subordinates for retaliation when their leader is hurt or attacks.
 */
package com.aldeto.mod.core.skill.impl.leadership;

import com.aldeto.mod.core.entity.skillai.VanillaAggressiveGoal;
import com.aldeto.mod.core.entity.skillai.VanillaFollowOwnerGoal;
import com.aldeto.mod.core.entity.skillai.VanillaStayGoal;
import com.aldeto.mod.core.entity.skillai.VanillaWanderGoal;
import com.aldeto.mod.core.logic.effect.BrainwashedHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 领导统御管理器 — Mob / TamableAnimal 同构统一管理
 * 支持展开/未展开两种状态的统一控制
 */
@Mod.EventBusSubscriber(modid = "aldeto")
public class LeadershipManager {

    /**
     * Keys into the entity's persistent tag data, shared by the state, owner and sitting accessors
     * and by onEntityJoinLevel, which reads the same keys back.
     */
    private static final String STATE_KEY = "SubordinateState";
    private static final String OWNER_KEY = "AldetoOwner";
    private static final String SITTING_KEY = "AldetoSitting";

    // ===== 状态枚举 =====

    public enum SubordinateState {
        /**
         * Declaration order is the cycle order used by cycleState and the ordinal passed to
         * SubordinateData, while persistent data stores the constant's name; renaming a constant
         * makes previously stored names fail valueOf and fall back to FOLLOW.
         */
        FOLLOW,      // 跟随
        STAY,        // 原地停留
        WANDER,      // 随机游荡
        AGGRESSIVE   // 主动攻击视野内敌人
    }

    // 攻击范围修饰符ID和数值（仅AGGRESSIVE状态使用）
    private static final java.util.UUID AGGRO_RANGE_MODIFIER_UUID =
            java.util.UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567890");
    /**
     * Added to follow range in AGGRESSIVE and also used as the retarget distance in the tick;
     * VanillaAggressiveGoal receives it as its aggro range.
     */
    private static final double AGGRO_RANGE = 10.0;

    // 临时攻击目标映射（mobUUID -> 临时目标UUID）
    // 存储：临时攻击目标、临时攻击前的原始状态
    private static final Map<UUID, SubordinateState> TEMP_ATTACK_STATE = new HashMap<>();
    /**
     * Both maps are keyed by the subordinate's UUID, live only in memory, and are shared across
     * all levels; onEntityJoinLevel and the tick loop are what clear their entries.
     */
    private static final Map<UUID, UUID> TEMP_ATTACK_TARGET = new HashMap<>();

    // 反制标记：记录每个实体的标记过期tick
    private static final Map<UUID, Long> RETALIATION_FLAG = new HashMap<>();

    /**
     * Added to the level time value read in setRetaliationFlag, so a flag set at time 1000 stays
     * active through 1060.
     */
    private static final int RETALIATION_DURATION = 60;

    // ===== 状态管理 =====

    /**
     * 获取从者状态（Synched Data 为首选）
     */
    public static SubordinateState getState(LivingEntity mob) {
        // An ordinal outside the enum range throws inside the try below, and the exception is
        // swallowed so the persistent-data fallback runs instead.
        if (mob instanceof Mob mobCast) {
            int ordinal = SubordinateData.getStateOrdinal(mobCast);
            try {
                return SubordinateState.values()[ordinal];
            } catch (Exception ignored) {}
        }
        // 回退：从 persistentData 读取
        String stateStr = mob.getPersistentData().m_128461_(STATE_KEY);
        // A missing or unknown name makes valueOf throw (a null name included), and that case
        // resolves to FOLLOW.
        try {
            return SubordinateState.valueOf(stateStr);
        } catch (Exception e) {
            return SubordinateState.FOLLOW;
        }
    }

    /**
     * 设置从者状态（同时更新 Synched Data 和 persistentData）
     */
    public static void setState(LivingEntity mob, SubordinateState state) {
        // Persistent data is written first, then SubordinateData for Mob instances, and only then
        // are side effects applied, so getState already reports the new value while applyState
        // runs.
        mob.getPersistentData().m_128359_(STATE_KEY, state.name());
        if (mob instanceof Mob mobCast) {
            SubordinateData.setStateOrdinal(mobCast, state.ordinal());
        }
        applyState(mob, state);
    }

    /**
     * 循环切换状态
     * FOLLOW → STAY → WANDER → AGGRESSIVE → FOLLOW
     */
    public static SubordinateState cycleState(LivingEntity mob) {
        SubordinateState current = getState(mob);
        // Wraps with modulo the enum size: from AGGRESSIVE (ordinal 3), (3 + 1) % 4 = 0 gives
        // FOLLOW.
        SubordinateState next = SubordinateState.values()[(current.ordinal() + 1) % SubordinateState.values().length];
        setState(mob, next);
        return next;
    }

    /**
     * 设置临时攻击目标
     * 会保存当前状态，并将目标临时覆盖为指定目标
     */
    public static void setTemporaryAttackTarget(LivingEntity mob, LivingEntity target) {
        UUID mobUUID = mob.m_20148_();
        // 保存当前状态
        SubordinateState previousState = getState(mob);
        // Only the first temporary attack saves a state, so chained commands restore the state
        // from before the first command rather than AGGRESSIVE.
        if (!TEMP_ATTACK_STATE.containsKey(mobUUID)) {
            TEMP_ATTACK_STATE.put(mobUUID, previousState);
        }
        // 设置临时目标和状态
        TEMP_ATTACK_TARGET.put(mobUUID, target.m_20148_());
        // Switching to AGGRESSIVE goes through setState, so it is persisted and the follow-range
        // modifier is added before the target is assigned.
        setState(mob, SubordinateState.AGGRESSIVE);
        if (mob instanceof Mob mobCast) {
            // Only Mob instances receive an immediate target; other living entities just keep the
            // stored target UUID.
            mobCast.m_6710_(target);
        }
    }

    /**
     * 获取临时攻击目标UUID
     */
    @Nullable
    public static UUID getTempAttackTarget(LivingEntity mob) {
        return TEMP_ATTACK_TARGET.get(mob.m_20148_());
    }

    /**
     * 检查是否有临时攻击目标
     */
    public static boolean hasTempAttackTarget(LivingEntity mob) {
        // Answers from the saved-state map, so it stays true as long as a pre-attack state is
        // held, even if the target entry has been removed.
        return TEMP_ATTACK_STATE.containsKey(mob.m_20148_());
    }

    /**
     * 恢复临时攻击前的状态
     */
    public static void restoreFromTempAttack(LivingEntity mob) {
        UUID mobUUID = mob.m_20148_();
        // The target entry is dropped even when no state was saved; in that case the current state
        // is left unchanged.
        SubordinateState originalState = TEMP_ATTACK_STATE.remove(mobUUID);
        TEMP_ATTACK_TARGET.remove(mobUUID);
        if (originalState != null) {
            setState(mob, originalState);
        }
    }

    // ===== 反制标记管理 =====

    /**
     * 为从者设置反制标记，持续 RETALIATION_DURATION tick
     */
    public static void setRetaliationFlag(LivingEntity mob) {
        // Stores an absolute expiry time rather than a countdown, so nothing has to tick the flag
        // down.
        RETALIATION_FLAG.put(mob.m_20148_(), mob.m_9236_().m_46467_() + RETALIATION_DURATION);
    }

    /**
     * 检查从者是否处于反制仇恨状态
     */
    public static boolean isRetaliating(Mob mob) {
        Long expiry = RETALIATION_FLAG.get(mob.m_20148_());
        if (expiry == null) return false;
        // The flag is still active at exactly the expiry time and is only removed lazily, when
        // this check finds it past due.
        if (mob.m_9236_().m_46467_() > expiry) {
            RETALIATION_FLAG.remove(mob.m_20148_());
            return false;
        }
        return true;
    }

    // ===== 从者查找 =====

    /**
     * 查找指定玩家的所有从者（支持展开+未展开）
     */
    public static List<LivingEntity> findSubordinates(Player player, double range, int maxCount) {
        List<LivingEntity> result = new ArrayList<>();
        // The box is built around the player's bounds and sized by range; the filter already keeps
        // only live subordinates of this player.
        AABB searchBox = player.m_20191_().m_82400_(range);
        List<LivingEntity> entities = player.m_9236_().m_6443_(
                LivingEntity.class, searchBox,
                e -> e.m_6084_() && isSubordinate(e, player)
        );
        for (LivingEntity entity : entities) {
            // Keeps the first maxCount matches in the order the level returned them; a maxCount of
            // zero yields an empty list.
            if (result.size() >= maxCount) break;
            result.add(entity);
        }
        return result;
    }

    /**
     * 判断实体是否为玩家的从者
     * TamableAnimal 使用原版逻辑；Mob 通过 AldetoOwner + 洗脑检测
     */
    public static boolean isSubordinate(LivingEntity entity, Player player) {
        // 已展开的驯服生物 — 原版判定
        if (entity instanceof TamableAnimal tameable) {
            // Tamable animals are decided solely by the vanilla ownership check and never reach
            // the stored-owner or brainwash tests.
            return tameable.m_21830_(player);
        }
        // 未展开从者 — 通过存储的领导者判定
        UUID ownerId = getOwnerId(entity);
        // A stored owner decides the result outright, so an entity owned by someone else returns
        // false without consulting the brainwash check.
        if (ownerId != null && player != null) {
            return ownerId.equals(player.m_20148_());
        }
        // 洗脑效果的领导者
        if (BrainwashedHandler.isBrainwashedBy(entity, player)) {
            return true;
        }
        return false;
    }

    /**
     * 获取从者的领导者UUID（用于未展开从者）
     */
    @Nullable
    public static UUID getOwnerId(LivingEntity entity) {
        if (entity instanceof Mob mobCast) {
            // A null from SubordinateData is not final; the persistent tag is then checked, which
            // covers non-Mob entities and mobs whose synched owner has not been restored yet.
            UUID synched = SubordinateData.getOwner(mobCast);
            if (synched != null) return synched;
        }
        // 回退：从 persistentData 读取
        CompoundTag data = entity.getPersistentData();
        if (data.m_128403_(OWNER_KEY)) {
            return data.m_128342_(OWNER_KEY);
        }
        return null;
    }

    /**
     * 检查实体是否已有领导者
     */
    public static boolean hasAnyOwner(LivingEntity entity) {
        return getOwnerId(entity) != null;
    }

    /**
     * 设置未展开从者的领导者
     */
    public static void setVanillaOwner(LivingEntity mob, Player owner) {
        // The owner is written to both stores so getOwnerId finds it whichever one it consults
        // first.
        mob.getPersistentData().m_128362_(OWNER_KEY, owner.m_20148_());
        if (mob instanceof Mob mobCast) {
            SubordinateData.setOwner(mobCast, owner.m_20148_());
        }
    }

    /**
     * 检查实体是否为未展开的玩家从者（非TamableAnimal但有KumodesuOwner）
     */
    public static boolean isVanillaSubordinate(LivingEntity entity) {
        // Tamable animals are excluded even if they carry the owner key, since they follow the
        // vanilla ownership path.
        if (entity instanceof TamableAnimal) return false;
        if (entity instanceof Mob mobCast && SubordinateData.hasOwner(mobCast)) return true;
        return entity.getPersistentData().m_128403_(OWNER_KEY);
    }

    // ===== 状态效果应用 =====

    /**
     * 根据状态应用坐姿与攻击范围修饰符
     * 支持 TamableAnimal（原版坐下）和未展开 Mob（persistentData SITTING）
     */
    public static void applyState(LivingEntity mob, SubordinateState state) {
        // For tamables the sitting flag is the vanilla one; every state except STAY stands the
        // animal up, and only AGGRESSIVE adds the follow-range modifier.
        if (mob instanceof TamableAnimal tameable) {
            switch (state) {
                case FOLLOW:
                    tameable.m_21839_(false);
                    removeAggroRangeModifier(mob);
                    break;
                case STAY:
                    tameable.m_21839_(true);
                    removeAggroRangeModifier(mob);
                    break;
                case WANDER:
                    tameable.m_21839_(false);
                    removeAggroRangeModifier(mob);
                    break;
                case AGGRESSIVE:
                    tameable.m_21839_(false);
                    addAggroRangeModifier(mob);
                    break;
            }
            return;
        }

        // 未展开从者 — 通过 persistentData 标记
        CompoundTag data = mob.getPersistentData();
        switch (state) {
            case FOLLOW:
                data.m_128379_(SITTING_KEY, false);
                removeAggroRangeModifier(mob);
                break;
            case STAY:
                data.m_128379_(SITTING_KEY, true);
                removeAggroRangeModifier(mob);
                break;
            case WANDER:
                data.m_128379_(SITTING_KEY, false);
                removeAggroRangeModifier(mob);
                break;
            case AGGRESSIVE:
                data.m_128379_(SITTING_KEY, false);
                addAggroRangeModifier(mob);
                break;
        }
    }

    /**
     * 读取未展开从者的坐姿状态
     */
    public static boolean isVanillaSitting(LivingEntity mob) {
        // Reads the flag written by applyState for non-tamable subordinates; it is never set for
        // tamables.
        return mob.getPersistentData().m_128471_(SITTING_KEY);
    }

    // ===== 服务端Tick处理 =====

    @SubscribeEvent
    public static void onServerTick(TickEvent.LevelTickEvent event) {
        // Runs once per tick per level, after the level has updated, and only on the server side.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel serverLevel)) return;

        // 处理临时攻击目标或从者死亡/消失
        if (!TEMP_ATTACK_TARGET.isEmpty()) {
            // An explicit iterator is used so finished entries can be removed safely while the map
            // is being walked.
            Iterator<Map.Entry<UUID, UUID>> tempIter = TEMP_ATTACK_TARGET.entrySet().iterator();
            while (tempIter.hasNext()) {
                Map.Entry<UUID, UUID> entry = tempIter.next();
                UUID mobUUID = entry.getKey();
                UUID targetUUID = entry.getValue();
                LivingEntity mobEntity = null;
                boolean targetAlive = false;
                // Each entry scans every entity in this level. A mob not found here is left for
                // its own level's tick; a target not found here counts as gone.
                for (Entity entity : serverLevel.m_8583_()) {
                    if (entity.m_20148_().equals(mobUUID) && entity instanceof LivingEntity living) {
                        mobEntity = living;
                    }
                    if (entity.m_20148_().equals(targetUUID) && entity.m_6084_()) {
                        targetAlive = true;
                    }
                    if (mobEntity != null && targetAlive) break;
                }
                // A mob not found in this level may be in another level, so its entry is kept for
                // that level's tick to handle.
                if (mobEntity == null) continue;
                // The entry ends when the mob is dead or its target was not found alive here; a
                // living mob gets its saved state back through restoreFromTempAttack.
                if (mobEntity == null || !mobEntity.m_6084_() || !targetAlive) {
                    tempIter.remove();
                    if (mobEntity != null && mobEntity.m_6084_()) {
                        restoreFromTempAttack(mobEntity);
                    } else {
                        // The mob is dead, so the saved state is discarded rather than applied.
                        TEMP_ATTACK_STATE.remove(mobUUID);
                    }
                }
            }
        }

        // 从者AI状态同步
        for (Player player : serverLevel.m_6907_()) {
            // Up to 100 subordinates within 50 blocks of each player in this level are considered.
            List<LivingEntity> subordinates = findSubordinates(player, 50, 100);

            for (LivingEntity mob : subordinates) {
                // Only AGGRESSIVE subordinates are retargeted here; the other states are left to
                // their own goals.
                if (getState(mob) != SubordinateState.AGGRESSIVE) continue;

                // 检查当前目标是否在AGGRO_RANGE内（临时攻击目标除外），若不在则重新寻找
                LivingEntity currentTarget = null;
                // Both branches read the mob's current attack target; tamables are checked first
                // only to reach the same call.
                if (mob instanceof TamableAnimal tameable) {
                    currentTarget = tameable.m_5448_();
                } else if (mob instanceof Mob mobCast) {
                    currentTarget = mobCast.m_5448_();
                }

                // A live target within AGGRO_RANGE, or the commanded temporary target at any
                // distance, that is not one of this player's subordinates is kept, so the mob does
                // not switch targets every tick.
                if (currentTarget != null && currentTarget.m_6084_()
                        && !isSubordinate(currentTarget, player)
                        && (mob.m_20270_(currentTarget) <= AGGRO_RANGE
                            || currentTarget.m_20148_().equals(getTempAttackTarget(mob)))) {
                    continue; // 当前目标有效，不重新寻找
                }

                // 目标缺失或已脱离范围 — 寻找新目标
                AABB searchBox = mob.m_20191_().m_82400_(AGGRO_RANGE);
                List<LivingEntity> candidates = mob.m_9236_().m_6443_(
                        LivingEntity.class, searchBox,
                        e -> e.m_6084_() && e != player && !isSubordinate(e, player) && e != mob
                );
                LivingEntity nearest = null;
                double nearestDist = Double.MAX_VALUE;
                // Keeps the candidate with the smallest distance value; on a tie the earlier
                // candidate in the list wins, and an empty list leaves nearest null so the target
                // is untouched.
                for (LivingEntity candidate : candidates) {
                    double dist = candidate.m_20280_(mob);
                    if (dist < nearestDist) {
                        nearestDist = dist;
                        nearest = candidate;
                    }
                }
                // Tamable animals are also Mob instances, so they are retargeted here as well.
                if (nearest != null && mob instanceof Mob mobCast) {
                    mobCast.m_6710_(nearest);
                }
            }
        }
    }

    /**
     * Does nothing for entities without a follow-range attribute.
     */
    private static void addAggroRangeModifier(LivingEntity mob) {
        AttributeInstance followRange = mob.m_21051_(Attributes.f_22277_);
        if (followRange == null) return;
        // Removing first keeps at most one copy of this UUID's modifier, so repeated AGGRESSIVE
        // switches never stack: a follow range of 16 becomes 26, not 36.
        removeAggroRangeModifier(mob);
        followRange.m_22125_(new AttributeModifier(
                AGGRO_RANGE_MODIFIER_UUID,
                "Leadership Aggro Range",
                AGGRO_RANGE,
                AttributeModifier.Operation.ADDITION
        ));
    }

    /**
     * Removal by UUID leaves any other follow-range modifiers in place.
     */
    private static void removeAggroRangeModifier(LivingEntity mob) {
        AttributeInstance followRange = mob.m_21051_(Attributes.f_22277_);
        if (followRange == null) return;
        followRange.m_22120_(AGGRO_RANGE_MODIFIER_UUID);
    }

    // ===== 状态显示工具 =====

    public static String getStateDisplayName(SubordinateState state) {
        // Returns the enum name as plain text, independent of any translation.
        return switch (state) {
            case FOLLOW -> "FOLLOW";
            case STAY -> "STAY";
            case WANDER -> "WANDER";
            case AGGRESSIVE -> "AGGRESSIVE";
        };
    }

    public static String getStateColor(SubordinateState state) {
        // Each state maps to a fixed text formatting prefix, meant to go in front of the display
        // name.
        return switch (state) {
            case FOLLOW -> "§a";
            case STAY -> "§e";
            case WANDER -> "§b";
            case AGGRESSIVE -> "§c";
        };
    }

    // ===== 实体加入世界事件（模板化从者初始化） =====

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Only the server side is set up; client copies of the entity are skipped.
        if (event.getLevel().m_5776_()) return;

        // 不处理 TamableAnimal，只处理带 AldetoOwner 的 Mob 从者
        if (event.getEntity() instanceof Mob mob) {
            if (mob instanceof TamableAnimal) return; // 原版 Tame 路径不处理
            CompoundTag data = mob.getPersistentData();
            // Mobs with no owner key in persistent data are not subordinates and keep their normal
            // goals.
            if (!data.m_128403_(OWNER_KEY)) return;

            // 从 persistentData 恢复状态到 Synched Data
            UUID ownerUUID = data.m_128342_(OWNER_KEY);
            // Copies the saved owner and state into SubordinateData so getOwnerId and getState,
            // which consult it first, agree with the persisted values after loading.
            SubordinateData.setOwner(mob, ownerUUID);
            String stateStr = data.m_128461_(STATE_KEY);
            try {
                SubordinateState state = SubordinateState.valueOf(stateStr);
                SubordinateData.setStateOrdinal(mob, state.ordinal());
            } catch (Exception e) {
                SubordinateData.setStateOrdinal(mob, SubordinateState.FOLLOW.ordinal());
            }

            // 移除 targetSelector 中的 NearestAttackableTargetGoal 与 HurtByTargetGoal
            for (WrappedGoal wrapped :
                    mob.f_21346_.m_148105_().toArray(new WrappedGoal[0])) {
                // The goal set is copied into an array first, so removing goals does not disturb
                // the collection being iterated.
                if (wrapped.m_26015_() instanceof NearestAttackableTargetGoal
                        || wrapped.m_26015_() instanceof HurtByTargetGoal) {
                    mob.f_21346_.m_25363_(wrapped.m_26015_());
                }
            }

            // 停止仍存在的这类目标Goal
            for (WrappedGoal wrapped : mob.f_21346_.m_148105_()) {
                // Stops any target goals of these kinds that are still present in the selector
                // after the removal pass.
                if (wrapped.m_26015_() instanceof NearestAttackableTargetGoal
                        || wrapped.m_26015_() instanceof HurtByTargetGoal) {
                    wrapped.m_8041_();
                }
            }

            // 注入从者专用 Goals
            boolean hasFollowGoal = false;
            // Each goal type is checked before adding, so a mob that joins a level again does not
            // gain duplicate goals.
            boolean hasStayGoal = false;
            boolean hasWanderGoal = false;
            boolean hasAggressiveGoal = false;

            for (WrappedGoal wrapped : mob.f_21345_.m_148105_()) {
                if (wrapped.m_26015_() instanceof VanillaFollowOwnerGoal) {
                    hasFollowGoal = true;
                }
                if (wrapped.m_26015_() instanceof VanillaStayGoal) {
                    hasStayGoal = true;
                }
                if (wrapped.m_26015_() instanceof VanillaWanderGoal) {
                    hasWanderGoal = true;
                }
                if (wrapped.m_26015_() instanceof VanillaAggressiveGoal) {
                    hasAggressiveGoal = true;
                }
            }

            if (!hasFollowGoal) {
                // Smaller numbers have higher priority in the vanilla goal selector, so following
                // is ranked above staying, wandering and attacking.
                mob.f_21345_.m_25352_(1, new VanillaFollowOwnerGoal(mob, 1.2, 3.0f));
            }
            if (!hasStayGoal) {
                mob.f_21345_.m_25352_(2, new VanillaStayGoal(mob));
            }
            if (!hasWanderGoal) {
                mob.f_21345_.m_25352_(3, new VanillaWanderGoal(mob, 1.0));
            }
            if (!hasAggressiveGoal) {
                mob.f_21345_.m_25352_(4, new VanillaAggressiveGoal(mob, AGGRO_RANGE));
            }

            // 清理临时攻击状态
            TEMP_ATTACK_STATE.remove(mob.m_20148_());
            // A rejoining mob loses any saved pre-attack state, and since setTemporaryAttackTarget
            // persisted AGGRESSIVE, it stays AGGRESSIVE.
            TEMP_ATTACK_TARGET.remove(mob.m_20148_());
        }
    }

    // ===== 伤害事件（反制机制 + 军令攻击） =====

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Damage is handled only on the server side.
        if (event.getEntity().m_9236_().m_5776_()) return;

        // Damage with no causing entity is ignored, so neither retaliation branch runs.
        Entity sourceEntity = event.getSource().m_7639_();
        if (sourceEntity == null) return;

        LivingEntity hurtEntity = event.getEntity();

        // 反制：领导者受到生物攻击时，附近从者获得反制标记
        if (hurtEntity instanceof Player hurtPlayer && sourceEntity instanceof LivingEntity) {
            // Every live subordinate within 50 blocks of the hurt leader is flagged, but none is
            // given a target here.
            AABB searchBox = hurtPlayer.m_20191_().m_82400_(50);
            List<LivingEntity> subs = hurtPlayer.m_9236_().m_6443_(
                    LivingEntity.class, searchBox,
                    e -> e.m_6084_() && isSubordinate(e, hurtPlayer)
            );
            for (LivingEntity sub : subs) {
                setRetaliationFlag(sub);
            }
        }

        // 领导者攻击其他生物 — 从者获得反制标记并以受击者为目标
        if (sourceEntity instanceof Player attackingPlayer && hurtEntity != attackingPlayer) {
            // The entity that was hit is excluded from the search, so a subordinate struck by its
            // own leader is not told to target itself, although the others do target it.
            AABB searchBox = attackingPlayer.m_20191_().m_82400_(50);
            List<LivingEntity> subs = attackingPlayer.m_9236_().m_6443_(
                    LivingEntity.class, searchBox,
                    e -> e.m_6084_() && isSubordinate(e, attackingPlayer) && e != hurtEntity
            );
            for (LivingEntity sub : subs) {
                setRetaliationFlag(sub);
                // Only Mob instances can take the hit entity as their target; other subordinates
                // just receive the flag.
                if (sub instanceof Mob mob) {
                    mob.m_6710_(hurtEntity);
                }
            }
        }
    }
}
