package com.aldeto.mod.core.skill.impl.active;

import com.aldeto.mod.core.entity.others.SpiderWebProjectile;
import com.aldeto.mod.core.entity.others.SpiderWebTrapEntity;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.effect.EffectHelper;
import com.aldeto.mod.core.logic.effect.EffectSourceManager;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.data.EffectRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Spider Thread Skill - Multi-mode spider thread & grapple system.
 *
 * Mode 1 (Shoot):  Fire web projectile
 *   MP: 2 + Lv*0.2, SP: 1, CD: 0.3s, 0 cast
 *   Impact: normal 0.25
 *
 * Mode 2 (Bind):   Bind target in cobweb for 1.8 + Lv * 0.12 seconds
 *   MP: 6 + Lv * 0.4, SP: 3, CD: 6s -> 4s, 0 cast
 *   Impact: successful bind 1.2, miss 0.25, kill +0.25
 *
 * Mode 3 (Grapple): Swing toward aimed surface
 *   MP: 4 + Lv * 0.3, SP: 5, CD: 2s -> 1.2s, 10 cast (hold-to-cast)
 *   Pull speed: 1.2 + Lv * 0.1
 *   Impact: normal 0.8
 *
 * Mode 4 (Trap):   Place web trap at feet (UNLOCKED AT LV 7)
 *   MP: 6 + Lv * 0.4, SP: 4, CD: 8s -> 7s, 10 cast (hold-to-cast)
 *   Lv 7-8: max 1 trap, Lv 9-10: max 2 traps (oldest is removed)
 *   Impact: normal 0.8
 *
 * Base Cost: 120
 * Base Gain: 18.0
 * Base Exp: 120.0
 * Growth Rate: 1.55f
 */
public class SpiderThreadSkill extends Skill {
    /**
     * The id "spider_thread" is looked up again in onHoldEnd, so both must change together.
     */
    public SpiderThreadSkill() {
        super("spider_thread", "Spider Thread",
                new ResourceLocation("aldeto", "textures/gui/skills/spider_thread.png"),
                SkillType.ACTIVE, false, "Active");


        // Registration order must match the indices checked throughout: Shoot 1, Bind 2, Grapple
        // 3, Trap 4.
        addMode("Shoot");     // Fire web projectile
        addMode("Bind");      // Bind target in cobweb
        addMode("Grapple");   // Swing toward aimed surface
        addMode("Trap");      // Place web trap at feet
    }

    @Override
    public List<String> getModes() {
        return super.getModes();
    }

    @Override
    public boolean isHoldToCast(int modeIndex) {
        // Indices 3 and 4 also take a 10-tick casting time and are resolved in onHoldEnd, not in
        // completeExecution.
        return modeIndex == 3
                || modeIndex == 4; // Grapple and Trap require holding
    }

    /**
     * Only Trap is gated. Any index other than 4, including out-of-range ones, reports unlocked.
     */
    @Override
    public boolean isModeUnlocked(int modeIndex, int level) {
        // Mode 4 (Trap) unlocked at level 7
        if (modeIndex == 4) return level >= 7;
        // All other modes always unlocked
        return true;
    }

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // A null instance is priced as level 1. At level 1, Shoot costs round(2.2) = 2 and Grapple
        // costs round(4.3) = 4. At level 10, Shoot costs 4, Bind and Trap cost 10, and Grapple
        // costs 7. Any other index costs 5.
        int level = instance != null ? instance.getLevel() : 1;
        if (modeIndex == 1) return Math.round(2 + 0.2f * level);
        if (modeIndex == 2) return Math.round(6 + 0.4f * level);
        if (modeIndex == 3) return Math.round(4 + 0.3f * level);
        if (modeIndex == 4) return Math.round(6 + 0.4f * level);
        return 5;
    }

    @Override
    public int getYellowSpCost(SkillInstance instance, int modeIndex) {
        if (modeIndex == 1) return 1;
        if (modeIndex == 2) return 3;
        if (modeIndex == 3) return 5;
        if (modeIndex == 4) return 4;
        // Unknown indices fall back to 1 SP.
        return 1;
    }

    @Override
    public int getCastingTime(int modeIndex, int level) {
        // Grapple and Trap require casting time (10 ticks)
        if (modeIndex == 3 || modeIndex == 4) return 10;
        return 0;
    }

    @Override
    public int getCooldown(int modeIndex, int level) {
        if (modeIndex == 1) return 6; // Shoot: fixed 0.3s (6 ticks)
        // Cooldowns are in ticks. Bind gives 116 at level 1 and reaches its 80 floor exactly at
        // level 10 (120 - 40).
        if (modeIndex == 2) return Math.max(80, 120 - level * 4); // Bind: 6s -> 4s
        // Grapple gives 40 - round(1.6) = 38 at level 1 and 40 - 16 = 24, the floor, at level 10.
        if (modeIndex == 3) return Math.max(24, 40 - Math.round(level * 1.6f)); // Grapple: 2s -> 1.2s
        // Trap gives 146 at level 7 and 140, the floor, at level 10.
        if (modeIndex == 4) return Math.max(140, 160 - level * 2); // Trap: 8s -> 7s
        return 40;
    }

    /**
     * These initial values hold only until completeExecution for modes 1 and 2, or onHoldEnd,
     * resets impact to 0.
     */
    private static class ImpactData {
        float impact = 0.25f;
        boolean killed = false;
    }

    /**
     * Impact state is kept per thread, not per player. calculateImpact and getExpGain read
     * whatever the latest completeExecution or onHoldEnd on the same thread wrote.
     */
    private final ThreadLocal<ImpactData> lastImpact = ThreadLocal.withInitial(ImpactData::new);

    /**
     * Modes 3 and 4 return true here without charging anything. Their resources are charged in
     * onHoldEnd.
     */
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Handle Grapple and Trap mode (Modes 3, 4 - uses hold-to-cast)
        if (modeIndex == 3 || modeIndex == 4) {
            // Grapple and Trap are handled by onHoldEnd() after casting completes
            return true;
        }

        // Shoot and Bind are instant-cast
        if (!consumeResources(player, instance, modeIndex)) return false;

        // Reset before branching, so a mode that sets no impact yields 0 impact and therefore 0
        // exp.
        ImpactData data = lastImpact.get();
        data.impact = 0.0f;
        data.killed = false;

        int level = instance != null ? instance.getLevel() : 1;
        PlayerSpiderData spiderData = SpiderCapability.get(player);
        float attackStat = spiderData != null ? spiderData.getAttack() : 10.0f; // Default to 10.0 baseline

        if (modeIndex == 1) {
            // Shoot web projectile
            SpiderWebProjectile projectile =
                    new SpiderWebProjectile(
                            player.m_9236_(), player, level
                    );

            // Launch projectile in player's look direction
            float speed = 1.8f + 0.05f * level;
            // Launch speed grows by 0.05 per level: 1.85 at level 1, 2.3 at level 10.
            projectile.m_37251_(player, player.m_146909_(), player.m_146908_(),
                    0.0f, speed, 1.0f);

            player.m_9236_().m_7967_(projectile);

            // Shooting sound
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12388_,
                    SoundSource.PLAYERS, 0.8f, 1.2f);

            data.impact = 0.25f; // Normal impact (fixed damage skill)

        } else if (modeIndex == 2) {
                // Bind target in cobweb
                double range = 12.0;
                Vec3 eyePos = player.m_146892_();
                Vec3 viewVec = player.m_20252_(1.0f);
                Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(range));
                BlockHitResult blockHit = player.m_9236_().m_45547_(new ClipContext(
                        eyePos, endPos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                if (blockHit.m_6662_() != HitResult.Type.MISS) endPos = blockHit.m_82450_();

                // Find entity in line of sight
                AABB searchBox = player.m_20191_()
                        .m_82369_(viewVec.m_82490_(range))
                        .m_82400_(1.0);

                // Only an entity that passes the filter and lies along the segment from the eye, up
                // to 12 blocks or the first block, is found. A hit on a non-living entity falls
                // through to the miss branch.
                EntityHitResult hitResult =
                        ProjectileUtil.m_37304_(
                                player.m_9236_(), player, eyePos, endPos, searchBox,
                                (entity) -> !entity.m_5833_() && entity.m_6087_()
                        );

                if (hitResult != null && hitResult.m_82443_() instanceof LivingEntity target) {
                    // Apply bind effect
                    // Formula: 1.8 + 0.12 * Level (seconds)
                    int durationTicks = Math.round((1.8f + 0.12f * level) * 20);
                    // The bind lasts round((1.8 + 0.12 * level) * 20) ticks, which is 38 at level
                    // 1 and 60 at level 10. The source is recorded before the effect is applied.
                    EffectSourceManager.setSource(target, EffectRegistry.SPIDER_THREAD_BIND.get(), player);
                    EffectHelper.applyEffect(
                            player, target, EffectRegistry.SPIDER_THREAD_BIND.get(),
                            durationTicks, 0
                    );

                    // Binding sound
                    player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                            SoundEvents.f_12087_,
                            SoundSource.PLAYERS, 1.0f, 1.0f);

                    // Impact for a successful bind
                    data.impact = 1.2f;
                    // Killing this target grants +0.25
                    if (!target.m_6084_()) {
                        // Kill credit comes only from the m_6084_ check made in this same call,
                        // right after the bind is applied. A bind scores exp round(18 * 1.2 * 1.25
                        // * 1.15) = 31, or 38 with the kill bonus (impact 1.45).
                        data.killed = true;
                    }
                } else {
                    // Miss sound
                    player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                            SoundEvents.f_12591_,
                            SoundSource.PLAYERS, 0.8f, 1.5f);

                    // A miss has already been charged and earns impact 0.25, which is exp 6.
                    data.impact = 0.25f; // Small impact for miss
                }
            }

        return true;
    }

    /**
     * Helper method to apply slow effect with optimization.
     * Only applies if the effect is missing, has at most 2 ticks remaining, or has a lower amplifier.
     *
     * @param player    The player to apply the effect to
     * @param amplifier Slow amplifier level
     */
    private void applySlowEffectOptimized(Player player, int amplifier) {
        // A new 10-tick effect is applied only when none is present, 2 or fewer ticks remain, or
        // the amplifier would rise. Called every tick, this refreshes roughly every 8 ticks and
        // never lowers a higher amplifier.
        MobEffectInstance current = player.m_21124_(MobEffects.f_19597_);

        // Only re-apply if:
        // 1. Doesn't have effect
        // 2. Duration remaining is small (<= 2 ticks)
        // 3. New amplifier is higher than current (ensures we don't accidentally downgrade)
        if (current == null || current.m_19557_() <= 2 || current.m_19564_() < amplifier) {
            // Apply short duration (10 ticks) continuously refreshing while holding
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_,
                    10,
                    amplifier,
                    false,
                    false,
                    false
            ));
        }
    }

    /**
     * Called every tick during casting phase (before casting completes).
     * Applies slowness I (Grapple) or slowness II (Trap) to the player.
     * Optimized to only refresh effect when necessary.
     */
    @Override
    public void onCastingTick(Player player, int level, int modeIndex) {
        // Casting and holding use the same amplifier per mode, so the slowness level does not
        // change between the two phases.
        if (modeIndex == 3) {
            // Grapple: Apply Slowness I during casting
            applySlowEffectOptimized(player, 0);
        } else if (modeIndex == 4) {
            // Trap: Apply Slowness II during casting
            applySlowEffectOptimized(player, 1);
        }
    }

    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        if (modeIndex == 3) {
            // Grapple: Ensure Slowness I remains during hold
            applySlowEffectOptimized(player, 0);
        } else if (modeIndex == 4) {
            // Trap: Ensure Slowness II remains during hold
            applySlowEffectOptimized(player, 1);
        }
    }

    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        // Without spider data nothing is charged. The impact state is also left as the previous
        // execution wrote it.
        PlayerSpiderData spiderData = SpiderCapability.get(player);
        if (spiderData == null) return;

        // Reset first, so a grapple that hits no block, or a failed resource charge, leaves impact
        // 0.
        ImpactData data = lastImpact.get();
        data.impact = 0.0f;
        data.killed = false;

        if (modeIndex == 3) {
            // Grapple - Raycast to find block and grapple towards it
            double range = 20.0;
            Vec3 eyePos = player.m_146892_();
            Vec3 viewVec = player.m_20252_(1.0f);
            Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(range));

            // Blocks are hit by their collision shapes and fluids are ignored, up to 20 blocks
            // out.
            BlockHitResult hitResult = player.m_9236_().m_45547_(
                    new ClipContext(
                            eyePos,
                            endPos,
                            ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE,
                            player
                    )
            );

            // Resources are charged only after a block is hit. Aiming at empty air costs nothing
            // and starts no cooldown.
            if (hitResult != null && hitResult.m_6662_() == HitResult.Type.BLOCK) {
                // Get skill instance and check/consume resources at the grapple moment
                SkillInstance instance = spiderData.getSkillInstance("spider_thread");
                if (!consumeResources(player, instance, modeIndex)) return;

                Vec3 targetPos = hitResult.m_82450_();

                // Base speed 1.2, scaling with 0.1 per level
                float pullSpeed = 1.2f + 0.1f * level;

                // Save the grapple anchor point to capability
                spiderData.setGrappleAnchor(targetPos, 20);

                // Sync anchor to client
                if (!player.m_9236_().f_46443_ && player instanceof ServerPlayer sp) {
                    // The anchor is marked for sync only when f_46443_ is false and the player is
                    // a ServerPlayer.
                    SpiderCapability.markDirty(sp);
                }

                Vec3 playerPos = player.m_20182_();
                // The direction is normalised, so the speed equals pullSpeed whatever the
                // distance: 1.3 at level 1, 2.2 at level 10.
                Vec3 pullDir = targetPos.m_82546_(playerPos).m_82541_();
                player.m_20256_(pullDir.m_82490_(pullSpeed));

                // Flag the velocity change so it is applied on the client
                player.f_19864_ = true;

                // Sound effect for swinging
                player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_12435_,
                        SoundSource.PLAYERS, 1.0f, 0.8f);

                // Impact: normal 0.8
                data.impact = 0.8f;

                // Start cooldown and add experience on success
                if (instance != null) {
                    // Impact must be set before this point, because getExpGain reads the
                    // thread-local value. Grapple or trap gives round(18 * 0.8 * 1.25 * 1.15) =
                    // 21.
                    instance.startCooldown(getCooldown(modeIndex, level), modeIndex);
                    instance.addExperience(getExpGain(), player);
                }
            }
        } else if (modeIndex == 4) {
            // Trap - Place web trap at feet

            // Get skill instance and check/consume resources at the trap placement moment
            SkillInstance instance = spiderData.getSkillInstance("spider_thread");
            // Trap charges resources before the trap count is checked. A failed charge returns
            // with impact still 0.
            if (!consumeResources(player, instance, modeIndex)) return;

            // Get current trap UUIDs from capability and check for active entities
            List<UUID> activeTraps = spiderData.getActiveTraps();
            List<SpiderWebTrapEntity> existing = new ArrayList<>();
            
            // Outside a ServerLevel no traps resolve, so none are removed.
            if (player.m_9236_() instanceof ServerLevel serverLevel) {
                for (UUID trapUuid : activeTraps) {
                    Entity entity = serverLevel.m_8791_(trapUuid);
                    // Only traps that resolve by UUID and are not flagged by m_213877_ count
                    // toward the limit.
                    if (entity instanceof SpiderWebTrapEntity trap && !trap.m_213877_()) {
                        existing.add(trap);
                    }
                }
            }

            // Level 9 and above keeps 2 traps and anything below keeps 1. Mode 4 itself needs
            // level 7.
            int maxTraps = (level >= 9) ? 2 : 1;

            // Replace oldest trap(s) if at max
            while (existing.size() >= maxTraps) {
                // Find oldest (highest tick count)
                SpiderWebTrapEntity oldest = existing.get(0);
                for (SpiderWebTrapEntity t : existing) {
                    // The trap with the highest f_19797_ is treated as oldest. On a tie, the
                    // earlier list entry is kept.
                    if (t.f_19797_ > oldest.f_19797_) oldest = t;
                }

                oldest.m_146870_();
                
                existing.remove(oldest);
                // The loop runs until one slot is free, so after placing, the live count equals
                // maxTraps. At level 9 with 2 traps, one is removed and one is added.
                activeTraps.remove(oldest.m_20148_());
            }

            float attackStat = spiderData.getAttack();
            Vec3 pos = player.m_20182_();
            SpiderWebTrapEntity trap =
                new SpiderWebTrapEntity(
                    player.m_9236_(), pos.f_82479_, pos.f_82480_, pos.f_82481_, player.m_20148_(), level, attackStat
                );

            player.m_9236_().m_7967_(trap);
            // The new UUID is tracked only after the entity has been added to the level.
            activeTraps.add(trap.m_20148_());

            // Placement sound
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12392_,
                    SoundSource.PLAYERS, 1.0f, 1.0f);

            // Impact: normal 0.8 for placing trap
            data.impact = 0.8f;

            // Start cooldown and add experience on success
            if (instance != null) {
                // Same ordering rule as the grapple: impact is set above, before getExpGain reads
                // it.
                instance.startCooldown(getCooldown(modeIndex, level), modeIndex);
                instance.addExperience(getExpGain(), player);
            }
        }
    }

    @Override
    public float calculateImpact() {
        // Impact is 0.25 for a shot or a miss, 0.8 for a grapple or trap, 1.2 for a bind, and 1.45
        // for a bind with a kill.
        ImpactData data = lastImpact.get();
        float impact = data.impact;
        if (data.killed) impact += 0.25f;
        return impact;
    }

    @Override
    public int getExpGain() {
        float impact = calculateImpact();
        // Zero impact gives no exp, and any positive impact gives at least 1.
        if (impact <= 0.0f) return 0;

        float baseGain = getBaseGain();
        float difficulty = getDifficultyModifier();
        float typeModifier = getTypeModifier();

        return Math.max(1, Math.round(baseGain * impact * difficulty * typeModifier));
    }

    @Override
    public int getBaseCost() {
        return 120;
    }

    @Override
    public float getBaseGain() {
        return 18.0f;
    }

    @Override
    public float getBaseExp() {
        return 120.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.55f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.25f;
    }

    @Override
    public float getTypeModifier() {
        return 1.15f;
    }

    @Override
    public String getDescription() {
        return "Create and manipulate sticky threads.";
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
                "Naturally learned by evolving:",
                "Start as Small Lesser Taratect (grants Lv. 3)",
                "Evolve to Small Taratect (Lv. 4), Lesser Taratect (Lv. 5), or Ede Saine (Lv. 5)"
        );
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Active Skill: Multi-mode spider thread manipulation",
                "",
                "Mode 1 - Shoot: Fire web projectile (SP: 1, CD: 0.3s)",
                "  MP Cost: 2 + Lv \u00d7 0.2",
                "  Fixed damage: 0.5 + Lv \u00d7 0.1 (CC skill)",
                "  Applies Slow + chance to Root",
                "",
                "Mode 2 - Bind: Apply 1.8 + Lv \u00d7 0.12 second bind (SP: 3, CD: 6s \u2192 4s)",
                "  MP Cost: 6 + Lv \u00d7 0.4",
                "  Range: 12 blocks",
                "",
                "Mode 3 - Grapple: Swing toward aimed surface (SP: 5, CD: 2s \u2192 1.2s)",
                "  MP Cost: 4 + Lv \u00d7 0.3",
                "  Pull speed: 1.2 + Lv \u00d7 0.1",
                "  10 tick casting time, hold-to-cast",
                "",
                "Mode 4 - Trap: Place web trap (UNLOCKS AT LV7) (SP: 4, CD: 8s \u2192 7s)",
                "  MP Cost: 6 + Lv \u00d7 0.4",
                "  Max traps: 1 (Lv7-8), 2 (Lv9-10)",
                "  10 tick casting time, hold-to-cast"
        );
    }
}
