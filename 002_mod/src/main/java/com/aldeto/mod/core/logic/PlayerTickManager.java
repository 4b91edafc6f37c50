/*
 * Runs per-player upkeep once per player tick, at its END phase, by fetching the spider capability
 * data and passing it to a chain of static helpers. On the server it first pushes dirty spider and
 * skill data to the client. It then runs data ticks, HP ratio tracking, the automatic Wisdom
 * grant, the Champion fear aura, magic trace decay, space perception, evolution restrictions and
 * the portal join flag. Skill ticking runs on both sides: the client routine only calls the skill
 * hooks, while the server routine also sends casting state packets, resolves finished casts and
 * leaves magic traces.
 */
package com.aldeto.mod.core.logic;

import com.aldeto.mod.core.ModGameRules;
import com.aldeto.mod.core.evolution.BoundBoxRegistry;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.core.skill.UniqueSkillOwnershipData;
import com.aldeto.mod.core.skill.impl.perception.SpacePerceptionSkill;
import com.aldeto.mod.data.EffectRegistry;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.OtherPlayerCastingPacket;
import com.aldeto.mod.network.SkillCastingStatePacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Holds only static methods and no fields, so all per-player state read or changed here lives in
 * the capability data or the player's persistent tag.
 */
public class PlayerTickManager {

    public static void handlePlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, so each player is processed once per tick rather than at
        // both phases; players without spider data are skipped entirely by ifPresent.
        if (event.phase != TickEvent.Phase.END) return;
        SpiderCapability.getSpiderData(event.player).ifPresent(data -> {
            if (!event.player.m_9236_().f_46443_) {
                // 脏标记同步
                if (event.player instanceof ServerPlayer sp) {
                    // A sync packet is sent only when consumeDirty reports a pending change, so
                    // unchanged data costs nothing; this runs before the initialization check, so
                    // even uninitialized data is pushed.
                    if (data.consumeDirty()) {
                        SpiderCapability.sync(sp);
                    }
                    // 技能数据脏标记同步
                    SkillCapability.get(sp).ifPresent(skillData -> {
                        if (skillData.consumeDirty()) {
                            SkillCapability.sync(sp);
                        }
                    });
                }
            }

            // Everything below, including skill ticks on both sides, waits until the data reports
            // itself initialized; the dirty sync above does not wait.
            if (!data.isInitialized()) return;

            // 多部件位置更新
            if (data.isRenderRaceModel() && !data.isHumanRace()) {
                // Multipart positions are refreshed on both sides, but only while the race model
                // is rendered and the race is not human.
                BoundBoxRegistry.updateMultipartPositions(event.player);
            }

            if (!event.player.m_9236_().f_46443_) {
                if (event.player.m_9236_() instanceof ServerLevel level) {

                    // These steps need the ServerLevel bound by the pattern match, and the casts
                    // to ServerPlayer below rely on a player in a ServerLevel being a
                    // ServerPlayer.
                    data.tick();

                    // 痛苦抗性：按当前 HP 比例追踪
                    float hpRatio = event.player.m_21223_() / event.player.m_21233_();
                    // The ratio divides m_21223_ by m_21233_, e.g. 15 / 20 gives 0.75; as float
                    // division, a zero divisor yields infinity or NaN rather than an exception.
                    data.tickPainResistanceHPTracking(hpRatio);

                    // 自动习得【智慧】
                    checkAndAutoLearnWisdom((ServerPlayer) event.player, data);

                    // 冠军称号：每秒对 10 格内可见生物施加【恐惧】
                    tickChampionFearAura(event.player, data);

                    // 魔法残留痕迹：衰减与粒子
                    MagicTraceManager.tickDecayAndParticles(level);

                    // 空间感知
                    SpacePerceptionSkill.tickPlayers((ServerPlayer) event.player);

                    // 进化限制：护甲卸载、手持物掉落
                    tickEvolutionRestrictions(event.player, data);

                    // 传送门刚加入标记处理
                    tickPortalJustJoined(event.player);
                }
            }
            // Skill ticks sit outside the server-only block, so the same data drives both the
            // client and server skill paths.
            handleSkillTicks(event.player, data);
        });
    }

    /**
     * 处理所有技能的 tick 和状态同步。
     */
    private static void handleSkillTicks(Player player, PlayerSpiderData data) {
        // Null check
        if (data == null) return;

        // The collection is copied into a new ArrayList before each loop, so a skill hook that
        // adds or removes skills while ticking does not disturb the iteration.
        Collection<String> skillCollection = data.getSkills();
        // Null/empty check
        if (skillCollection == null || skillCollection.isEmpty()) return;

        // 根据逻辑端调用不同方法
        if (player.m_9236_().m_5776_()) {
            // 客户端：更新显示和动画
            for (String skillName : new ArrayList<>(skillCollection)) {
                tickSkillClient(player, data, skillName);
            }
        } else {
            // 服务端：处理业务逻辑并发送施法状态
            for (String skillName : new ArrayList<>(skillCollection)) {
                // When m_5776_() is false the player is cast to ServerPlayer, which assumes that
                // side only ever holds server players.
                tickSkill((ServerPlayer) player, data, skillName);
            }
        }
    }

    /**
     * 客户端技能 tick：仅处理动画和状态显示。
     */
    private static void tickSkillClient(Player player, PlayerSpiderData data, String skillName) {
        // Names without an instance are skipped; instance.tick runs before the enabled check, so
        // disabled skills still advance whatever timers the instance keeps.
        SkillInstance instance = data.getSkillInstance(skillName);
        if (instance == null) return;

        instance.tick();

        if (!instance.isEnabled()) return;

        Skill skill = SkillManager.getSkill(skillName).orElse(null);
        if (skill != null) {
            // onTick always receives mode 0; the mode index from getPendingModeIndex is only
            // passed to the casting and hold hooks.
            skill.onTick(player, instance.getLevel(), 0);

            // Optimization: Only process timed states if necessary
            if (!instance.isOnCooldown() && !instance.isCasting() && !instance.isChannelingActive() && !instance.hasPendingCastCompletion()) {
                return;
            }

            if (instance.isCasting()) {
                int modeIdx = instance.getPendingModeIndex();
                skill.onCastingTick(player, instance.getLevel(), modeIdx);
            }
            // 驱动 holdTick 动画（客户端）
            if (instance.isChannelingActive()) {
                int modeIdx = instance.getPendingModeIndex();
                skill.onHoldTick(player, instance.getLevel(), modeIdx);
            }
        }
    }

    private static void tickSkill(ServerPlayer player, PlayerSpiderData data, String skillName) {
        // Null check
        SkillInstance instance = data.getSkillInstance(skillName);
        if (instance == null) return;

        instance.tick();

        if (!instance.isEnabled()) return;

        Skill skill = SkillManager.getSkill(skillName).orElse(null);
        if (skill != null) {
            skill.onTick(player, instance.getLevel(), 0);

            // Optimization: Only process timed states if necessary
            if (!instance.isOnCooldown() && !instance.isCasting() && !instance.isChannelingActive() && !instance.hasPendingCastCompletion()) {
                return;
            }

            // 引导（channeling）tick
            if (instance.isChannelingActive()) {
                int modeIdx = instance.getPendingModeIndex();
                // onHoldTick may end the channel itself, so isChannelingActive is checked again
                // straight after; if it is now false the cast is cleared and empty state packets
                // (empty id, zeros, false flags) go to the caster and other players.
                skill.onHoldTick(player, instance.getLevel(), modeIdx);

                if (!instance.isChannelingActive()) {
                    instance.clearCasting();
                    NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                            new SkillCastingStatePacket("", 0, 0, false, false, 0));
                    OtherPlayerCastingPacket.sendBroadcast(player, "", 0, 0, false, false, 0);
                } else if (!skill.hasCustomActionBar()) {
                    // 无自定义动作栏时，每 tick 发送引导计时
                    int displayElapsed = player.f_19797_ - instance.getCastingElapsedTicks();
                    NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                            new SkillCastingStatePacket(skill.getId(), displayElapsed, 1, true, true, modeIdx));
                    OtherPlayerCastingPacket.sendBroadcast(player, skill.getId(), displayElapsed, 1, true, true, modeIdx);
                }
            }

            // Casting is checked separately from channeling, so both blocks can run in one tick;
            // while casting, elapsed and max ticks plus the hold-to-cast flag for this mode are
            // sent every tick.
            if (instance.isCasting()) {
                int modeIdx = instance.getPendingModeIndex();
                skill.onCastingTick(player, instance.getLevel(), modeIdx);

                int current = instance.getCastingElapsedTicks();
                int max = instance.getMaxCastingTicks();
                boolean isHold = skill.isHoldToCast(modeIdx);

                // 向施法者发送施法状态，并广播给其他玩家
                NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                        new SkillCastingStatePacket(skill.getId(), current, max, true, isHold, modeIdx));
                OtherPlayerCastingPacket.sendBroadcast(player, skill.getId(), current, max, true, isHold, modeIdx);
            }

            // A completed cast is handled once per poll: hold-to-cast modes call
            // completeExecution, then on success gain experience and switch to channeling, on
            // failure clear the cast; other modes stay successful and are only marked awaiting
            // release.
            boolean justCompleted = instance.pollCastCompleted();
            if (justCompleted) {
                int modeIdx = instance.getPendingModeIndex();
                boolean success = true;
                if (skill.isHoldToCast(modeIdx)) {
                    success = skill.completeExecution(player, instance, modeIdx);
                    if (success) {
                        instance.addExperience(skill.getExpGain(), player);
                        instance.startChanneling(modeIdx);
                    } else {
                        instance.clearCasting();
                    }
                } else {
                    instance.markAwaitingRelease();
                }

                // 完成后发送最终状态
                int maxTime = instance.getMaxCastingTicks();
                final boolean finalSuccess = success;
                NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                        finalSuccess ? new SkillCastingStatePacket(skill.getId(), maxTime, maxTime, true, skill.isHoldToCast(modeIdx), modeIdx)
                                : new SkillCastingStatePacket("", 0, 0, false, false, 0));

                if (finalSuccess) {
                    OtherPlayerCastingPacket.sendBroadcast(player, skill.getId(), maxTime, maxTime, true, skill.isHoldToCast(modeIdx), modeIdx);
                } else {
                    OtherPlayerCastingPacket.sendBroadcast(player, "", 0, 0, false, false, 0);
                }

                // Marking dirty lets the next tick's consumeDirty check push the changed
                // experience and channel state to the client.
                SpiderCapability.markDirty(player);

                // 检查精密魔力操作是否开启：如果开启，则施放魔法时不产生残留痕迹
                boolean precisePowerOperationEnabled = false;
                // An enabled precise_magic_power_operation instance suppresses the trace; a
                // missing or disabled one leaves traces on.
                var preciseData = data.getSkillInstance("precise_magic_power_operation");
                if (preciseData != null && preciseData.isEnabled()) {
                    precisePowerOperationEnabled = true;
                }

                // 主动技能或消耗魔力的技能施法完成且未开启精密魔力操作时，产生残留痕迹
                if ((skill.getType() == SkillType.ACTIVE || skill.getMpCost() > 0) && !precisePowerOperationEnabled) {
                    // A trace is left when the skill is ACTIVE or costs MP, at the m_20183_
                    // position with the value 15; this also applies to non-hold casts that were
                    // only marked awaiting release.
                    MagicTraceManager.registerOrReinforceTrace(
                            player.m_9236_(), player.m_20183_(), 15);
                }
            }
        }
    }

    // =========================================================================
    // 冠军称号 — 恐惧光环
    // =========================================================================

    private static void tickChampionFearAura(Player player, PlayerSpiderData data) {
        // Only players holding the Champion title scan, and only when f_19797_ is a multiple of
        // 20; the search area is the m_20191_ box passed through m_82400_ with 10.0.
        if (!data.hasTitle("Champion")) return;
        if (player.f_19797_ % 20 != 0) return;
        double range = 10.0;
        int amplifier = 2;
        int duration = 60;
        // The predicate excludes the player itself and keeps only entities that pass m_142582_
        // from the player.
        List<LivingEntity> entities = player.m_9236_()
                .m_6443_(LivingEntity.class,
                        player.m_20191_().m_82400_(range),
                        e -> e != player && e instanceof LivingEntity && player.m_142582_(e));
        for (LivingEntity e : entities) {
            MobEffectInstance existing = e.m_21124_(EffectRegistry.FEAR.get());
            // Fear is applied only when absent or when its m_19564_ value is below 2, so stronger
            // fear is never overwritten and equal fear is not refreshed: it runs its 60 ticks and
            // is reapplied on the first scan after it expires.
            if (existing == null || existing.m_19564_() < amplifier) {
                e.m_7292_(new MobEffectInstance(EffectRegistry.FEAR.get(), duration, amplifier, false, true));
            }
        }
    }

    // =========================================================================
    // 自动习得：当鉴定与探知均达到 Lv>=10 时，直接自动授予【智慧I】
    //   - 不进行概率掷骰
    //   - 授予等级 = 1
    //   - 若授予时检测到【禁忌】不存在 → 强制同步授予【禁忌I】；已存在则 Lv+1（上限10）
    // =========================================================================

    private static void checkAndAutoLearnWisdom(ServerPlayer player, PlayerSpiderData data) {
        // 已习得则直接返回
        var existing = data.getSkillInstance("wisdom");
        // Once wisdom exists the whole check stops, which also keeps the taboo increase below from
        // repeating every tick.
        if (existing != null) {
            return;
        }

        // 条件：鉴定与探知都达到 Lv10
        var appraisal = data.getSkillInstance("appraisal");
        var detection = data.getSkillInstance("detection");
        int appraisalLevel = appraisal != null ? appraisal.getLevel() : 0;
        int detectionLevel = detection != null ? detection.getLevel() : 0;
        // Appraisal and detection must both be level 10 or higher, and a missing skill counts as
        // level 0; e.g. levels 12 and 9 fail.
        boolean conditionMet = (appraisalLevel >= 10 && detectionLevel >= 10);
        if (!conditionMet) {
            return;
        }

        // 唯一技能所有权检查（仅 true_unique 开启时）
        if (SkillManager.isUniqueSkill("wisdom")
                && player.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE)) {
            var savedData = UniqueSkillOwnershipData.get(player.m_20194_());
            // Ownership is enforced only when wisdom is unique and the TRUE_UNIQUE rule is on; if
            // another UUID owns it the grant is dropped and retried on later ticks, otherwise this
            // player's m_20148_ is claimed before the skill is added.
            if (savedData.ensureAndCheckOwnedByAnother(player.m_20194_(), "wisdom", player.m_20148_())) {
                return; // 已被别人拥有
            }
            savedData.claimForPlayer("wisdom", player.m_20148_());
        }

        // 授予智慧等级I
        data.addSkill("wisdom", 1);

        // 同步强制授予【禁忌】
        var tabooInst = data.getSkillInstance("taboo");
        // Taboo is added at level 1 when missing, otherwise raised by one with experience reset to
        // 0, while level 10 stays 10; e.g. level 4 becomes 5.
        if (tabooInst == null) {
            data.addSkill("taboo", 1);
        } else if (tabooInst.getLevel() < 10) {
            tabooInst.setLevel(tabooInst.getLevel() + 1);
            tabooInst.setExperience(0);
        }

        // 授予技能后标记需要同步
        SpiderCapability.markDirty(player);

        // 授权通知（无前缀，双横线包裹）
        String wisdomName = SkillManager.getDisplayName("wisdom");
        Component divider = Component.m_237113_("----------------------------------------")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
        Component msg = Component.m_237113_("<Condition satisfied. Skill [")
                .m_7220_(Component.m_237113_(wisdomName).m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_("] has been acquired.>").m_130940_(ChatFormatting.WHITE));
        // The notice is three chat lines, a dark grey struck-through divider, the message with the
        // yellow display name, and the divider again, followed by a sound at the player's
        // coordinates with volume and pitch 1.0.
        player.m_213846_(divider);
        player.m_213846_(msg);
        player.m_213846_(divider);
        // 授权音效
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    // =========================================================================
    // 进化限制（仅非人类形态时刷新）
    // =========================================================================

    /**
     * 当前形态限制每 tick 刷新：
     * - 不能穿护甲 → 强制卸下穿戴的护甲（放入背包或生成掉落物）
     * - 不能拿物品 → 手中可损耗物品有概率掉落
     */
    private static void tickEvolutionRestrictions(Player player, PlayerSpiderData data) {
        // Restrictions apply only outside human form and only when a current evolution exists.
        if (data.isHumanForm()) return;  // 人类形态无限制
        Evolution evo = data.getCurrentEvolution();
        if (evo == null) return;

        // 护甲穿戴限制：每 tick 卸载
        if (!evo.canWearArmor()) {
            // Every ARMOR-type slot is emptied each tick while the evolution forbids armor: the
            // stack is offered to the m_150109_ inventory via m_36054_, dropped with m_36176_ if
            // that returns false, and the slot is then set to the empty stack either way.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (slot.m_20743_() != EquipmentSlot.Type.ARMOR) continue;
                ItemStack worn = player.m_6844_(slot);
                if (!worn.m_41619_()) {
                    if (!player.m_150109_().m_36054_(worn.m_41777_())) {
                        player.m_36176_(worn.m_41777_(), false);
                    }
                    player.m_8061_(slot, ItemStack.f_41583_);
                }
            }
        }

        // 物品掉落概率限制：每秒（20 tick）每只手各有 10% 概率掉落可损耗物品
        if (!evo.canHoldItem() && player.f_19797_ % 20 == 0) {
            // 主手
            if (player.m_217043_().m_188501_() < 0.10f) {
                // Only non-empty stacks that pass m_41763_ are dropped, and the drop happens
                // before the hand slot is emptied.
                ItemStack held = player.m_21205_();
                if (!held.m_41619_() && held.m_41763_()) {
                    player.m_36176_(held.m_41777_(), false);
                    player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                }
            }
            // 副手
            if (player.m_217043_().m_188501_() < 0.10f) {
                // The off hand rolls separately from the main hand, so on a given 20th tick both,
                // one or neither may drop.
                ItemStack offHand = player.m_21206_();
                if (!offHand.m_41619_() && offHand.m_41763_()) {
                    player.m_36176_(offHand.m_41777_(), false);
                    player.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
                }
            }
        }
    }

    // =========================================================================
    // 传送门
    // =========================================================================

    /**
     * 每 tick 处理 aldeto_just_joined 标记：
     * 若 aldeto_in_portal 仍为 true，则先将其清除；
     * 否则清除 aldeto_just_joined。
     */
    private static void tickPortalJustJoined(Player player) {
        CompoundTag persistentData = player.getPersistentData();
        // Nothing happens unless aldeto_just_joined is set; a true aldeto_in_portal is cleared
        // first, and aldeto_just_joined is cleared only on a later tick when the portal flag is
        // already false, so clearing both takes at least two ticks.
        if (!persistentData.m_128471_("aldeto_just_joined")) return;

        if (persistentData.m_128471_("aldeto_in_portal")) {
            // 清除传送门标记
            persistentData.m_128379_("aldeto_in_portal", false);
        } else {
            // 清除刚加入游戏的标记
            persistentData.m_128379_("aldeto_just_joined", false);
        }
    }

}
