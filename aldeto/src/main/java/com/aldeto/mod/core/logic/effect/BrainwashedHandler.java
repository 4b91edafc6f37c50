/*
 * Moves ownership of a target to the caster while the brainwashed effect lasts, and undoes that
 * move afterwards, for tamable animals, players with spider data and other mobs. onApplied stores
 * the prior owner, and for plain mobs the prior subordinate state, in the entity's persistent NBT,
 * then points ownership at the caster. For plain mobs it also swaps the hostile target goals for
 * follow, stay, wander and attack goals. On the server, the expiry and removal events call
 * onRemoved, which reads those keys back, restores or clears ownership and deletes the keys.
 * Removed goal objects are kept only in the static REMOVED_GOALS map, so the join event rebuilds a
 * mob's setup after loading and the leave event drops stale entries.
 */
package com.aldeto.mod.core.logic.effect;

import com.aldeto.mod.core.entity.skillai.VanillaAggressiveGoal;
import com.aldeto.mod.core.entity.skillai.VanillaFollowOwnerGoal;
import com.aldeto.mod.core.entity.skillai.VanillaStayGoal;
import com.aldeto.mod.core.entity.skillai.VanillaWanderGoal;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.impl.leadership.LeadershipManager;
import com.aldeto.mod.core.skill.impl.leadership.SubordinateData;
import com.aldeto.mod.data.EffectRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aldeto")
public class BrainwashedHandler {

    /**
     * Holds the caster's UUID while the effect is active. Its presence is the marker that the
     * entity is currently brainwashed, and onApplied, isBrainwashedBy and onEntityJoinLevel all
     * check for it.
     */
    private static final String BRAINWASHED_OWNER_KEY = "BrainwashedOwner";
    /**
     * Holds the owner from before the first application. It is written only when the entity is not
     * already marked.
     */
    private static final String BRAINWASHED_ORIGINAL_OWNER_KEY = "BrainwashedOriginalOwner";
    /**
     * Holds the SubordinateState enum name, so onRemoved can parse it back with valueOf. It is
     * recorded only for mobs that are neither tamable nor players.
     */
    private static final String BRAINWASHED_ORIGINAL_STATE_KEY = "BrainwashedOriginalState";

    // 移除的仇恨 Goals，键为实体 UUID
    private static final Map<UUID, List<WrappedGoal>> REMOVED_GOALS = new HashMap<>();

    public static void onApplied(LivingEntity target, Player caster) {
        // A null target or caster makes this a no-op. The original owner and state are read before
        // any setter runs; otherwise the caster would be recorded as the original owner.
        if (target == null || caster == null) return;
        target.m_20148_(); // entity UUID
        UUID casterUUID = caster.m_20148_();
        //记录原始数据
        UUID originalOwner = null;
        LeadershipManager.SubordinateState originalState = null;
        // A tamable animal is also a Mob, so it must be tested first or it would fall into the
        // generic mob branch.
        if (target instanceof TamableAnimal tameable) {
            originalOwner = tameable.m_21805_();
        } else if (target instanceof Player playerTarget) {
            PlayerSpiderData data = SpiderCapability.get(playerTarget);
            if (data != null) originalOwner = data.getOwnerUUID();
        } else if (target instanceof Mob mob) {
            originalOwner = LeadershipManager.getOwnerId(mob);
            originalState = LeadershipManager.getState(mob);
        }
        // If the marker is already present, this is a re-cast. For example, caster B brainwashes a
        // mob that caster A already holds. The original keys are then left alone, so removal
        // returns the mob to its owner from before A, not to A.
        boolean alreadyBrainwashed = target.getPersistentData().m_128403_(BRAINWASHED_OWNER_KEY);
        if (!alreadyBrainwashed && originalOwner != null) target.getPersistentData().m_128362_(BRAINWASHED_ORIGINAL_OWNER_KEY, originalOwner);
        if (!alreadyBrainwashed && originalState != null) target.getPersistentData().m_128359_(BRAINWASHED_ORIGINAL_STATE_KEY, originalState.name());
        // 设置新主人 UUID
        target.getPersistentData().m_128362_(BRAINWASHED_OWNER_KEY, casterUUID);
        if (target instanceof TamableAnimal tameable) {
            // 驯服生物：设置主人
            tameable.m_21828_(caster);
        } else if (target instanceof Player playerTarget) {
            // 玩家实体：通过 PlayerSpiderData 设置主人 UUID
            PlayerSpiderData data = SpiderCapability.get(playerTarget);
            if (data != null) {
                data.setOwnerUUID(casterUUID);
            }
        } else if (target instanceof Mob mob) {
            LeadershipManager.setVanillaOwner(mob, caster);
            // The hostile target goals are saved before they are removed, so restoreHostileGoals
            // can later put the same goal objects back.
            saveAndRemoveHostileGoals(mob);
            addSubordinateGoals(mob);
            LeadershipManager.setState(mob, LeadershipManager.SubordinateState.FOLLOW);
        }
    }

    public static void onRemoved(LivingEntity target) {
        // Works only from the NBT keys, so it still works after a save and reload. The three keys
        // are deleted at the end whichever branch ran, so a later cast records fresh originals.
        if (target == null) return;
        target.m_20148_();
        // 读取原始主人记录
        UUID originalOwner = target.getPersistentData().m_128403_(BRAINWASHED_ORIGINAL_OWNER_KEY) ? target.getPersistentData().m_128342_(BRAINWASHED_ORIGINAL_OWNER_KEY) : null;
        if (target instanceof TamableAnimal tameable) {
            if (originalOwner != null) {
                // The original owner gets the animal back only if that player is found in the
                // server's player list by UUID. Otherwise the animal ends up ownerless, the same
                // as when no owner was recorded.
                ServerPlayer originalPlayer = target.m_9236_().m_7654_().m_6846_().m_11259_(originalOwner);
                if (originalPlayer != null) {
                    tameable.m_21828_(originalPlayer);
                } else {
                    tameable.m_21816_(null);
                    tameable.m_7105_(false);
                    tameable.m_21839_(false);
                }
            } else {
                tameable.m_21816_(null);
                tameable.m_7105_(false);
                tameable.m_21839_(false);
            }
        } else if (target instanceof Player playerTarget) {
            PlayerSpiderData data = SpiderCapability.get(playerTarget);
            // originalOwner may be null here, which clears the player's owner.
            if (data != null) data.setOwnerUUID(originalOwner);
        } else if (target instanceof Mob mob) {
            // No recorded owner means the mob was wild before. It loses the subordinate goals,
            // gets its hostile goals back and has every owner record cleared.
            if (originalOwner == null) {
                removeSubordinateGoals(mob);
                restoreHostileGoals(mob);
                LeadershipManager.SubordinateState original = LeadershipManager.SubordinateState.FOLLOW;
                // A missing key or an unknown name (valueOf throws) leaves FOLLOW as the restored
                // state.
                String originalStateStr = target.getPersistentData().m_128461_(BRAINWASHED_ORIGINAL_STATE_KEY);
                if (!originalStateStr.isEmpty()) {
                    try { original = LeadershipManager.SubordinateState.valueOf(originalStateStr); } catch (Exception ignored) {}
                }
                LeadershipManager.setState(mob, original);
                mob.getPersistentData().m_128473_("AldetoOwner");
                mob.getPersistentData().m_128473_("SubordinateState");
                SubordinateData.setOwner(mob, null);
                SubordinateData.setStateOrdinal(mob, original.ordinal());
                // Clearing the attack target and stopping navigation keeps a chase or path started
                // under the caster from carrying on after release.
                mob.m_6710_(null);
                mob.m_21573_().m_26573_();
            } else {
                // A mob that had an owner stays a subordinate. Its saved hostile goals are
                // discarded instead of restored, and only the owner is switched back from the
                // caster.
                REMOVED_GOALS.remove(mob.m_20148_());
                mob.getPersistentData().m_128362_("AldetoOwner", originalOwner);
                SubordinateData.setOwner(mob, originalOwner);
                LeadershipManager.setState(mob, LeadershipManager.SubordinateState.FOLLOW);
            }
        }
        // 清除效果数据
        target.getPersistentData().m_128473_(BRAINWASHED_OWNER_KEY);
        target.getPersistentData().m_128473_(BRAINWASHED_ORIGINAL_OWNER_KEY);
        target.getPersistentData().m_128473_(BRAINWASHED_ORIGINAL_STATE_KEY);
    }

    public static boolean isBrainwashedBy(LivingEntity entity, Player player) {
        if (entity == null || player == null) return false;
        if (!entity.getPersistentData().m_128403_(BRAINWASHED_OWNER_KEY)) return false;
        UUID casterUUID = entity.getPersistentData().m_128342_(BRAINWASHED_OWNER_KEY);
        // Returns true only when the marker holds exactly this player's UUID. A mob brainwashed by
        // someone else returns false.
        return casterUUID.equals(player.m_20148_());
    }

    /**
     * 移除并保存实体的仇恨 Goals（NearestAttackableTargetGoal 和 HurtByTargetGoal）
     */
    private static void saveAndRemoveHostileGoals(Mob mob) {
        // 用于暂存移除的 Goal
        List<WrappedGoal> removed = new ArrayList<>();
        // 遍历目标选择器中的所有 Goal
        for (WrappedGoal wrapped : mob.f_21346_.m_148105_()) {
            if (wrapped.m_26015_() instanceof NearestAttackableTargetGoal || wrapped.m_26015_() instanceof HurtByTargetGoal) {
                removed.add(wrapped);
            }
        }
        // 保存到全局映射
        if (!removed.isEmpty()) REMOVED_GOALS.put(mob.m_20148_(), removed);

        // 移除 Goal
        for (WrappedGoal wrapped : removed) {
            // Goals are removed after the scan, not during it, so the goal set is never changed
            // while it is being iterated.
            mob.f_21346_.m_25363_(wrapped.m_26015_());
        }

        // 保险措施：再次遍历剩余的 Goals，确保都已 stop
        for (WrappedGoal wrapped : mob.f_21346_.m_148105_()) {
            if (wrapped.m_26015_() instanceof NearestAttackableTargetGoal || wrapped.m_26015_() instanceof HurtByTargetGoal) {
                wrapped.m_8041_();
            }
        }
    }

    /**
     * 重新添加之前移除的仇恨 Goals
     */
    private static void restoreHostileGoals(Mob mob) {
        UUID targetUUID = mob.m_20148_();
        // The entry is removed rather than just read, so a second restore finds nothing and adds
        // no duplicates.
        List<WrappedGoal> removed = REMOVED_GOALS.remove(targetUUID);
        if (removed != null) {
            for (WrappedGoal wrapped : removed) {
                // Each goal object goes back at the priority read from its old wrapper.
                mob.f_21346_.m_25352_(wrapped.m_26012_(), wrapped.m_26015_());
            }
        }
    }

    /**
     * 添加服从相关的 Goals（VanillaFollowOwner, VanillaStay, VanillaWander,VanillaAggressive）
     */
    private static void addSubordinateGoals(Mob mob) {
        // 注册跟随 Goal
        mob.f_21345_.m_25352_(1, new VanillaFollowOwnerGoal(mob, 1.2, 3.0f));
        // 注册停留 Goal
        mob.f_21345_.m_25352_(2, new VanillaStayGoal(mob));
        // 注册游荡 Goal
        mob.f_21345_.m_25352_(3, new VanillaWanderGoal(mob, 1.0));
        //主动攻击 Goal
        mob.f_21345_.m_25352_(4, new VanillaAggressiveGoal(mob, 10.0));
    }

    /**
     * 移除服从相关的 Goals（VanillaFollowOwner, VanillaStay, VanillaWander,VanillaAggressive）
     */
    private static void removeSubordinateGoals(Mob mob) {
        // 收集所有需要移除的服从相关 Goal
        ArrayList<WrappedGoal> goalsToRemove = new ArrayList<>();
        // Matching is by type, so every instance of the four classes is removed, including any
        // added more than once. This helper works on f_21345_, while the hostile-goal helpers use
        // f_21346_.
        for (WrappedGoal wrapped : mob.f_21345_.m_148105_()) {
            if (wrapped.m_26015_() instanceof VanillaFollowOwnerGoal
                    || wrapped.m_26015_() instanceof VanillaStayGoal
                    || wrapped.m_26015_() instanceof VanillaWanderGoal
                    || wrapped.m_26015_() instanceof VanillaAggressiveGoal) {
                goalsToRemove.add(wrapped);
            }
        }
        // 移除 Goal
        for (WrappedGoal wrapped : goalsToRemove) {
            mob.f_21345_.m_25363_(wrapped.m_26015_());
        }
    }

    // 加载区块时重新添加干预逻辑
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        if (mob instanceof TamableAnimal) return; // 驯服生物已有模组干预

        CompoundTag data = mob.getPersistentData();
        // Goals added or removed at runtime are not saved with the entity, but persistent data is.
        // Without this rebuild, a marked mob would reload with its hostile goals and without its
        // follow goals.
        if (!data.m_128403_(BRAINWASHED_OWNER_KEY)) return;
        // 重新应用主人关系和干预 Goals
        UUID ownerUUID = data.m_128342_(BRAINWASHED_OWNER_KEY);
        // Ownership comes from the stored UUID alone, so no Player object is needed when the chunk
        // loads.
        mob.getPersistentData().m_128362_("AldetoOwner", ownerUUID);
        SubordinateData.setOwner(mob, ownerUUID);

        // The freshly loaded mob has new hostile goal objects. Saving them creates a new
        // REMOVED_GOALS entry that onRemoved can restore later.
        saveAndRemoveHostileGoals(mob);
        mob.f_21345_.m_25352_(1, new VanillaFollowOwnerGoal(mob, 1.2, 3.0f));
        mob.f_21345_.m_25352_(2, new VanillaStayGoal(mob));
        mob.f_21345_.m_25352_(3, new VanillaWanderGoal(mob, 1.0));
        mob.f_21345_.m_25352_(4, new VanillaAggressiveGoal(mob, 10.0));
        // The stored original state is only checked here and stays in NBT for onRemoved. The mob
        // itself is always put into FOLLOW.
        String stateStr = data.m_128461_(BRAINWASHED_ORIGINAL_STATE_KEY);
        if (!stateStr.isEmpty()) {
            try {
                LeadershipManager.SubordinateState.valueOf(stateStr);
                LeadershipManager.setState(mob, LeadershipManager.SubordinateState.FOLLOW);
            } catch (Exception e) {
                LeadershipManager.setState(mob, LeadershipManager.SubordinateState.FOLLOW);
            }
        } else {
            LeadershipManager.setState(mob, LeadershipManager.SubordinateState.FOLLOW);
        }
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        // The copy that arrives in the new dimension joins first and keeps the same UUID.
        if (event.getEntity().m_146911_() == Entity.RemovalReason.CHANGED_DIMENSION) return;
        // When the entity unloads or dies, its saved goals are dropped so the map keeps no entries
        // for entities that are gone. A later load rebuilds them in onEntityJoinLevel.
        REMOVED_GOALS.remove(event.getEntity().m_20148_());
    }

    // 效果过期事件（自然结束）
    @SubscribeEvent
    public static void onBrainwashedExpired(MobEffectEvent.Expired event) {
        // Both handlers end in onRemoved, so natural expiry and forced removal restore the entity
        // the same way. Both skip client levels.
        if (event.getEffectInstance() == null) return;
        if (event.getEffectInstance().m_19544_() != EffectRegistry.BRAINWASHED.get()) return;
        if (event.getEntity().m_9236_().m_5776_()) return;
        onRemoved(event.getEntity());
    }

    // 效果被移除事件（牛奶、药水）
    @SubscribeEvent
    public static void onBrainwashedRemoved(MobEffectEvent.Remove event) {
        if (event.getEffect() == null) return;
        if (event.getEffect() != EffectRegistry.BRAINWASHED.get()) return;
        if (event.getEntity().m_9236_().m_5776_()) return;
        onRemoved(event.getEntity());
    }
}
