/*
 * Runs the per-player end-of-tick work for the mod on both the logical client and the logical
 * server, all of it driven from handlePlayerTick. On the server it first pushes pending capability
 * syncs and records the visited chunk. After that it requires initialized player data, then runs
 * title effects, automatic skill unlocks, evolution equipment limits, item heat decay, portal flag
 * cleanup and flying-state broadcast. Each side then advances every owned skill; the server side
 * also runs the cast, channel, charge and release state machine and sends casting packets to the
 * owner and to other players. Two static maps keyed by player UUID hold the last flying state and
 * last chunk, and onPlayerLeave clears both.
 */
package com.aldeto.mod.core.logic;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.data.VisitedChunkHashData;
import com.aldeto.mod.core.evolution.BoundBoxRegistry;
import com.aldeto.mod.core.evolution.PlayerMultipartHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.core.skill.impl.perception.SpacePerceptionSkill;
import com.aldeto.mod.data.EffectRegistry;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.OtherPlayerCastingPacket;
import com.aldeto.mod.network.PlayerFlyingSyncPacket;
import com.aldeto.mod.network.SkillCastingStatePacket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * 玩家 Tick 管理 - 处理玩家每个 Tick 的逻辑。
 */
public class PlayerTickManager {
    /**
     * Tick count last used to run the magic trace decay; it is shared by all players, so the
     * world-wide decay is not repeated for consecutive players whose tick counts match.
     */
    private static int lastMagicTraceTick = -1;

    /**
     * Moves one tick's worth of MP from the player into the charge and returns the amount moved.
     * The per-second rate comes from the precise_magic_power_operation level when that skill is
     * owned, otherwise the default rate; it is divided by 20 and floored at 1. Example: 50 per
     * second gives 2 per tick and 10 per second gives 1. The amount is capped by maxMpAllowed
     * minus what is already added, and by the player's MP. With 1 MP left and 2 wanted, the else
     * branch drains 1. Returns 0 once the cap is reached.
     */
    private static int drainChargeMp(PlayerSpiderData data, SkillInstance instance, MagicChargeManager.ChargeSession s) {
        SkillInstance pre = data.getSkillInstance("precise_magic_power_operation");
        boolean hasPre = pre != null;
        int mpPerSec = hasPre
                ? data.getEffectiveMagicChargeMpPerSec(pre.getLevel())
                : data.getDefaultChargeMpPerSec();
        // Integer division alone would give 0 for rates under 20, so the floor of 1 keeps a charge
        // from stalling.
        int mpPerTick = Math.max(1, mpPerSec / 20);
        int currentMpAdded = instance.getChargeMpAdded();
        int remaining = s.maxMpAllowed - currentMpAdded;
        if (remaining <= 0) return 0;
        int toDrain = Math.min(mpPerTick, remaining);
        int actualDrained;
        // When MP equals toDrain the else branch runs and drains the same amount, so both branches
        // agree at the boundary.
        if (data.getMP() > toDrain) {
            data.consumeMP(toDrain);
            actualDrained = toDrain;
        } else {
            actualDrained = data.getMP();
            data.consumeMP(actualDrained);
        }
        if (actualDrained > 0) {
            instance.addChargeMp(actualDrained);
            // The session mirrors the instance's running total so that later damage math can read
            // it from the session.
            s.mpAdded = instance.getChargeMpAdded();
        }
        return actualDrained;
    }

    /**
     * Puts the charge damage as a percentage of base damage on the player's action bar. Example:
     * base 10 and total 15 shows 150%. Release-type charges are scored on the whole MP added so
     * far; others are scored on only this tick's drain. Nothing is shown when there is no skill
     * definition, no session, or when base damage or base MP cost is not positive.
     */
    private static void showChargeDamageBar(ServerPlayer player, SkillInstance instance, int modeIndex,
            int actualDrained, boolean isChargeRelease) {
        Skill skill = instance.getCachedSkillDef();
        if (skill == null) return;
        MagicChargeManager.ChargeSession s = MagicChargeManager.getSession(player);
        if (s == null) return;
        float baseDmg = skill.getBaseDamageForCharge(instance, modeIndex);
        if (baseDmg > 0 && s.baseMpCost > 0) {
            int mpForDisplay = isChargeRelease ? s.mpAdded : actualDrained;
            float totalDamage = MagicChargeManager.calculateChargeDamage(
                baseDmg, s.baseMpCost, mpForDisplay, s.hasHeightOfOccultism);
            int percent = (int) ((totalDamage / baseDmg) * 100f);
            player.m_5661_(Component.m_237113_(String.format("§eDamage: %d%%", percent))
                .m_130940_(ChatFormatting.YELLOW), true);
        }
    }

    /**
     * Last flying flag sent per player UUID, so a packet goes out only when the flag changes;
     * entries are removed in onPlayerLeave.
     */
    private static final Map<UUID, Boolean> LAST_FLYING_STATE = new HashMap<>();

    /**
     * Heat lost per tick, 0.06, which is 120 degrees over 2000 ticks; it is applied through a
     * fractional accumulator stored on the item.
     */
    private static final double TEMP_DECAY_PER_TICK = 120.0 / 2000.0;

    /**
     * Entry point for each player tick event. Only the END phase is handled, and nothing runs for
     * players without spider data.
     */
    public static void handlePlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        SpiderCapability.getSpiderData(event.player).ifPresent(data -> {
            // Capability syncs and chunk tracking run on the server before the initialized check,
            // so they happen even for uninitialized data.
            if (!event.player.m_9236_().f_46443_ && event.player instanceof ServerPlayer sp) {
                if (data.consumeDirty()) {
                    SpiderCapability.sync(sp);
                }
                SkillCapability.get(sp).ifPresent(cap -> {
                    if (cap.consumeDirty()) {
                        SkillCapability.sync(sp);
                    }
                });
                trackVisitedChunksServerSide(sp);
            }

            // Everything below, including skill ticks on both sides, is skipped until the data is
            // initialized.
            if (!data.isInitialized()) return;

            // 多部件位置更新
            if (data.isRenderRaceModel() && !data.isHumanRace()) {
                BoundBoxRegistry.updateMultipartPositions(event.player);
            }

            if (!event.player.m_9236_().f_46443_) {
                if (event.player.m_9236_() instanceof ServerLevel serverLevel) {
                    data.tick();

                    // Current health over max health, for example 5 of 20 gives 0.25, fed to the
                    // pain resistance tracking.
                    float healthRatio = event.player.m_21223_() / event.player.m_21233_();
                    data.tickPainResistanceHPTracking(healthRatio);

                    checkAndAutoLearnWisdom((ServerPlayer) event.player, data);
                    checkAndAutoLearnUtilityThread((ServerPlayer) event.player, data);

                    tickChampionFearAura(event.player, data);
                    tickVampireSunlightEffect(event.player, data);

                    // Runs the trace decay and particles only when this player's tick count
                    // differs from the last one recorded by any player.
                    if (event.player.f_19797_ != lastMagicTraceTick) {
                        lastMagicTraceTick = event.player.f_19797_;
                        MagicTraceManager.tickDecayAndParticles(serverLevel);
                    }

                    SpacePerceptionSkill.tickPlayers((ServerPlayer) event.player);

                    tickEvolutionRestrictions(event.player, data);
                    tickHotItems(event.player);
                    tickPortalJustJoined(event.player);
                    syncFlyingState((ServerPlayer) event.player);
                }
            }

            // Multipart collision and skill ticks run on both sides; handleSkillTicks picks the
            // client or server path itself.
            PlayerMultipartHandler.tickMultipartCollision(event.player);
            handleSkillTicks(event.player, data);
        });
    }

    /**
     * 技能 tick 分发：遍历技能名快照，按客户端/服务端分别处理。
     */
    private static void handleSkillTicks(Player player, PlayerSpiderData data) {
        if (data == null) return;

        // Iterates a snapshot of names and looks each instance up again, so a skill removed during
        // the loop is simply skipped by the null check in the per-skill methods.
        String[] names = data.getSkillNamesSnapshot();
        if (names == null || names.length == 0) return;

        if (player.m_9236_().m_5776_()) {
            for (String name : names) {
                tickSkillClient(player, data, name);
            }
        } else {
            for (String name : names) {
                tickSkill((ServerPlayer) player, data, name);
            }
        }
    }

    /** 客户端技能 tick：更新实例并调用技能的 tick 回调。 */
    private static void tickSkillClient(Player player, PlayerSpiderData data, String skillName) {
        SkillInstance instance = data.getSkillInstance(skillName);
        if (instance == null) return;

        instance.tickClient();

        Skill skill = instance.getCachedSkillDef();
        if (skill == null) return;

        skill.onTick(player, instance.getLevel(), 0);

        // Returns early after the general onTick when the skill is idle, so the casting and hold
        // callbacks run only for active states.
        if (!instance.isOnCooldown() && !instance.isCasting() && !instance.isChannelingActive()
                && !instance.hasPendingCastCompletion() && !instance.isAwaitingRelease()) return;

        if (instance.isCasting()) {
            int modeIndex = instance.getPendingModeIndex();
            skill.onCastingTick(player, instance.getLevel(), modeIndex);
        }
        if (instance.isChannelingActive()) {
            int modeIndex = instance.getPendingModeIndex();
            skill.onHoldTick(player, instance.getLevel(), modeIndex);
        }
    }

    /** 服务端技能 tick：完整逻辑（cast/charge/channel/release 状态机 + 同步）。 */
    private static void tickSkill(ServerPlayer player, PlayerSpiderData data, String skillName) {
        SkillInstance instance = data.getSkillInstance(skillName);
        if (instance == null) return;

        // The world game time is handed to the instance before tick() so that the instance's own
        // timing can use it.
        instance.setCurrentWorldTick(player.m_9236_().m_46467_());
        instance.tick();
        Skill skill = instance.getCachedSkillDef();
        if (skill == null) return;

        skill.onTick(player, instance.getLevel(), 0);

        // Every branch below needs at least one active state; idle skills get only onTick.
        if (instance.isOnCooldown() || instance.isCasting() || instance.isChannelingActive()
                || instance.hasPendingCastCompletion() || instance.isAwaitingRelease()) {

            if (instance.isChannelingActive()) {
                int modeIndex = instance.getPendingModeIndex();
                // onHoldTick may end the channel itself, which is why isChannelingActive is
                // checked again right after.
                skill.onHoldTick(player, instance.getLevel(), modeIndex);

                if (!instance.isChannelingActive()) {
                    // When the channel ends during a release-type charge, the final damage is
                    // stored on the instance, the charge is cleared and the action bar is emptied.
                    if (instance.isChargeActive() && skill.supportsCharging() && skill.isChargeRelease(instance)) {
                        float totalDamage = MagicChargeManager.finalizeCharge(player);
                        instance.setChargedTotalDamage(totalDamage);
                        instance.clearCharge();
                        player.m_5661_(Component.m_237119_(), true);
                    }
                    instance.clearCasting();
                    // A packet of zeros with the active flags false tells the owner the cast bar
                    // is gone; the broadcast tells other players the same.
                    NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                        new SkillCastingStatePacket(skill.getId(), 0, 0, false, false, 0));
                    OtherPlayerCastingPacket.sendBroadcast(player, skill.getId(), 0, 0, false, false, 0);
                } else {
                    if (instance.isChargeActive() && skill.supportsCharging() && !player.m_9236_().m_5776_()) {
                        MagicChargeManager.ChargeSession s = MagicChargeManager.getSession(player);
                        // A charge flag with no session left cannot drain, so the charge is
                        // dropped.
                        if (s == null) {
                            instance.clearCharge();
                        } else {
                            // MP is drained only on ticks where the charging right click is held;
                            // on other ticks the charge stays as it is.
                            boolean rc = data.isChargingRightClick();
                            if (rc) {
                                int actualDrained = drainChargeMp(data, instance, s);
                                showChargeDamageBar(player, instance, modeIndex, actualDrained, skill.isChargeRelease(instance));
                                MagicChargeManager.awardChargeTickExp(player, actualDrained, s.baseMpCost);
                                float baseDmg = skill.getBaseDamageForCharge(instance, modeIndex);
                                if (baseDmg > 0 && s.baseMpCost > 0) {
                                    // Release-type charges are scored on the total MP added;
                                    // others are scored on this tick's drain, as in the action
                                    // bar.
                                    int mpForCalc = skill.isChargeRelease(instance) ? s.mpAdded : actualDrained;
                                    float totalDamage = MagicChargeManager.calculateChargeDamage(baseDmg, s.baseMpCost, mpForCalc, s.hasHeightOfOccultism);
                                    instance.setChargedTotalDamage(totalDamage);
                                }
                                // At zero MP the charge ends: release-type charges are finalized
                                // first, and a negative result from finalizeCharge leaves the
                                // stored damage unchanged.
                                if (data.getMP() <= 0) {
                                    if (skill.isChargeRelease(instance)) {
                                        float totalDamage = MagicChargeManager.finalizeCharge(player);
                                        if (totalDamage >= 0) instance.setChargedTotalDamage(totalDamage);
                                    }
                                    instance.clearCharge();
                                    player.m_5661_(Component.m_237119_(), true);
                                }
                            }
                        }
                    }

                    // Sent as the progress value with a maximum of 1 and both active flags true
                    // while the channel continues.
                    int channelTicks = player.f_19797_ - instance.getCastingElapsedTicks();
                    NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                        new SkillCastingStatePacket(skill.getId(), channelTicks, 1, true, true, modeIndex));
                    OtherPlayerCastingPacket.sendBroadcast(player, skill.getId(), channelTicks, 1, true, true, modeIndex);
                }
            }

            if (instance.isCasting()) {
                int modeIndex = instance.getPendingModeIndex();
                skill.onCastingTick(player, instance.getLevel(), modeIndex);

                // Elapsed and maximum cast ticks are sent each tick so the owner and nearby
                // players can draw cast progress.
                int elapsed = instance.getCastingElapsedTicks();
                int max = instance.getMaxCastingTicks();
                boolean holdToCast = skill.isHoldToCast(modeIndex);
                NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                    new SkillCastingStatePacket(skill.getId(), elapsed, max, true, holdToCast, modeIndex));
                OtherPlayerCastingPacket.sendBroadcast(player, skill.getId(), elapsed, max, true, holdToCast, modeIndex);
            }

            // The completion flag is polled after the casting step, so a cast that finishes this
            // tick is handled in this same tick.
            boolean castCompleted = instance.pollCastCompleted();
            if (castCompleted) {
                int modeIndex = instance.getPendingModeIndex();

                boolean keepCastingVisible = true;
                // Hold-to-cast modes execute immediately; on success they award experience and
                // move into channeling, and on failure the casting is cleared and hidden. Other
                // modes wait for release instead.
                if (skill.isHoldToCast(modeIndex)) {
                    boolean success = skill.completeExecution(player, instance, modeIndex);
                    if (success) {
                        instance.addExperience(skill.getExpGain(), player);
                    } else {
                        instance.clearCasting();
                        keepCastingVisible = false;
                    }

                    if (success) {
                        instance.startChanneling(modeIndex);
                    }
                } else {
                    instance.markAwaitingRelease();
                }

                // A kept cast is shown full, with elapsed equal to the maximum; a failed one is
                // sent as zeros.
                NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                    keepCastingVisible
                        ? new SkillCastingStatePacket(skill.getId(), instance.getMaxCastingTicks(), instance.getMaxCastingTicks(), true, skill.isHoldToCast(modeIndex), modeIndex)
                        : new SkillCastingStatePacket(skill.getId(), 0, 0, false, false, 0));
                if (keepCastingVisible) {
                    OtherPlayerCastingPacket.sendBroadcast(player, skill.getId(), instance.getMaxCastingTicks(), instance.getMaxCastingTicks(), true, skill.isHoldToCast(modeIndex), modeIndex);
                } else {
                    OtherPlayerCastingPacket.sendBroadcast(player, skill.getId(), 0, 0, false, false, 0);
                }

                // Flagged dirty so handlePlayerTick syncs the changed instance state on a later
                // tick.
                SpiderCapability.markDirty(player);

                boolean hasPreciseOperation = false;
                SkillInstance preciseOpInstance = data.getSkillInstance("precise_magic_power_operation");
                // Here the precise operation skill must be enabled; drainChargeMp only checks that
                // it exists.
                hasPreciseOperation = preciseOpInstance != null && preciseOpInstance.isEnabled();

                // Active skills, or any skill with an MP cost, leave a magic trace of strength 15
                // at the player's block position unless precise operation is enabled.
                if ((skill.getType() == SkillType.ACTIVE || skill.getMpCost() > 0) && !hasPreciseOperation) {
                    MagicTraceManager.registerOrReinforceTrace(player.m_9236_(), player.m_20183_(), 15);
                }
            }

            // Charging while awaiting release works like the channel charge, except that it always
            // counts as a release charge: the bar and the damage both use the full session total.
            if (instance.isAwaitingRelease() && instance.isChargeActive() && skill.supportsCharging()
                && !player.m_9236_().m_5776_()) {
                int modeIndex = instance.getPendingModeIndex();
                MagicChargeManager.ChargeSession s = MagicChargeManager.getSession(player);
                if (s == null) {
                    instance.clearCharge();
                } else {
                    boolean rc = data.isChargingRightClick();
                    if (rc) {
                        int actualDrained = drainChargeMp(data, instance, s);
                        showChargeDamageBar(player, instance, modeIndex, actualDrained, true);
                        MagicChargeManager.awardChargeTickExp(player, actualDrained, s.baseMpCost);
                        float baseDmg = skill.getBaseDamageForCharge(instance, modeIndex);
                        if (baseDmg > 0 && s.baseMpCost > 0) {
                            float totalDamage = MagicChargeManager.calculateChargeDamage(baseDmg, s.baseMpCost, s.mpAdded, s.hasHeightOfOccultism);
                            instance.setChargedTotalDamage(totalDamage);
                        }
                        if (data.getMP() <= 0) {
                            float totalDamage = MagicChargeManager.finalizeCharge(player);
                            if (totalDamage >= 0) instance.setChargedTotalDamage(totalDamage);
                            instance.clearCharge();
                            player.m_5661_(Component.m_237119_(), true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every 20 ticks a Champion gives fear to living entities within 10 blocks of its box that it
     * can see, at amplifier 2 for 60 ticks.
     */
    private static void tickChampionFearAura(Player player, PlayerSpiderData data) {
        if (!data.hasTitle("Champion")) return;

        if (player.f_19797_ % 20 != 0) return;

        double range = 10.0;
        int amplifier = 2;
        int duration = 60;

        List<LivingEntity> entities = player.m_9236_().m_6443_(LivingEntity.class,
            player.m_20191_().m_82400_(range),
            entity -> entity != player && entity instanceof LivingEntity && player.m_142582_(entity));

        for (LivingEntity target : entities) {
            MobEffectInstance currentFear = target.m_21124_(EffectRegistry.FEAR.get());
            // Targets that already have fear at amplifier 2 or higher keep their current effect,
            // so the aura never lowers a stronger fear.
            if (currentFear != null && currentFear.m_19564_() >= amplifier) {
                continue;
            }

            target.m_7292_(new MobEffectInstance(EffectRegistry.FEAR.get(), duration, amplifier, false, true));
        }
    }

    /**
     * Every 20 ticks in daytime, a Vampire without the Progenitor title who is under open sky
     * either wears down a damageable helmet by 1 or is set on fire for 2 seconds.
     */
    private static void tickVampireSunlightEffect(Player player, PlayerSpiderData data) {
        if (!data.hasTitle("Vampire")) return;

        if (data.hasTitle("Progenitor")) return;

        if (!player.m_9236_().m_46461_()) return;

        if (player.f_19797_ % 20 != 0) return;

        BlockPos pos = player.m_20183_();
        if (!player.m_9236_().m_45527_(pos)) return;

        // Index 3 of the armor list is the head slot, the same slot named in the break callback.
        ItemStack helmet = player.m_150109_().m_36052_(3);

        // An empty or non-damageable helmet gives no cover, so the player burns.
        if (!helmet.m_41619_() && helmet.m_41763_()) {
            helmet.m_41622_(1, player, e -> e.m_21166_(net.minecraft.world.entity.EquipmentSlot.HEAD));

        } else {
            player.m_20254_(2);
        }
    }

    /**
     * Grants wisdom once both appraisal and detection reach level 10, with missing skills counting
     * as level 0. It does nothing if wisdom is banned or already owned.
     */
    private static void checkAndAutoLearnWisdom(ServerPlayer player, PlayerSpiderData data) {
        if (com.aldeto.mod.core.skill.SkillBanConfig.isSkillBanned("wisdom")) return;

        SkillInstance existingWisdom = data.getSkillInstance("wisdom");
        if (existingWisdom != null) return;

        SkillInstance appraisal = data.getSkillInstance("appraisal");
        SkillInstance detection = data.getSkillInstance("detection");

        int appraisalLevel = appraisal != null ? appraisal.getLevel() : 0;
        int detectionLevel = detection != null ? detection.getLevel() : 0;

        if (appraisalLevel >= 10 && detectionLevel >= 10) {
            // With the true-unique game rule on, a unique wisdom already owned by another player
            // blocks the grant; otherwise it is claimed before it is added.
            if (SkillManager.isUniqueSkill("wisdom") && player.m_9236_().m_46469_().m_46207_(com.aldeto.mod.core.ModGameRules.TRUE_UNIQUE)) {
                com.aldeto.mod.core.skill.UniqueSkillOwnershipData ownershipData =
                    com.aldeto.mod.core.skill.UniqueSkillOwnershipData.get(player.m_20194_());
                if (ownershipData.ensureAndCheckOwnedByAnother(player.m_20194_(), "wisdom", player.m_20148_())) {
                    return;
                }
                ownershipData.claimForPlayer("wisdom", player.m_20148_());
            }

            data.addSkill("wisdom", 1);

            SkillInstance tabooInst = data.getSkillInstance("taboo");
            if (tabooInst == null) {
                data.addSkill("taboo", 2);
            } else {
                // Taboo rises by 2 with a cap of 10 and its experience resets; for example 9
                // becomes 10, and 10 is left alone. A missing taboo is added at level 2.
                if (tabooInst.getLevel() < 10) {
                    tabooInst.setLevel(tabooInst.getLevel() + 2 > 10 ? 10 : tabooInst.getLevel() + 2);
                    tabooInst.setExperience(0);
                }
            }

            SpiderCapability.markDirty(player);

            String skillName = SkillManager.getDisplayName("wisdom");
            Component separator = Component.m_237113_("----------------------------------------")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);

            Component msg = Component.m_237113_("<Condition satisfied. Skill [")
                .m_7220_(Component.m_237113_(skillName).m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_("] has been acquired.>").m_130940_(ChatFormatting.WHITE));

            player.m_213846_(separator);
            player.m_213846_(msg);
            player.m_213846_(separator);

            player.m_9236_().m_6263_(null,
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /**
     * Once spider_thread and cutting_thread both reach level 10, grants utility_thread and removes
     * both source skills from the player data and the capability, then announces the new skill
     * like the wisdom grant.
     */
    private static void checkAndAutoLearnUtilityThread(ServerPlayer player, PlayerSpiderData data) {
        if (player.m_9236_().f_46443_) return;
        if (com.aldeto.mod.core.skill.SkillBanConfig.isSkillBanned("utility_thread")) return;

        if (data.hasSkill("utility_thread")) return;

        SkillInstance spiderThread = data.getSkillInstance("spider_thread");
        SkillInstance cuttingThread = data.getSkillInstance("cutting_thread");

        int spiderLevel = spiderThread != null ? spiderThread.getLevel() : 0;
        int cuttingLevel = cuttingThread != null ? cuttingThread.getLevel() : 0;

        if (spiderLevel >= 10 && cuttingLevel >= 10) {
            data.addSkillWithChainCheck("utility_thread", 1);

            // Removing both source skills means the condition fails on later ticks, so the merge
            // happens only once.
            for (String skillId : List.of("spider_thread", "cutting_thread")) {
                data.removeSkill(skillId);
                PlayerEventHandler.removeSkillFromCapability(player, skillId);
            }

            SpiderCapability.markDirty(player);

            String skillName = SkillManager.getDisplayName("utility_thread");
            Component separator = Component.m_237113_("----------------------------------------")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);

            Component msg = Component.m_237113_("<Condition satisfied. Skill [")
                .m_7220_(Component.m_237113_(skillName).m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_("] has been acquired.>").m_130940_(ChatFormatting.WHITE));

            player.m_213846_(separator);
            player.m_213846_(msg);
            player.m_213846_(separator);

            player.m_9236_().m_6263_(null,
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /**
     * Applies the current evolution's limits while the player is not in human form. Armor is
     * stripped every tick, and held items are sometimes dropped.
     */
    private static void tickEvolutionRestrictions(Player player, PlayerSpiderData data) {
        if (data.isHumanForm()) return;

        com.aldeto.mod.core.evolution.Evolution evo = data.getCurrentEvolution();
        if (evo == null) return;

        if (!evo.canWearArmor()) {
            for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) {
                if (slot.m_20743_() == net.minecraft.world.entity.EquipmentSlot.Type.ARMOR) {
                    ItemStack armorStack = player.m_6844_(slot);
                    if (!armorStack.m_41619_()) {
                        // The copy goes into the inventory if there is room, otherwise it is
                        // dropped, and the slot is then cleared either way.
                        net.minecraft.world.item.ItemStack copy = armorStack.m_41777_();
                        if (!player.m_150109_().m_36054_(copy)) {
                            player.m_36176_(copy, false);
                        }
                        player.m_8061_(slot, ItemStack.f_41583_);
                    }
                }
            }
        }

        if (!evo.canHoldItem()) {
            // Every 20 ticks each hand has its own 10% roll; only damageable held items are
            // dropped, so blocks and other stacks stay in hand.
            if (player.f_19797_ % 20 == 0) {
                float roll = player.m_217043_().m_188501_();
                if (roll < 0.1f) {
                    ItemStack mainHand = player.m_21205_();
                    if (!mainHand.m_41619_() && mainHand.m_41763_()) {
                        player.m_36176_(mainHand.m_41777_(), false);
                        player.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                    }
                }

                roll = player.m_217043_().m_188501_();
                if (roll < 0.1f) {
                    ItemStack offHand = player.m_21206_();
                    if (!offHand.m_41619_() && offHand.m_41763_()) {
                        player.m_36176_(offHand.m_41777_(), false);
                        player.m_8061_(net.minecraft.world.entity.EquipmentSlot.OFFHAND, ItemStack.f_41583_);
                    }
                }
            }
        }
    }

    /**
     * Every tick, decays the heat of each tagged item in the main inventory and offhand. Every
     * 20th tick it also adds up heat damage and hurts the player once with the total.
     */
    private static void tickHotItems(Player player) {
        if (player.m_9236_().f_46443_) return;

        boolean shouldDamage = player.f_19797_ % 20 == 0;
        int totalDamage = 0;

        for (ItemStack stack : player.m_150109_().f_35974_) {
            totalDamage += handleHotItem(stack, shouldDamage);
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            totalDamage += handleHotItem(stack, shouldDamage);
        }

        if (shouldDamage && totalDamage > 0) {
            player.m_6469_(player.m_9236_().m_269111_().m_269549_(), totalDamage);
        }
    }

    /**
     * Returns the heat damage for one stack, or 0 when damage is not requested or the stack has no
     * Temperature tag. The fractional accumulator makes whole degrees drop: after 17 ticks it
     * holds 1.02, so 1 degree is removed and 0.02 is carried over.
     */
    private static int handleHotItem(ItemStack stack, boolean calcDamage) {
        if (stack.m_41619_() || !stack.m_41782_() || !stack.m_41783_().m_128441_("Temperature")) return 0;
        CompoundTag tag = stack.m_41783_();

        double accumulator = tag.m_128459_("TemperatureDecayAccum");
        accumulator += TEMP_DECAY_PER_TICK;

        if (accumulator >= 1.0) {
            int toReduce = (int) accumulator;
            int temp = tag.m_128451_("Temperature");
            if (temp > 0) {
                temp = Math.max(0, temp - toReduce);
                // A temperature that reaches 0 has both keys removed, and the tag is dropped when
                // nothing else is left in it, so a cooled item has no leftover heat data.
                if (temp <= 0) {
                    tag.m_128473_("Temperature");
                    tag.m_128473_("TemperatureDecayAccum");
                    if (tag.m_128456_()) stack.m_41751_(null);
                    return 0;
                } else {
                    tag.m_128405_("Temperature", temp);
                }
            }
            accumulator -= toReduce;
        }
        tag.m_128347_("TemperatureDecayAccum", accumulator);

        if (!calcDamage) return 0;

        int temp = tag.m_128451_("Temperature");
        if (temp <= 0) return 0;
        // Five damage per started 250 degrees; for example 600 gives ceil(2.4) = 3, times 5 = 15,
        // and 1 degree still gives 5.
        return (int) Math.ceil(temp / 250.0) * 5;
    }

    private static void tickPortalJustJoined(Player player) {
        CompoundTag nbt = player.getPersistentData();
        // The first tick with both flags clears only aldeto_in_portal. A later tick clears
        // aldeto_just_joined, so the join flag always outlives the portal flag by at least one
        // tick.
        if (!nbt.m_128471_("aldeto_just_joined")) return;

        if (nbt.m_128471_("aldeto_in_portal")) {
            nbt.m_128379_("aldeto_in_portal", false);
        } else {
            nbt.m_128379_("aldeto_just_joined", false);
        }
    }

    /**
     * Broadcasts the flying flag to the player and everyone tracking them on the first tick and
     * whenever the flag changes.
     */
    private static void syncFlyingState(ServerPlayer player) {
        boolean flying = player.m_150110_().f_35935_;
        Boolean last = LAST_FLYING_STATE.get(player.m_20148_());
        if (last == null || last.booleanValue() != flying) {
            LAST_FLYING_STATE.put(player.m_20148_(), flying);
            NetworkManager.INSTANCE.send(
                net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new PlayerFlyingSyncPacket(player.m_19879_(), flying));
        }
    }

    private static void trackVisitedChunksServerSide(ServerPlayer player) {
        // Floor before the shift keeps negative positions in the right chunk; for example x = -0.5
        // gives -1, and -1 >> 4 stays -1.
        int playerChunkX = (int) Math.floor(player.m_20185_()) >> 4;
        int playerChunkZ = (int) Math.floor(player.m_20189_()) >> 4;
        // X goes in the high 32 bits and Z in the low 32. The mask stops a negative Z from filling
        // the X bits with sign bits; for example x = -1 and z = 3 give 0xFFFFFFFF00000003.
        long key = ((long) playerChunkX << 32) | (playerChunkZ & 0xFFFFFFFFL);

        // The visited data is written only when the chunk changes, not on every tick spent inside
        // one chunk.
        Long last = LAST_CHUNK_KEY.get(player.m_20148_());
        if (last == null || last.longValue() != key) {
            LAST_CHUNK_KEY.put(player.m_20148_(), key);
            String dimKey = getDimensionKey(player);
            if (dimKey != null) {
                VisitedChunkHashData.get(player.m_20194_()).addVisitedChunk(player.m_20148_(), dimKey, key);
            }
        }
    }

    /**
     * Last chunk key per player UUID, cleared on leave or through resetLastChunk.
     */
    private static final Map<UUID, Long> LAST_CHUNK_KEY = new HashMap<>();

    /**
     * Joins the world name and the dimension id with an underscore, after replacing ':' and '/' in
     * the id with '_'; for example minecraft:the_nether becomes minecraft_the_nether after the
     * world name.
     */
    public static String getDimensionKey(ServerPlayer player) {
        String worldId = player.m_20194_().m_129910_().m_5462_();
        String currentDim = player.m_9236_().m_46472_().m_135782_().toString()
            .replace(':', '_').replace('/', '_');
        return worldId + "_" + currentDim;
    }

    /**
     * Both per-player maps must be cleared here, or their entries stay for players who have left.
     */
    public static void onPlayerLeave(UUID uuid) {
        LAST_FLYING_STATE.remove(uuid);
        LAST_CHUNK_KEY.remove(uuid);
    }

    /**
     * Forgetting the last chunk makes the next tick record the current chunk again, even when the
     * player has not moved.
     */
    public static void resetLastChunk(UUID uuid) {
        LAST_CHUNK_KEY.remove(uuid);
    }
}
