/*
 * Drives three timed earth attacks and brings back the ground two of them break.
 * scheduleFaultLine, scheduleEarthquake and scheduleTremorStep each start a chain of tasks on
 * ShockwaveScheduler, where each task does one step of work and then schedules the next, until a
 * step limit is reached or the caster fails its m_6084_ check. The fault line and tremor remove
 * ground blocks, launch copies as falling block entities and record the originals through addCrack
 * into the shared ACTIVE_CRACKS list. onServerTick counts each recorded crack down once per server
 * tick and puts its blocks back when its time is up.
 */
package com.aldeto.mod.core.logic;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.entity.StatManagerBypass;
import com.aldeto.mod.data.BlockRegistry;
import com.aldeto.mod.data.DamageTypeRegistry;
import com.aldeto.mod.util.ShockwaveScheduler;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Subscribed on the Forge bus so onServerTick is called by the game; every member is static, so
 * all casters share one crack list.
 */
@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class FaultLineHandler {

    /**
     * One removed block: where it was and the state to put back there.
     */
    public static class CrackedBlock {
        public final BlockPos pos;
        public final BlockState originalState;

        public CrackedBlock(BlockPos pos, BlockState originalState) {
            this.pos = pos;
            this.originalState = originalState;
        }
    }

    /**
     * A group of removed blocks restored together; the constructor leaves dimension unset, and
     * addCrack fills it in before the crack is listed.
     */
    public static class ActiveCrack {
        public final List<CrackedBlock> blocks;
        /**
         * Lowered by one per server tick; a duration of 1 or less is restored on the first tick
         * after adding.
         */
        public int remainingTicks;
        public final UUID casterId;
        public ResourceKey<Level> dimension;

        public ActiveCrack(List<CrackedBlock> blocks, int durationTicks, UUID casterId) {
            this.blocks = blocks;
            this.remainingTicks = durationTicks;
            this.casterId = casterId;
        }
    }

    /**
     * CopyOnWriteArrayList lets onServerTick walk a snapshot while addCrack appends; a crack added
     * during that walk is first counted down on the next tick.
     */
    public static final List<ActiveCrack> ACTIVE_CRACKS = new CopyOnWriteArrayList<>();

    /**
     * Copies the given list, so the caller's list is not shared, and stamps the level key needed
     * to find the level again at restore time.
     */
    public static void addCrack(List<CrackedBlock> blocks, int durationTicks, UUID casterId, ResourceKey<Level> dimension) {
        ActiveCrack crack = new ActiveCrack(new ArrayList<>(blocks), durationTicks, casterId);
        crack.dimension = dimension;
        ACTIVE_CRACKS.add(crack);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both phases; without this check every crack would count down
        // twice per tick.
        if (event.phase != TickEvent.Phase.END) return;

        if (ACTIVE_CRACKS.isEmpty()) return;

        // Each crack is restored in the level its blocks were taken from.
        List<ActiveCrack> toRemove = new ArrayList<>();

        for (ActiveCrack crack : ACTIVE_CRACKS) {
            crack.remainingTicks--;

            // Expired cracks put back their blocks where nothing has filled the gap yet
            if (crack.remainingTicks <= 0) {
                // If no level is found for the stored key, nothing is put back but the crack is
                // still removed below, so its blocks stay gone.
                ServerLevel crackLevel = ServerLifecycleHooks.getCurrentServer().m_129880_(crack.dimension);
                if (crackLevel != null) {
                    for (CrackedBlock cb : crack.blocks) {
                        BlockState currentState = crackLevel.m_8055_(cb.pos);
                        if (currentState.m_60795_()) {
                            // Flag 3 notifies neighbours and sends the change to clients; a
                            // position holding something else by now is skipped and its original
                            // is discarded.
                            crackLevel.m_7731_(cb.pos, cb.originalState, 3);
                        }
                    }
                }
                toRemove.add(crack);
            }
        }

        // ActiveCrack does not override equals, so removeAll drops exactly the expired objects
        // gathered above.
        ACTIVE_CRACKS.removeAll(toRemove);
    }

    /**
     * Drops every pending crack without restoring any of its blocks.
     */
    public static void clear() {
        ACTIVE_CRACKS.clear();
    }

    public static void scheduleFaultLine(LivingEntity caster, Vec3 direction, float damage, int length, int level) {
        // The hit set is shared by every later step, so an entity is damaged at most once per cast
        // however many steps reach it.
        scheduleFaultLineTick(caster, level, direction, 0, damage, length, new HashSet<>());
    }

    private static void scheduleFaultLineTick(LivingEntity caster, int level, Vec3 direction, int step,
                                              float damage, int maxLength, Set<UUID> hit) {
        // A length of 5 runs steps 0 to 4; 0 or less runs nothing. The check repeats inside the
        // task because the caster may fail m_6084_ before it runs.
        if (step >= maxLength || !caster.m_6084_()) return;
        Runnable task = () -> {
            if (!caster.m_6084_()) return;
            Level world = caster.m_9236_();
            // Measured from the caster's position when the task runs, step + 1 direction lengths
            // ahead, so the line follows a moving caster.
            Vec3 pos = caster.m_20182_().m_82549_(direction.m_82490_(step + 1));
            // A quarter turn of direction in the horizontal plane: (1, 0, 0) gives (0, 0, 1). The
            // line is three columns wide, at offsets -1, 0 and 1 along it.
            Vec3 perpendicular = new Vec3(-direction.f_82481_, 0, direction.f_82479_);
            if (world instanceof ServerLevel serverLevel) {
                List<CrackedBlock> crackBlocks = new ArrayList<>();
                for (int i = -1; i <= 1; i++) {
                    Vec3 wide = pos.m_82549_(perpendicular.m_82490_(i));
                    BlockPos groundPos = BlockPos.m_274561_(wide.f_82479_, wide.f_82480_ - 1, wide.f_82481_);
                    // Excludes f_50752_ and the two labyrinth blocks and needs m_60838_ to pass;
                    // the block beneath gets the same four tests.
                    if (!serverLevel.m_8055_(groundPos).m_60713_(Blocks.f_50752_)
                            && !serverLevel.m_8055_(groundPos).m_60713_(BlockRegistry.ELROE_LABYRINTH_ENTRANCE.get())
                            && !serverLevel.m_8055_(groundPos).m_60713_(BlockRegistry.ELROE_LABYRINTH_EXIT.get())
                            && serverLevel.m_8055_(groundPos).m_60838_(serverLevel, groundPos)) {
                        BlockState state = serverLevel.m_8055_(groundPos);

                        // Recorded before the reflection block runs, so even a failed launch
                        // leaves this block to be restored.
                        crackBlocks.add(new CrackedBlock(groundPos, state));
                        serverLevel.m_46961_(groundPos, false);
                        // Each column can break up to two blocks deep, but only the upper block is
                        // launched.
                        BlockPos below = groundPos.m_7495_();
                        if (!serverLevel.m_8055_(below).m_60713_(Blocks.f_50752_)
                                && !serverLevel.m_8055_(below).m_60713_(BlockRegistry.ELROE_LABYRINTH_ENTRANCE.get())
                                && !serverLevel.m_8055_(below).m_60713_(BlockRegistry.ELROE_LABYRINTH_EXIT.get())
                                && serverLevel.m_8055_(below).m_60838_(serverLevel, below)) {
                            crackBlocks.add(new CrackedBlock(below, serverLevel.m_8055_(below)));
                            serverLevel.m_46961_(below, false);
                        }

                        // The position-and-state constructor is not public, so it is reached through reflection
                        try {
                            Constructor<FallingBlockEntity> constructor = FallingBlockEntity.class
                                    .getDeclaredConstructor(Level.class, double.class, double.class, double.class, BlockState.class);
                            constructor.setAccessible(true);
                            FallingBlockEntity fb = constructor.newInstance(serverLevel,
                                    groundPos.m_123341_() + 0.5, groundPos.m_123342_() + 0.5, groundPos.m_123343_() + 0.5,
                                    state);
                            fb.f_31943_ = false;
                            fb.f_31942_ = 1;
                            // No block is placed on landing either; the crack restores the original.
                            fb.m_149650_();
                            // Sideways push is a fifth of direction; upward speed is 0.5 plus up
                            // to 0.3 from the level's random source.
                            fb.m_20334_(direction.f_82479_ * 0.2, 0.5 + world.f_46441_.m_188500_() * 0.3, direction.f_82481_ * 0.2);
                            serverLevel.m_7967_(fb);
                        } catch (Exception e) {
                            // Only logged; the removed blocks are already recorded and still come
                            // back.
                            AldeToMod.LOGGER.warn("FallingBlockEntity reflection failed", e);
                        }
                    }
                }
                if (!crackBlocks.isEmpty()) {
                    // Duration grows 10 ticks per level, so level 3 gives 130. Each step adds its
                    // own crack, so earlier steps' blocks return earlier.
                    FaultLineHandler.addCrack(crackBlocks, 100 + level * 10, caster.m_20148_(), serverLevel.m_46472_());
                }

                // A 4 by 4 by 4 box centred on the step point, wider than the three cracked
                // columns.
                AABB hitBox = new AABB(pos, pos).m_82377_(2.0, 2.0, 2.0);
                List<LivingEntity> entities = serverLevel.m_6443_(LivingEntity.class, hitBox,
                        e -> e.m_6084_() && e != caster);
                for (LivingEntity target : entities) {
                    if (!hit.contains(target.m_20148_())) {
                        hit.add(target.m_20148_());
                        StatManagerBypass.dealDamage(target, caster, damage, DamageTypeRegistry.earth(caster, null), DamageElement.EARTH);
                        // Lasts 40 + 5 * level ticks at amplifier 2: level 4 gives 60 ticks.
                        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40 + level * 5, 2, false, false));
                    }
                }
            }

            // Steps 0, 3, 6 and so on play the sound, even when the level is not a ServerLevel.
            if (step % 3 == 0)
                world.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_12442_, SoundSource.HOSTILE, 1.0f, 0.5f);

            // Scheduling from inside the task means a step is queued only after the previous one
            // has run.
            scheduleFaultLineTick(caster, level, direction, step + 1, damage, maxLength, hit);
        };
        ShockwaveScheduler.schedule(caster.m_20194_().m_129783_(), 0, task);
    }

    public static void scheduleEarthquake(LivingEntity caster, float amp, double rad, int level) {
        scheduleEarthquakeTick(caster, level, amp, rad, 0, new HashSet<>());
    }

    private static void scheduleEarthquakeTick(LivingEntity caster, int level, float amp, double rad,
                                               int tick, Set<UUID> damaged) {
        // Ticks 0 to 99 at most, one task each.
        if (tick >= 100 || !caster.m_6084_()) return;
        Runnable task = () -> {
            if (!caster.m_6084_()) return;
            Level world = caster.m_9236_();
            // Pulses on ticks 10, 20, ..., 90, nine in all. The box is the caster's bounding box
            // grown by rad sideways and 4 vertically, so it moves with the caster.
            if (tick % 10 == 0 && tick > 0) {
                AABB aoe = caster.m_20191_().m_82377_(rad, 4.0, rad);
                List<LivingEntity> entities = world.m_6443_(LivingEntity.class, aoe,
                        e -> e.m_6084_() && e != caster);
                for (LivingEntity target : entities) {
                    if (!damaged.contains(target.m_20148_())) {
                        damaged.add(target.m_20148_());
                        StatManagerBypass.dealDamage(target, caster, amp, DamageTypeRegistry.earth(caster, null), DamageElement.EARTH);
                        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 2, false, false));
                    }
                }
                world.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                        SoundEvents.f_11913_, SoundSource.HOSTILE, 0.5f, 0.4f + tick * 0.003f);
            }
            if (tick % 2 == 0 && world instanceof ServerLevel serverLevel) {
                Vec3 center = caster.m_20182_();
                for (int i = 0; i < 8; i++) {
                    // Offsets fall in [-rad, rad) on each horizontal axis; points whose block one
                    // below the caster fails m_60838_ just give fewer particles.
                    double rx = (world.f_46441_.m_188500_() - 0.5) * rad * 2;
                    double rz = (world.f_46441_.m_188500_() - 0.5) * rad * 2;
                    BlockPos pos = BlockPos.m_274561_(center.f_82479_ + rx, center.f_82480_ - 1, center.f_82481_ + rz);
                    if (world.m_8055_(pos).m_60838_(world, pos)) {
                        serverLevel.m_8767_(ParticleTypes.f_123755_,
                                center.f_82479_ + rx, center.f_82480_ + 0.5, center.f_82481_ + rz,
                                1, 0.2, 0.2, 0.2, 0.02);
                    }
                }
            }
            // Clearing on the same ticks that pulse lets each pulse damage entities an earlier
            // pulse already hit.
            if (tick % 10 == 0)
                damaged.clear();
            scheduleEarthquakeTick(caster, level, amp, rad, tick + 1, damaged);
        };
        ShockwaveScheduler.schedule(caster.m_20194_().m_129783_(), 0, task);
    }

    public static void scheduleTremorStep(LivingEntity caster, Vec3 direction, int level) {
        // Computed once and reused by every step, even if the caster turns.
        Vec3 perp = new Vec3(-direction.f_82481_, 0, direction.f_82479_);
        scheduleTremorStepTick(caster, level, direction, perp, 0, new HashSet<>());
    }

    private static void scheduleTremorStepTick(LivingEntity caster, int level, Vec3 direction, Vec3 perp,
                                               int step, Set<UUID> damaged) {
        // Twelve steps at most, each one direction length further out.
        if (step >= 12 || !caster.m_6084_()) return;
        Runnable task = () -> {
            if (!caster.m_6084_()) return;
            Level world = caster.m_9236_();
            Vec3 frontCenter = caster.m_20182_().m_82549_(direction.m_82490_(step + 1));
            double radius = 2.5;
            // Axis-aligned: 2.5 along x, 1.5 vertically and 1.0 along z, whatever way direction
            // points.
            AABB impact = new AABB(frontCenter, frontCenter).m_82377_(radius, 1.5, 1.0);
            List<LivingEntity> entities = world.m_6443_(LivingEntity.class, impact,
                    e -> e.m_6084_() && e != caster);
            for (LivingEntity target : entities) {
                if (!damaged.contains(target.m_20148_())) {
                    damaged.add(target.m_20148_());
                    // Depends only on level: level 5 gives 800.
                    float damage = 600 + level * 40;
                    StatManagerBypass.dealDamage(target, caster, damage, DamageTypeRegistry.earth(caster, null), DamageElement.EARTH);
                    // Adds half of direction plus 2.0 upward to the target's current motion
                    // instead of replacing it.
                    target.m_20256_(target.m_20184_()
                            .m_82549_(direction.m_82490_(0.5).m_82520_(0, 2.0, 0)));
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30 + level * 5, 1, false, false));
                }
            }
            // The five columns at i = 0 to 4 sit at -2.5, -1.5, -0.5, 0.5 and 1.5 perp lengths, so
            // the row is not centred on frontCenter.
            Vec3 start = frontCenter.m_82549_(perp.m_82490_(-radius));
            List<CrackedBlock> crackBlocks = new ArrayList<>();
            // The position-and-state constructor is not public, so it is reached through reflection
            try {
                Constructor<FallingBlockEntity> ctor = FallingBlockEntity.class
                        .getDeclaredConstructor(Level.class, double.class, double.class, double.class, BlockState.class);
                ctor.setAccessible(true);
                for (int i = 0; i < 5; i++) {
                    BlockPos pos = BlockPos.m_274561_(start.f_82479_ + perp.f_82479_ * i, frontCenter.f_82480_ - 1, start.f_82481_ + perp.f_82481_ * i);
                    if (!world.m_8055_(pos).m_60713_(Blocks.f_50752_)
                            && !world.m_8055_(pos).m_60713_(BlockRegistry.ELROE_LABYRINTH_ENTRANCE.get())
                            && !world.m_8055_(pos).m_60713_(BlockRegistry.ELROE_LABYRINTH_EXIT.get())
                            && world.m_8055_(pos).m_60838_(world, pos)) {
                        // A 15% chance per eligible column; with all five eligible, about 44% of
                        // steps (0.85 to the fifth) break nothing.
                        if (world.f_46441_.m_188501_() < 0.15f) {
                            BlockState state = world.m_8055_(pos);
                            // If newInstance then throws, the loop ends, but blocks recorded so
                            // far are still restored because addCrack runs after the catch.
                            crackBlocks.add(new CrackedBlock(pos, state));
                            ((ServerLevel) world).m_46961_(pos, false);
                            FallingBlockEntity fb = ctor.newInstance(world, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, state);
                            fb.f_31943_ = false;
                            fb.f_31942_ = 1;
                            fb.m_149650_();
                            double vy = 0.3 + world.f_46441_.m_188500_() * 0.3;
                            // Sideways push is 0.3 of direction, upward speed 0.3 to 0.6.
                            fb.m_20334_(direction.f_82479_ * 0.3, vy, direction.f_82481_ * 0.3);
                            ((ServerLevel) world).m_7967_(fb);
                        }
                    }
                }
            } catch (Exception e) {
                // If the constructor lookup fails, no block is removed in this step.
                AldeToMod.LOGGER.warn("FallingBlockEntity reflection failed", e);
            }
            // As in the fault line, thrown blocks come back after 100 + 10 * level ticks.
            if (!crackBlocks.isEmpty()) {
                addCrack(crackBlocks, 100 + level * 10, caster.m_20148_(), world.m_46472_());
            }

            // Only even steps play the sound.
            if (step % 2 == 0)
                world.m_6263_(null, frontCenter.f_82479_, frontCenter.f_82480_, frontCenter.f_82481_,
                        SoundEvents.f_12447_, SoundSource.HOSTILE, 1.0f, 0.5f);

            scheduleTremorStepTick(caster, level, direction, perp, step + 1, damaged);
        };
        ShockwaveScheduler.schedule(caster.m_20194_().m_129783_(), 0, task);
    }
}
