/*
 * Implements a six-mode thread skill whose modes are told apart by the integer mode index: a
 * projectile with three attributes, a bind effect on a raycast target, a held grapple, a held
 * hook, a placed solid-thread block and a web trap with a level-based cap. completeExecution runs
 * the one-shot part of each cast and charges yellow SP through consumeResources for every mode
 * except Grapple, and for Hook & Pull only when no live hook is already out. The two hold modes
 * continue in onHoldTick, which drains 5 SP on every twentieth tick and swings the player toward
 * the grapple anchor. They end in onHoldEnd, which reels or detaches and starts the cooldown if
 * none is running. Hook and grapple state live in PlayerSpiderData, while a per-thread ImpactData
 * keeps the impact, kill and anchor outcome of the latest cast for calculateImpact and for the
 * experience grant on release.
 */
package com.aldeto.mod.core.skill.impl.active;

import com.aldeto.mod.core.entity.others.SpiderWebTrapEntity;
import com.aldeto.mod.core.entity.others.ThreadHookEntity;
import com.aldeto.mod.core.entity.others.ThreadProjectileEntity;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.effect.EffectHelper;
import com.aldeto.mod.core.logic.effect.EffectSourceManager;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.data.BlockRegistry;
import com.aldeto.mod.data.EffectRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Utility Thread Skill (Evolved from Spider Thread + Cutting Thread)
 *
 * Modes:
 * 1: Shoot - Projectile with selectable attribute (Cutting/Impact/Shock)
 * 2: Bind - Apply web bind effect to target
 * 3: Grapple - Swing toward aimed surface (SP drain while active)
 * 4: Hook & Pull - Fire hook projectile, latch to entity, reel in
 * 5: Solid Thread - Place solid thread block (Slowness for non-spiders)
 * 6: Trap - Place web trap entity (unlocks at level 7, max 1-2)
 */
public class UtilityThreadSkill extends Skill {
    // Mode indices
    private static final int MODE_SHOOT = 1;
    private static final int MODE_BIND = 2;
    private static final int MODE_GRAPPLE = 3;
    private static final int MODE_HOOK_PULL = 4;
    private static final int MODE_SOLID_THREAD = 5;
    private static final int MODE_TRAP = 6;

    // Sub-mode names for Shoot mode
    private static final String SUB_CUTTING = "Cutting";
    private static final String SUB_IMPACT = "Impact";
    private static final String SUB_SHOCK = "Shock";

    // Sub-mode indices for Shoot mode
    private static final int SUB_CUTTING_IDX = 0;
    /**
     * These indices are compared against skill.getSubModeIndex(); index 1 (Impact) is the case
     * where neither the cutting nor the shock flag is passed to the projectile.
     */
    private static final int SUB_IMPACT_IDX = 1;
    private static final int SUB_SHOCK_IDX = 2;

    /** Per-execution computed impact (thread-safe for singleton skill) */
    private static class ImpactData {
        /**
         * The value calculateImpact returns for the last cast: 0.25 for a shot or a missed bind,
         * 1.2 for a landed bind, 0.8 for a deployed solid thread or trap; it stays 0 for hook and
         * grapple casts until a release or an expired anchor writes 0.8.
         */
        float impact = 0f;
        /**
         * Set only when a bound target fails the m_6084_ check right after the effect is applied;
         * it adds 0.25 in calculateImpact.
         */
        boolean killed = false;
        /**
         * True only when a Hook & Pull cast fired a new hook or a Grapple cast hit a block; the
         * release paths grant experience only when it is set, so a cast that merely reeled an
         * existing hook leaves it false.
         */
        boolean anchorSet = false;
    }

    /**
     * One ImpactData per thread, reused across casts instead of allocated per call;
     * completeExecution clears it first, and onHoldEnd, onHoldTick and calculateImpact read
     * whatever the most recent cast on the same thread left there.
     */
    private final ThreadLocal<ImpactData> lastImpact = ThreadLocal.withInitial(ImpactData::new);

    /**
     * Registers the six mode names in the same order as MODE_SHOOT through MODE_TRAP, and attaches
     * the three attribute sub-modes to Shoot only, in the order of SUB_CUTTING_IDX through
     * SUB_SHOCK_IDX.
     */
    public UtilityThreadSkill() {
        super(
                "utility_thread",
                "Utility Thread",
                new ResourceLocation("aldeto", "textures/gui/skills/utility_thread.png"),
                SkillType.ACTIVE,
                false,
                "Active"
        );

        // Add modes
        addMode("Shoot");
        addMode("Bind");
        addMode("Grapple");
        addMode("Hook & Pull");
        addMode("Solid Thread");
        addMode("Trap");

        // Add sub-modes for Shoot mode
        addSubMode(MODE_SHOOT, SUB_CUTTING);
        addSubMode(MODE_SHOOT, SUB_IMPACT);
        addSubMode(MODE_SHOOT, SUB_SHOCK);
    }

    @Override
    public boolean isHoldToCast(int modeIndex) {
        // Only Grapple and Hook & Pull are held; these are the two modes that onHoldTick and
        // onHoldEnd act on.
        return modeIndex == MODE_HOOK_PULL || modeIndex == MODE_GRAPPLE;
    }

    @Override
    public int getMpCost(SkillInstance skill, int modeIndex) {
        return 0; // SP-only skill
    }

    @Override
    public int getYellowSpCost(SkillInstance skill, int modeIndex) {
        // Hold-to-cast modes: base cost for initial activation
        if (modeIndex == MODE_SHOOT) return 1;
        // These are the costs consumeResources checks in completeExecution; the 5 SP per second
        // drained while holding is charged separately in onHoldTick, and an unknown mode falls
        // back to 1.
        if (modeIndex == MODE_BIND) return 3;
        if (modeIndex == MODE_GRAPPLE) return 0; // free, just swing
        if (modeIndex == MODE_HOOK_PULL) return 6;
        if (modeIndex == MODE_SOLID_THREAD) return 8;
        if (modeIndex == MODE_TRAP) return 4;
        return 1;
    }

    @Override
    public int getCooldown(int modeIndex, int skillLevel) {
        // Cooldowns are in ticks, 20 to a second as the inline notes show; an unknown mode index
        // falls through to 40.
        if (modeIndex == MODE_SHOOT) return 6; // 0.3s
        if (modeIndex == MODE_BIND) return 120; // 6s
        if (modeIndex == MODE_GRAPPLE) return 0; // hold-to-use
        if (modeIndex == MODE_HOOK_PULL) return 60; // 3s
        if (modeIndex == MODE_SOLID_THREAD) return 10; // 0.5s
        // Trap cooldown drops 2 ticks per level from 160: level 1 gives 158 and level 10 gives
        // 140, and the max keeps the result at or above 100.
        if (modeIndex == MODE_TRAP) {
            // Cooldown: 8s at Lv1 -> 5s at Max (100ticks)
            return Math.max(100, 160 - skillLevel * 2);
        }
        return 40; // 2s default
    }

    @Override
    public int getCastingTime(int modeIndex, int skillLevel) {
        // Only Hook & Pull has a wind-up of 10 ticks; every other mode returns 0.
        if (modeIndex == MODE_HOOK_PULL) {
            return 10; // 0.5s casting time
        }
        return 0;
    }

    @Override
    public boolean isModeUnlocked(int modeIndex, int skillLevel) {
        // Mode 6 (Trap) unlocks at level 7
        if (modeIndex == MODE_TRAP) {
            // Only Trap is gated: levels 1 to 6 report it locked, level 7 and above unlocked.
            return skillLevel >= 7;
        }
        return true;
    }

    @Override
    public boolean isSubModeUnlocked(int modeIndex, int subModeIndex, Player player) {
        // All three Shoot attributes are available to any player at any level.
        return true;
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance skill, int modeIndex) {
        // A null skill is treated as level 1 for the speeds, bind duration and trap limit below.
        int skillLevel = skill != null ? skill.getLevel() : 1;

        // Reset per-execution impact data
        ImpactData impact = lastImpact.get();
        impact.impact = 0f;
        impact.killed = false;
        impact.anchorSet = false;

        // ===== Mode 4: Hook & Pull =====
        if (modeIndex == MODE_HOOK_PULL) {
            if (player.m_9236_().f_46443_) {
                return true;
            }

            // Only a ServerPlayer spawns a hook; any other Player falls to the trailing return
            // true with nothing spawned and no SP charged.
            if (player instanceof ServerPlayer serverPlayer) {
                PlayerSpiderData data = SpiderCapability.get(player);
                if (data == null) return true;

                // Toggle: if hook already exists, reel it in
                UUID existingHookId = data.getHookEntityId();
                // A stored id alone is not enough: it must still resolve through m_8791_ to a hook
                // whose m_213877_ is false, otherwise the stale id is ignored and a new hook is
                // fired, overwriting it.
                if (existingHookId != null && player.m_9236_() instanceof ServerLevel serverLevel) {
                    Entity existingEntity = serverLevel.m_8791_(existingHookId);
                    if (existingEntity instanceof ThreadHookEntity existingHook && !existingHook.m_213877_()) {
                        // This toggle path returns before consumeResources, so reeling in costs no
                        // SP, and anchorSet stays false from the reset, so the release grants no
                        // experience.
                        existingHook.reel(player);
                        data.setHookEntityId(null);
                        SpiderCapability.markDirty(serverPlayer);
                        return true;
                    }
                }

                // Check yellow SP
                if (!consumeResources(player, skill, modeIndex)) {
                    return false;
                }

                // Spawn hook entity
                ThreadHookEntity hook = new ThreadHookEntity(player.m_9236_(), player, skillLevel);
                hook.m_5602_(player);

                // Position just below eye height
                hook.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());

                // Shoot in look direction
                float speed = 1.6f + 0.1f * skillLevel;
                // Speed grows by 0.1 per level from 1.6: level 1 fires at 1.7 and level 10 at 2.6.
                hook.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0f, speed, 1.0f);
                player.m_9236_().m_7967_(hook);

                // Track hook UUID
                data.setHookEntityId(hook.m_20148_());
                // The hook is tracked only through the id stored in PlayerSpiderData, which is how
                // onHoldTick and onHoldEnd find it later; markDirty follows each change to that
                // data.
                SpiderCapability.markDirty(serverPlayer);
                // As for a grapple anchor, a fired hook lets the release in onHoldEnd grant experience.
                impact.anchorSet = true;

                // Sound
                player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11941_, SoundSource.PLAYERS, 1.0f, 1.2f);

                return true;
            }

            return true;
        }

        // ===== Mode 3: Grapple =====
        if (modeIndex == MODE_GRAPPLE) {
            if (player.m_9236_().f_46443_) {
                return true;
            }

            if (player instanceof ServerPlayer serverPlayer) {
                PlayerSpiderData data = SpiderCapability.get(player);
                if (data == null) return true;

                // Raycast for surface to grapple to
                double range = 20.0;
                // The ray runs 20 blocks from the eye position along the view vector, stops at
                // collision shapes and ignores fluids.
                Vec3 eyePos = player.m_146892_();
                Vec3 viewVec = player.m_20252_(1.0f);
                Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(range));

                BlockHitResult hitResult = player.m_9236_().m_45547_(new ClipContext(
                        eyePos, endPos,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        player
                ));

                // Only a block hit sets an anchor; on a miss anchorSet stays false, so the next
                // onHoldTick finds no anchor, clears casting and grants no experience.
                if (hitResult.m_6662_() == HitResult.Type.BLOCK) {
                    Vec3 targetPos = hitResult.m_82450_();
                    // PlayerSpiderData receives a 120-tick limit along with the point; onHoldTick
                    // ends the hold whenever getGrappleAnchor comes back null.
                    data.setGrappleAnchor(targetPos, 120); // 6 seconds max
                    SpiderCapability.markDirty(serverPlayer);

                    player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                            SoundEvents.f_12435_, SoundSource.PLAYERS, 1.0f, 0.8f);

                    impact.anchorSet = true;
                    player.m_5661_(
                            Component.m_237113_("§7Grapple anchored!"),
                            true
                    );
                } else {
                    player.m_5661_(
                            Component.m_237113_("§cNo surface to grapple to."),
                            true
                    );
                }
                // Both outcomes return true, so a grapple that found no surface still counts as a
                // successful cast.
                return true;
            }
            return true;
        }

        // Consume yellow SP for other modes
        if (!consumeResources(player, skill, modeIndex)) {
            // Every remaining mode is charged here before its target or surface is checked, so a
            // Bind that hits nothing or a Solid Thread with no surface still spends SP.
            return false;
        }

        // With no skill instance the sub-mode defaults to 1, the Impact attribute.
        int subModeIndex = skill != null ? skill.getSubModeIndex() : 1;
        PlayerSpiderData data = SpiderCapability.get(player);
        // attackStat is used only by the trap and falls back to 10 when no spider data is
        // attached.
        float attackStat = data != null ? data.getAttack() : 10f;

        if (modeIndex == MODE_SHOOT) {
            // Fire thread projectile with selected sub-mode attribute
            boolean isCutting = (subModeIndex == SUB_CUTTING_IDX);
            // Any index other than Cutting or Shock, including Impact, leaves both flags false.
            boolean isShock = (subModeIndex == SUB_SHOCK_IDX);
            ThreadProjectileEntity threadProjectile = new ThreadProjectileEntity(
                    player.m_9236_(), player, skillLevel, isCutting, isShock);
            // Speed is 1.8 plus 0.05 per level, e.g. 1.85 at level 1 and 2.3 at level 10.
            float speed = 1.8f + 0.05f * skillLevel;
            threadProjectile.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0f, speed, 1.0f);
            player.m_9236_().m_7967_(threadProjectile);

            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12388_, SoundSource.PLAYERS, 0.8f, 1.2f);

            // A shot records a flat 0.25 impact whether or not the projectile later hits anything.
            impact.impact = 0.25f;
            return true;

        } else if (modeIndex == MODE_BIND) {
            // Raycast for entity to bind
            double range = 12.0;
            Vec3 eyePos = player.m_146892_();
            Vec3 viewVec = player.m_20252_(1.0f);
            Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(range));
            // Clipping against blocks first and moving endPos to the hit point keeps targets
            // behind a wall out of the entity search.
            BlockHitResult blockHit = player.m_9236_().m_45547_(new ClipContext(
                    eyePos, endPos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (blockHit.m_6662_() != HitResult.Type.MISS) endPos = blockHit.m_82450_();
            // The search box is the player's box stretched 12 blocks along the view and grown by 1
            // on every side; the predicate keeps entities whose m_5833_ is false and m_6087_ is
            // true.
            AABB searchBox = player.m_20191_().m_82369_(viewVec.m_82490_(range)).m_82400_(1.0);

            EntityHitResult entityHit = ProjectileUtil.m_37304_(
                player.m_9236_(), player, eyePos, endPos, searchBox,
                entity -> !entity.m_5833_() && entity.m_6087_()
            );

            // Only a living entity can be bound; a hit on any other entity takes the miss branch.
            if (entityHit != null && entityHit.m_82443_() instanceof LivingEntity target) {
                // Apply spider_thread_bind effect
                float bindSecs = 1.8f + 0.12f * skillLevel;
                // Duration is 1.8 s plus 0.12 s per level, rounded to ticks: level 1 gives 1.92 s,
                // 38 ticks; level 10 gives 3.0 s, 60 ticks.
                int durationTicks = Math.round(bindSecs * 20f);

                // The player is registered as the source of this effect on the target before
                // applyEffect is called with the same effect.
                EffectSourceManager.setSource(target, EffectRegistry.SPIDER_THREAD_BIND.get(), player);
                EffectHelper.applyEffect(player, target,
                    EffectRegistry.SPIDER_THREAD_BIND.get(), durationTicks, 0);

                player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_12087_, SoundSource.PLAYERS, 1.0f, 1.0f);

                // A landed bind is worth 1.2, or 1.45 through calculateImpact if the target then
                // fails m_6084_; a miss is worth 0.25.
                impact.impact = 1.2f;
                if (!target.m_6084_()) {
                    impact.killed = true;
                }
            } else {
                player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_12591_, SoundSource.PLAYERS, 0.8f, 1.5f);
                impact.impact = 0.25f;
            }
            return true;

        } else if (modeIndex == MODE_SOLID_THREAD) {
            // Place solid thread block with Slowness effect for non-spiders
            double range = 8.0;
            Vec3 eyePos = player.m_146892_();
            Vec3 viewVec = player.m_20252_(1.0f);
            Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(range));

            // Unlike Grapple and Bind, this ray uses outline shapes rather than collision shapes,
            // and it reaches only 8 blocks.
            BlockHitResult hitResult = player.m_9236_().m_45547_(new ClipContext(
                    eyePos, endPos,
                    ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.NONE,
                    player
            ));

            // If the clicked state passes m_60795_, the cast ends with no block, message or
            // impact, though SP was already spent.
            if (hitResult != null && hitResult.m_6662_() == HitResult.Type.BLOCK) {
                BlockState clickedState = player.m_9236_().m_8055_(hitResult.m_82425_());
                if (!clickedState.m_60795_()) {
                    player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                            SoundEvents.f_12388_, SoundSource.PLAYERS, 1.0f, 0.8f);

                    // Place solid thread block adjacent to clicked face
                    BlockPos placePos = hitResult.m_82425_().m_121945_(hitResult.m_82434_());

                    // Use solid_thread_block with Slowness effect
                    Block solidThreadBlock = BlockRegistry.SOLID_THREAD_BLOCK.get();
                    BlockState stateToPlace = solidThreadBlock.m_49966_();

                    // The block is set only on a ServerLevel and only when the neighbouring
                    // position passes m_60795_; the message and the 0.8 impact below are given
                    // even when that position is occupied.
                    if (!player.m_9236_().f_46443_ && player.m_9236_() instanceof ServerLevel serverLevel) {
                        if (serverLevel.m_8055_(placePos).m_60795_()) {
                            serverLevel.m_46597_(placePos, stateToPlace);
                        }
                    }

                    player.m_5661_(
                            Component.m_237113_("§bSolid Thread deployed!"),
                            true
                    );
                    impact.impact = 0.8f;
                }
            } else {
                player.m_5661_(
                        Component.m_237113_("§cNo valid surface to anchor to."),
                        true
                );
            }
            return true;

        } else if (modeIndex == MODE_TRAP) {
            // Place web trap entity
            int trapLevel = skillLevel;

            // Max traps: 1 base, 2 at level 9-10
            int maxTraps = (trapLevel >= 9) ? 2 : 1;

            // Check current trap count
            List<UUID> activeTraps = data != null ? data.getActiveTraps() : null;
            // Only ids that still resolve to a SpiderWebTrapEntity whose m_213877_ is false are
            // counted, so stale ids in getActiveTraps do not use up the limit.
            List<SpiderWebTrapEntity> currentTraps = new ArrayList<>();

            // With no spider data, or on a level that is not a ServerLevel, the list stays empty
            // and the new trap is placed without removing any.
            if (player.m_9236_() instanceof ServerLevel serverLevel && activeTraps != null) {
                for (UUID trapId : activeTraps) {
                    Entity trapEntity = serverLevel.m_8791_(trapId);
                    if (trapEntity instanceof SpiderWebTrapEntity trap && !trap.m_213877_()) {
                        currentTraps.add(trap);
                    }
                }
            }

            // Swap if at max (remove oldest)
            while (currentTraps.size() >= maxTraps) {
                // Removal repeats until one slot is free: at a limit of 1 with one live trap that
                // trap goes; at level 9 or 10 with two live traps one goes. Each pass takes the
                // trap with the largest f_19797_, removes it with m_146870_ and drops it from the
                // local list so the loop can end.
                SpiderWebTrapEntity oldest = currentTraps.get(0);
                for (SpiderWebTrapEntity t : currentTraps) {
                    if (t.f_19797_ > oldest.f_19797_) {
                        oldest = t;
                    }
                }
                oldest.m_146870_();
                currentTraps.remove(oldest);
            }

            // Spawn new trap at player position
            Vec3 trapPos = player.m_20182_();
            SpiderWebTrapEntity trap = new SpiderWebTrapEntity(
                player.m_9236_(), trapPos.f_82479_, trapPos.f_82480_, trapPos.f_82481_,
                player.m_20148_(), trapLevel, attackStat, false
            );
            player.m_9236_().m_7967_(trap);

            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12392_, SoundSource.PLAYERS, 1.0f, 1.0f);

            impact.impact = 0.8f;
            return true;
        }

        // An unknown mode index still returns true after SP has been charged.
        return true;
    }

    @Override
    public void onHoldEnd(Player player, int skillLevel, int activeModeIndex) {
        // Both branches below act only for a ServerPlayer on the side where f_46443_ is false, and
        // nothing happens at all without spider data.
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        // Hook & Pull: retract on release
        if (activeModeIndex == MODE_HOOK_PULL && !player.m_9236_().f_46443_) {
            if (player instanceof ServerPlayer serverPlayer) {
                // Find and retract hook
                UUID hookId = data.getHookEntityId();
                // Reeling is skipped if the hook is already gone, but the stored id is cleared in
                // every case, so the next cast fires a fresh hook.
                if (hookId != null && player.m_9236_() instanceof ServerLevel serverLevel) {
                    Entity entity = serverLevel.m_8791_(hookId);
                    if (entity instanceof ThreadHookEntity hook && !hook.m_213877_()) {
                        hook.reel(player);
                    }
                }
                data.setHookEntityId(null);

                // Start cooldown
                SkillInstance skill = data.getSkillInstance("utility_thread");
                // When isOnCooldown already reports true, as it can after onHoldTick started one
                // on an SP shortfall, neither the cooldown nor the experience grant is repeated.
                if (skill != null && !skill.isOnCooldown(MODE_HOOK_PULL)) {
                    int cd = getCooldown(MODE_HOOK_PULL, skillLevel);
                    skill.startCooldown(cd, MODE_HOOK_PULL);
                    // Experience on hook release requires anchorSet, which completeExecution sets
                    // when it fires the hook.
                    ImpactData impact = lastImpact.get();
                    if (impact != null && impact.anchorSet) {
                        // The 0.8 written here replaces the cast's impact, so later
                        // calculateImpact calls on this thread return 0.8 plus any kill bonus.
                        impact.impact = 0.8f;
                        skill.addExperience(getExpGain(), player);
                    }
                }

                SpiderCapability.markDirty(serverPlayer);

                player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11939_, SoundSource.PLAYERS, 1.0f, 1.0f);

                player.m_5661_(
                    Component.m_237113_("§7Hook retracted."),
                    true
                );
            }
        }

        // Grapple: detach on release
        if (activeModeIndex == MODE_GRAPPLE && !player.m_9236_().f_46443_) {
            if (player instanceof ServerPlayer serverPlayer) {
                // The anchor is cleared and marked dirty only when one exists; onHoldTick may
                // already have dropped it on an SP shortfall.
                if (data.getGrappleAnchor() != null) {
                    data.setGrappleAnchor(null, 0);
                    SpiderCapability.markDirty(serverPlayer);
                }

                // Start cooldown
                SkillInstance skill = data.getSkillInstance("utility_thread");
                if (skill != null && !skill.isOnCooldown(MODE_GRAPPLE)) {
                    // getCooldown returns 0 for Grapple, so this starts a zero-tick cooldown.
                    int cd = getCooldown(MODE_GRAPPLE, skillLevel);
                    skill.startCooldown(cd, MODE_GRAPPLE);
                    ImpactData impact = lastImpact.get();
                    // Releasing a grapple grants experience only when the cast actually set an
                    // anchor and the cooldown guard lets it through.
                    if (impact != null && impact.anchorSet) {
                        impact.impact = 0.8f;
                        skill.addExperience(getExpGain(), player);
                    }
                }

                player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_12435_, SoundSource.PLAYERS, 1.0f, 0.8f);
                player.m_5661_(
                    Component.m_237113_("§7Grapple released."),
                    true
                );
            }
        }
    }

    @Override
    public void onHoldTick(Player player, int skillLevel, int activeModeIndex) {
        if (player.m_9236_().f_46443_) {
            return; // Server-side maintenance only
        }

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        // ===== Hook & Pull maintenance =====
        if (activeModeIndex == MODE_HOOK_PULL) {
            UUID hookEntityId = data.getHookEntityId();

            // A cleared hook id, as the toggle reel in completeExecution leaves it, ends the hold
            // by clearing casting; no cooldown is started on this path.
            if (hookEntityId == null) {
                // Hook no longer exists, expire casting state
                if (player instanceof ServerPlayer serverPlayer) {
                    SkillInstance skill = data.getSkillInstance("utility_thread");
                    if (skill != null) {
                        skill.clearCasting();
                    }
                    SpiderCapability.markDirty(serverPlayer);
                }
                return;
            }

            // Drain SP every second (20 ticks), 5 SP per second maintenance
            if (player.m_9236_() instanceof ServerLevel serverLevel && player.f_19797_ % 20 == 0) {
                if (!data.consumeSPYellow(5)) {
                    player.m_5661_(
                            Component.m_237113_("§cNot enough SP to maintain Hook & Pull!"),
                            true
                    );

                    // Remove the hook, expire casting state, and start cooldown
                    if (player instanceof ServerPlayer serverPlayer) {
                        SkillInstance skill = data.getSkillInstance("utility_thread");
                        if (skill != null) {
                            skill.clearCasting();
                            skill.startCooldown(getCooldown(MODE_HOOK_PULL, skillLevel), MODE_HOOK_PULL);
                        }
                        data.setHookEntityId(null);
                        SpiderCapability.markDirty(serverPlayer);
                    }

                    // The hook is found by the id read before it was cleared and is removed with
                    // m_146870_ instead of being reeled.
                    Entity hookEntity = serverLevel.m_8791_(hookEntityId);
                    if (hookEntity instanceof ThreadHookEntity hook) {
                        hook.m_146870_();
                    }
                }
            }
        }

        // ===== Grapple maintenance =====
        if (activeModeIndex == MODE_GRAPPLE) {
            Vec3 anchor = data.getGrappleAnchor();
            // An expired or never-set anchor ends the hold; experience is granted here as on
            // release, but only when anchorSet is true and no Grapple cooldown is running.
            if (anchor == null) {
                // Anchor expired, expire casting state and start cooldown
                if (player instanceof ServerPlayer serverPlayer) {
                    SkillInstance skill = data.getSkillInstance("utility_thread");
                    if (skill != null) {
                        skill.clearCasting();
                        if (!skill.isOnCooldown(MODE_GRAPPLE)) {
                            skill.startCooldown(getCooldown(MODE_GRAPPLE, skillLevel), MODE_GRAPPLE);
                            ImpactData impact = lastImpact.get();
                            if (impact != null && impact.anchorSet) {
                                impact.impact = 0.8f;
                                skill.addExperience(getExpGain(), player);
                            }
                        }
                    }
                    SpiderCapability.markDirty(serverPlayer);
                }
                return;
            }

            // Drain SP: 5 per second (every 20 ticks)
            if (player.f_19797_ % 20 == 0) {
                // Same 20-tick drain as Hook & Pull; on a shortfall the anchor is cleared and the
                // method returns before any velocity is applied.
                if (!data.consumeSPYellow(5)) {
                    player.m_5661_(
                            Component.m_237113_("§cNot enough SP to maintain Grapple!"),
                            true
                    );

                    // Cancel grapple and expire casting state, start cooldown
                    if (player instanceof ServerPlayer serverPlayer) {
                        SkillInstance skill = data.getSkillInstance("utility_thread");
                        if (skill != null) {
                            skill.clearCasting();
                            skill.startCooldown(getCooldown(MODE_GRAPPLE, skillLevel), MODE_GRAPPLE);
                        }
                        data.setGrappleAnchor(null, 0);
                        SpiderCapability.markDirty(serverPlayer);
                    }
                    return;
                }
            }

            // Calculate swing vector (pendulum physics)
            Vec3 playerPos = player.m_20182_();
            Vec3 toAnchor = anchor.m_82546_(playerPos);
            toAnchor.m_82553_();

            Vec3 currentVel = player.m_20184_();
            Vec3 ropeDirection = toAnchor.m_82541_();

            // Constraint: cancel the velocity component moving away from the anchor
            double velAlongRope = currentVel.m_82526_(ropeDirection);
            Vec3 constrainedVel = currentVel;
            // Example: with ropeDirection (0, 1, 0) and velocity (0, -0.5, 0), velAlongRope is
            // -0.5 and subtracting (0, -0.5, 0) leaves (0, 0, 0); a positive value, motion toward
            // the anchor, is kept unchanged.
            if (velAlongRope < 0) {
                constrainedVel = currentVel.m_82546_(ropeDirection.m_82490_(velAlongRope));
            }

            // Pull toward the anchor, nudged by look direction
            Vec3 lookDir = player.m_20252_(1.0f);
            // Each tick adds 0.08 along the rope and 0.04 along the view vector; looking straight
            // at the anchor gives 0.12 per tick toward it.
            Vec3 swingForce = ropeDirection.m_82490_(0.08).m_82549_(lookDir.m_82490_(0.04));

            // The result is written back every swing tick on top of the current velocity, so speed
            // toward the anchor keeps building while the constraint only strips outward motion.
            player.m_20256_(constrainedVel.m_82549_(swingForce));
            player.f_19864_ = true; // Force client sync for smooth movement
            player.f_19789_ = 0;
        }
    }

    @Override
    public float calculateImpact() {
        // Sums the last cast's recorded impact with a 0.25 kill bonus, e.g. 0.25 for a shot, 0.8
        // for a grapple released with an anchor, 1.45 for a bind whose target died.
        ImpactData impact = lastImpact.get();
        float total = impact.impact;
        if (impact.killed) {
            total += 0.25f;
        }
        return total;
    }

    @Override
    public int getBaseCost() {
        return -1;
    }

    @Override
    public float getBaseGain() {
        return 12.0f;
    }

    @Override
    public float getBaseExp() {
        return 150f; // Evolved skill
    }

    @Override
    public float getGrowthRate() {
        return 1.6f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.25f;
    }

    @Override
    public float getTypeModifier() {
        return 1.15f; // Spider skill
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public String getDescription() {
        return "Evolved form of Spider Thread & Cutting Thread. Advanced thread manipulation with hook, grappling, solid thread, and trap deployment.";
    }

    @Override
    public List<String> getEvolutionChain() {
        // An empty list: no further evolution is defined for this skill.
        return List.of();
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        // Fixed text; the level requirements it mentions are not checked anywhere in this class.
        return List.of(
            "Naturally learned through skill evolution:",
            "Require Spider Thread LV.10 + Cutting Thread LV.10",
            "Evolve to Utility Thread upon meeting conditions"
        );
    }

    @Override
    public List<String> getBehavior() {
        // Fixed lines; none of the figures in them is read by getYellowSpCost, getCooldown or the
        // hold logic, which hold the values actually used.
        return List.of(
            "Active Skill: Utility Thread - Advanced Thread Manipulation",
            "",
            "Evolves from Spider Thread + Cutting Thread (both revoked on acquisition).",
            "SP-only costs (no MP required).",
            "",
            "Mode 1 - Shoot: Fire thread projectile with selectable attribute (SP: 1, CD: 0.3s)",
            "  Sub-modes: Cutting / Impact / Shock",
            "  Cutting: Cutting damage, Thread Genius bonus applies",
            "  Impact: Impact damage, Slow + chance to Root (default)",
            "  Shock: Shock damage, chance to apply Paralysis",
            "",
            "Mode 2 - Bind: Apply web bind to target (SP: 3, CD: 6s)",
            "  Range: 12 blocks, duration scales with level",
            "",
            "Mode 3 - Grapple: Swing toward aimed surface (SP: 5/sec, instant activate)",
            "  Aim at surface and hold to swing toward it",
            "  Pull speed: 1.3 + Lv × 0.05 (scaled by distance)",
            "  Release to detach, cooldown 1s",
            "",
            "Mode 4 - Hook & Pull: Fire hook projectile, latch to entity, reel in (SP: 6 fire, 5/sec maintain)",
            "  10 tick casting time, hold-to-cast",
            "  Hit entity to latch, hit block to anchor (like fishing rod)",
            "  Reel pulls hooked entity toward you or pulls you to anchor point",
            "",
            "Mode 5 - Solid Thread: Place solid thread block (SP: 8)",
            "  Sticks to non-spider races: Slowness 2 (50% movement) while on contact",
            "  Spider races unaffected, no drops on break",
            "",
            "Mode 6 - Trap: Place web trap (UNLOCKS AT LV7) (SP: 4, CD: 8s -> 5s)",
            "  Max traps: 1 (Lv1-8), 2 (Lv9-10)"
        );
    }
}
