/*
 * Runs a charged "dark_magic" cannon. After the skill, level, mode-unlock, range and MP checks
 * pass, the goal pays MP, stops the mob and counts down a 200-tick cast, then starts the beam
 * through DarkWorldSkillData and enters an 80-tick cooldown. While casting it keeps facing the
 * target captured at start and broadcasts cast progress to nearby clients every 5 ticks, plus an
 * inactive state on completion or interruption. Debug forcing skips the cooldown, skill, level,
 * mode and target checks but still requires enough MP.
 */
package com.aldeto.mod.core.entity.earthdragon.goals;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.MobSkillRunner;
import com.aldeto.mod.core.logic.DarkWorldSkillData;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.network.MobCastingStatePacket;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public class DarkCannonGoal extends Goal implements DebugForceable {
    private static final int MODE = 3;
    private static final int CASTING_TIME = 200;
    private static final int SYNC_INTERVAL = 5;

    private final AldetoMob mob;
    private final String skillId = "dark_magic";
    private final int requiredLevel = 5;
    private final int cooldownTicks = 80;
    private final int mpCost = 710;
    private final double minRange = 5.0;
    private final double maxRange = 30.0;

    /**
     * Counted down by both start checks and ticks.
     */
    private int cooldownRemaining = 0;
    private int castingTicks = 0;
    private int ticksSinceSync = 0;
    private LivingEntity cachedTarget = null;

    private boolean isDebugForced = false;

    @Override
    public void setDebugForced(boolean forced) {
        this.isDebugForced = forced;
    }

    @Override
    public boolean isDebugForced() {
        return isDebugForced;
    }

    @Override
    public void resetCooldown() {
        this.cooldownRemaining = 0;
    }

    public DarkCannonGoal(AldetoMob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * An unregistered skill id counts as unlocked; otherwise the skill decides whether mode 3 is
     * open at the mob's level.
     */
    private boolean isSkillModeUnlocked() {
        Skill skill = SkillManager.getSkill(skillId).orElse(null);
        if (skill == null) return true;
        return skill.isModeUnlocked(MODE, mob.getMobLevel());
    }

    @Override
    public boolean m_8036_() {
        // When forced, the countdown still advances but no longer blocks.
        if (cooldownRemaining > 0) {
            cooldownRemaining--;
            if (!isDebugForced) return false;
        }
        // Refuses to restart while a cast is in progress.
        if (castingTicks > 0) return false;
        if (!isDebugForced && !MobSkillRunner.hasSkill(mob, skillId)) return false;
        if (!isDebugForced && MobSkillRunner.getSkillLevel(mob, skillId) < requiredLevel) return false;
        if (!isDebugForced && !isSkillModeUnlocked()) return false;

        LivingEntity target = getMobEntity().m_5448_();
        if (!isDebugForced && (target == null || !target.m_6084_())) return false;

        if (!isDebugForced) {
            // With forcing off the target is known to be non-null and alive here; its true
            // distance must lie between 5 and 30 blocks.
            double dist = mob.asEntity().m_20270_(target);
            if (dist > maxRange || dist < minRange) return false;
        }

        return canAffordResources();
    }

    @Override
    public boolean m_8045_() {
        return castingTicks > 0;
    }

    /**
     * Ticking on every game tick keeps the 200-tick cast and the 5-tick sync on real game time
     * rather than the goal selector's reduced rate.
     */
    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        consumeResources();
        castingTicks = CASTING_TIME;
        ticksSinceSync = 0;
        // Cached so the mob keeps facing the same entity for the whole cast even if its target
        // changes.
        cachedTarget = getMobEntity().m_5448_();
        getMobEntity().m_21573_().m_26573_();

        broadcastCastingState(true);
    }

    @Override
    public void m_8041_() {
        // Only an interrupted cast still has ticks left; a finished cast has already broadcast its
        // end in executeSkill.
        if (castingTicks > 0) {
            castingTicks = 0;
            broadcastCastingState(false);
        }
    }

    @Override
    public void m_8037_() {
        // A start during cooldown requires debug forcing; the cast then waits until the cooldown
        // runs out.
        if (cooldownRemaining > 0) {
            cooldownRemaining--;
            return;
        }
        if (cachedTarget != null && cachedTarget.m_6084_()) {
            getMobEntity().m_21563_().m_24960_(cachedTarget, 30.0F, 30.0F);
        }
        if (castingTicks > 0) {
            castingTicks--;
            ticksSinceSync++;

            // After the 5th tick castingTicks is 195, so the packet reports 5 elapsed; on the
            // 200th tick it syncs once more and then fires.
            if (ticksSinceSync >= SYNC_INTERVAL) {
                ticksSinceSync = 0;
                broadcastCastingState(true);
            }

            if (castingTicks == 0) {
                executeSkill();
            }
        }
    }

    private void executeSkill() {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = mob.getMobSkills().getOrDefault(skillId, 1);
        // Level 5 gives 900 damage.
        float damage = 800 + skillLevel * 20;

        Vec3 eyePos = mob.asEntity().m_146892_();
        Vec3 look = mob.asEntity().m_20154_();

        DarkWorldSkillData.startCannon(
                mob.asEntity().m_20148_(),
                eyePos,
                look,
                60,
                damage
        );

        broadcastCastingState(false);
        // The cooldown starts on completion, and later start checks count it down.
        cooldownRemaining = cooldownTicks;
    }

    private void broadcastCastingState(boolean active) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            // Elapsed is 0 at start (castingTicks 200) and 200 on completion or stop, because
            // castingTicks is already 0 by then.
            int elapsed = CASTING_TIME - castingTicks;
            MobCastingStatePacket.broadcastToNearby(
                    serverLevel,
                    mob.asEntity(),
                    mob.asEntity().m_19879_(),
                    skillId,
                    elapsed,
                    CASTING_TIME,
                    active,
                    true,
                    MODE
            );
        }
    }

    private Mob getMobEntity() {
        return (Mob) mob.asEntity();
    }

    private boolean canAffordResources() {
        int effectiveMp = mpCost;
        int mpLevel = mob.getMobSkills().getOrDefault("mp_minimized_consumption", 0);
        if (mpLevel > 0) {
            float reduction = switch (mpLevel) {
                case 1 -> 0.40f;
                case 2 -> 0.44f;
                case 3 -> 0.48f;
                case 4 -> 0.52f;
                case 5 -> 0.56f;
                case 6 -> 0.60f;
                case 7 -> 0.64f;
                case 8 -> 0.68f;
                case 9 -> 0.72f;
                default -> 0.75f;
            };
            // At level 10 or higher: 710 × 0.25 = 177.5, rounded up to 178; the result never drops
            // below 1.
            effectiveMp = Math.max(1, (int) Math.ceil(mpCost * (1.0f - reduction)));
        }
        // Affordability uses the reduced cost, while consumeResources passes the base 710 to
        // MobSkillRunner.
        return mob.getCurrentMP() >= effectiveMp;
    }

    private boolean consumeResources() {
        return MobSkillRunner.tryConsumeResources(mob, mpCost, 0);
    }
}
