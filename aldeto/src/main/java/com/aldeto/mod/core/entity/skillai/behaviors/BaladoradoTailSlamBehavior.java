/*
 * Runs a timed tail-slam attack for a multipart mob. start walks the chain of body segments linked
 * by child ids and keeps up to the last five. tick then drives those segments through a 20-tick
 * rise, a single strike on tick 21, and a recovery that lasts until slamTick reaches
 * SLAM_DURATION. When no segments are found, tick instead does one area slam around the mob on
 * tick 10. The segment list and slamTick are shared by start, tick and stop; stop resets the
 * segments' pitch, clears the list and arms a 100-call cooldown.
 */
package com.aldeto.mod.core.entity.skillai.behaviors;

import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.entity.multipart.MultipartMonsterBody;
import com.aldeto.mod.core.entity.skillai.MobBehavior;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class BaladoradoTailSlamBehavior implements MobBehavior {
    private final GenericAldetoMob mob;
    /**
     * This counts down only inside canUse, once per call, so the wait after stop lasts 100 calls
     * of canUse rather than a fixed time.
     */
    private int cooldown = 0;
    private int slamTick = 0;
    /**
     * Once slamTick reaches 35, canContinueToUse turns false. start also sets slamTick to this
     * value to cancel a run.
     */
    private static final int SLAM_DURATION = 35;

    // Stores the tail segments we grabbed at the start
    private final List<MultipartMonsterBody> affectedSegments = new ArrayList<>();

    public BaladoradoTailSlamBehavior(GenericAldetoMob mob) { this.mob = mob; }

    @Override
    public boolean canUse() {
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        // The threshold matches the 10 SP that start spends.
        if (mob.getCurrentSPYellow() < 10) return false;

        LivingEntity target = ((Mob)mob.asEntity()).m_5448_();
        if (target == null || !target.m_6084_()) return false;
        return mob.asEntity().m_20280_(target) <= 49.0; // 7 block range
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = ((Mob)mob.asEntity()).m_5448_();
        return target != null && target.m_6084_() && slamTick < SLAM_DURATION;
    }

    @Override
    public void start() {
        this.slamTick = 0;
        this.affectedSegments.clear();

        // --- DYNAMIC SEGMENT SEARCH ---
        // Walk the whole multipart chain via the child ids, then keep the last 5 segments.
        
        Entity current = mob.asEntity();
        List<MultipartMonsterBody> chain = new ArrayList<>();
        
        // Each step reads the child id from the mob or from a segment. An id of -1, or an id that
        // does not resolve to a MultipartMonsterBody, ends the walk, so chain holds segments in
        // order from the one nearest the mob out to the tail.
        while (current != null && current.m_6084_()) {
            int childId = -1;
            if (current instanceof GenericAldetoMob generic) {
                childId = generic.getMultipartChildId();
            } else if (current instanceof MultipartMonsterBody body) {
                childId = body.getChildId();
            }

            if (childId == -1) {
                break;
            }

            Entity next = mob.asEntity().m_9236_().m_6815_(childId);
            if (next instanceof MultipartMonsterBody bodySegment) {
                chain.add(bodySegment);
                current = next;
            } else {
                break;
            }
        }

        // We want the 5 segments closest to the tail (the last 5 in the chain)
        int startIdx = Math.max(0, chain.size() - 5);
        // Example: a chain of 8 segments gives startIdx 3 and keeps indices 3 to 7; a chain of 3
        // gives startIdx 0 and keeps all of them.
        for (int i = startIdx; i < chain.size(); i++) {
            affectedSegments.add(chain.get(i));
        }

        // This action costs 10 SP
        if (!mob.consumeMobSP(10)) {
            // The segments were collected before the SP check, so the list is still filled here.
            // Ending via canContinueToUse leaves stop to reset and clear them.
            slamTick = SLAM_DURATION; // Force stop
            return;
        }
    }

    @Override
    public void tick() {
        LivingEntity target = ((Mob)mob.asEntity()).m_5448_();
        if (target == null) return;

        ((Mob)mob.asEntity()).m_21563_().m_24960_(target, 30, 30);
        // slamTick is raised before the phase checks, so the first tick after start counts as tick
        // 1 and the rise covers ticks 1 to 20.
        slamTick++;

        if (affectedSegments.isEmpty()) {
            // FALLBACK: If no tail segments found, use an area slam
            if (slamTick == 10) {
                performAoESlam();
            }
        } else {
            // TAIL SLAM Phases
            
            if (slamTick <= 20) {
                // RISE PHASE: staggered pitch (1s)
                float progress = (float) slamTick / 20.0f;
                for (int i = 0; i < affectedSegments.size(); i++) {
                    MultipartMonsterBody segment = affectedSegments.get(i);
                    // Segment 0 is deep in the body, Segment 4 is at the very end.
                    // Movement should get progressively higher.
                    float maxPitchOffset = (i + 1) * 2.5f;
                    segment.setAnimPitchOffset(maxPitchOffset * progress);
                }
            } else if (slamTick == 21) {
                // SMASH HAPPENS HERE
                mob.asEntity().m_5496_(SoundEvents.f_12313_, 1.5f, 0.5f);
                // Example: a getStatAttack of 40 gives 40 / 10 * 0.5 = 2.0 damage per victim.
                float slamDamage = mob.getStatAttack() / 10.0f * 0.5f;
                
                // Track damaged entities to avoid hitting one entity multiple times if multiple segments overlap
                Set<Entity> damagedTargets = new HashSet<>();

                for (MultipartMonsterBody segment : affectedSegments) {
                    segment.setAnimPitchOffset(-35.0f); // Slam down
                    
                    AABB hitBox = segment.m_20191_().m_82377_(1.5, 1.0, 1.5);
                    // The filter leaves out the mob itself and every MultipartMonsterBody, so no
                    // segment of any chain is struck by the slam.
                    List<LivingEntity> targetsInside = mob.asEntity().m_9236_().m_6443_(LivingEntity.class, hitBox, e -> e != mob.asEntity() && !(e instanceof MultipartMonsterBody));
                    
                    for (LivingEntity victim : targetsInside) {
                        if (damagedTargets.add(victim)) {
                            victim.m_6469_(victim.m_269291_().m_269333_(mob.asEntity()), slamDamage);
                            // The two direction arguments are the mob's x and z minus the victim's
                            // x and z.
                            victim.m_147240_(0.4, mob.asEntity().m_20185_() - victim.m_20185_(), mob.asEntity().m_20189_() - victim.m_20189_());
                        }
                    }
                }
            } else {
                // RECOVERY PHASE
                float progress = (float) (slamTick - 21) / 14.0f;
                for (MultipartMonsterBody segment : affectedSegments) {
                    float currentOffset = segment.getAnimPitchOffset();
                    segment.setAnimPitchOffset(Mth.m_14179_(progress, currentOffset, 0.0f));
                }
            }
        }
    }

    private void performAoESlam() {
        Vec3 pos = mob.asEntity().m_20182_();
        double radius = 4.0;
        // This builds a cube 8 blocks on a side, centred on the mob. Example: a mob at (10, 64,
        // 10) gives x and z from 6 to 14 and y from 60 to 68.
        AABB box = new AABB(pos.f_82479_ - radius, pos.f_82480_ - radius, pos.f_82481_ - radius,
                pos.f_82479_ + radius, pos.f_82480_ + radius, pos.f_82481_ + radius);

        // Example: an attack stat of 40 gives 40 / 10 * 0.8 = 3.2, which is more than the 2.0 a
        // tail strike deals.
        float damage = mob.getStatAttack() / 10.0f * 0.8f;
        
        List<LivingEntity> entities = mob.asEntity().m_9236_().m_6443_(LivingEntity.class, box, e -> e.m_6084_() && e != mob.asEntity());
        for (LivingEntity entity : entities) {
            entity.m_6469_(entity.m_269291_().m_269333_(mob.asEntity()), damage);
            
            // Push away from the slam center
            Vec3 knockDir = entity.m_20182_().m_82546_(pos).m_82541_();
            // The push is added to the victim's existing velocity rather than replacing it.
            entity.m_20256_(entity.m_20184_().m_82549_(knockDir.m_82490_(0.5)));
            entity.f_19864_ = true;
        }
        
        mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 1.5f, 0.4f);
    }

    @Override
    public void stop() {
        // Reset pitch on all affected segments
        for (MultipartMonsterBody segment : affectedSegments) {
            if (segment.m_6084_()) {
                segment.setAnimPitchOffset(0.0f);
            }
        }
        slamTick = 0;
        affectedSegments.clear();
        // This sets the wait that canUse counts down. Clearing slamTick and the list means the
        // next start begins from an empty state.
        this.cooldown = 100;
    }
}
