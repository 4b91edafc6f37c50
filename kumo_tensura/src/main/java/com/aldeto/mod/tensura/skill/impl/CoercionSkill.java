/*
 * Casts a forward sonic wave on the server that inflicts Fear on living entities inside a 20-block
 * tube of radius 1.5 running from the caster's eyes. completeExecution spends the skill's
 * resources, plays a sound and spawns a CoercionWaveEntity for the visual. It then gathers
 * candidates with a box query filtered by isValidTarget and isInTube, and asks
 * calculateFearAmplifier for each target's strength based on its threat relative to the caster.
 * Duration, MP cost and cooldown all scale with the SkillInstance level, and each cast feeds
 * experience back into that instance before reporting counts to the caster.
 */
package com.aldeto.mod.tensura.skill.impl;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.ExpManager;
import com.aldeto.mod.core.logic.effect.EffectHelper;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.core.skill.impl.leadership.CooperationSkill;
import com.aldeto.mod.core.skill.impl.passive.ConcealmentSkill;
import com.aldeto.mod.data.EffectRegistry;
import com.aldeto.mod.tensura.KumoAddonTensura;
import com.aldeto.mod.tensura.entity.CoercionWaveEntity;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Coercion Skill
 *
 * Projects a tube of sonic pressure forward, applying Fear to weaker targets
 * inside the tube. Effect potency scales with skill level and is reduced by
 * how much stronger the target is compared to the user.
 *
 * Fear lasts for (100 + level × 20) ticks,
 * and the amplifier ranges from 1 to maxLevel (max is reached at same or lower threat).
 *
 * Range: 20 blocks, Tube radius: 1.5 blocks.
 *
 * Threat-based scaling:
 *   - Target weaker or equal: full amplifier (= skill level)
 *   - Target 50% stronger (threat ratio 1.5x): amplifier × 0.5
 *   - Target 100% stronger (threat ratio 2x): no fear effect
 */
public class CoercionSkill extends Skill {

    public static final String SKILL_ID = "coercion";

    /**
     * TUBE_RANGE sets how far the segment reaches from the eye along the look direction;
     * TUBE_RADIUS both pads the search box and bounds the perpendicular distance checked in
     * isInTube.
     */
    private static final double TUBE_RANGE = 20.0;
    private static final double TUBE_RADIUS = 1.5;
    /**
     * Duration adds 20 ticks per level to this base, so level 1 gives 120 ticks and level 10 gives
     * 300.
     */
    private static final int FEAR_DURATION_BASE = 100; // ticks

    public CoercionSkill() {
        super(
                SKILL_ID,
                "Coercion",
                new ResourceLocation("kumo_tensura", "textures/gui/skills/coercion.png"),
                SkillType.ACTIVE,
                false,
                "Other"
        );
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Returns true without acting when the level flag is set; the real work happens only when
        // the level is a ServerLevel, and a null instance fails the cast.
        if (player.m_9236_().f_46443_) return true;
        if (instance == null) return false;

        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return false;

        // Resources are consumed here, ahead of the capability lookup; if consumeResources reports
        // failure the cast stops with nothing spawned or applied.
        if (!consumeResources(player, instance, modeIndex)) return false;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        int level = instance.getLevel();

        Vec3 eyePos = player.m_146892_();
        // The look vector is normalized, so scaling it by TUBE_RANGE puts tubeEnd exactly 20
        // blocks from the eye whatever the pitch.
        Vec3 lookVec = player.m_20252_(1.0F).m_82541_();
        Vec3 tubeEnd = eyePos.m_82549_(lookVec.m_82490_(TUBE_RANGE));

        serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12554_, SoundSource.PLAYERS, 2.0F, 0.6F);

        // Visual wave travelling along the tube
        serverLevel.m_7967_(new CoercionWaveEntity(
                KumoAddonTensura.COERCION_WAVE.get(), serverLevel, eyePos, lookVec));

        // Axis-aligned box spanning both tube ends plus the radius on every side; it is only a
        // coarse filter for the entity query, since for a diagonal tube the box holds far more
        // space than the tube itself.
        AABB tubeBox = new AABB(
                Math.min(eyePos.f_82479_, tubeEnd.f_82479_) - TUBE_RADIUS,
                Math.min(eyePos.f_82480_, tubeEnd.f_82480_) - TUBE_RADIUS,
                Math.min(eyePos.f_82481_, tubeEnd.f_82481_) - TUBE_RADIUS,
                Math.max(eyePos.f_82479_, tubeEnd.f_82479_) + TUBE_RADIUS,
                Math.max(eyePos.f_82480_, tubeEnd.f_82480_) + TUBE_RADIUS,
                Math.max(eyePos.f_82481_, tubeEnd.f_82481_) + TUBE_RADIUS
        );

        // Candidates exclude the caster and entities failing the m_6084_ check; isInTube then
        // tests each entity's bounding-box center, so an entity whose box grazes the tube but
        // whose center lies more than 1.5 blocks off the axis is not hit.
        List<LivingEntity> targets = serverLevel.m_6443_(
                LivingEntity.class, tubeBox,
                e -> e != player
                        && e.m_6084_()
                        && isValidTarget(player, e)
                        && isInTube(eyePos, tubeEnd, e.m_20191_().m_82399_(), TUBE_RADIUS)
        );

        // The caster's threat is read once and shared by every amplifier calculation in the loop.
        float userThreat = ExpManager.getThreat(player);

        int fearCount = 0;
        int weakenedCount = 0;
        int resistedCount = 0;

        for (LivingEntity target : targets) {
            int fearAmplifier = calculateFearAmplifier(level, userThreat, target);

            // Targets given an amplifier of zero are tallied as resisted only when their threat
            // exceeds the caster's; the threat is fetched again here rather than reused from
            // calculateFearAmplifier.
            if (fearAmplifier > 0) {
                // Example: level 5 gives 100 + 5 × 20 = 200 ticks.
                int duration = FEAR_DURATION_BASE + (level * 20); // ticks
                EffectHelper.applyEffect(player, target, EffectRegistry.FEAR.get(), duration, fearAmplifier, false, true, true);

                fearCount++;

                float targetThreat = ExpManager.getThreat(target);
                if (targetThreat > userThreat) weakenedCount++;
            } else {
                float targetThreat = ExpManager.getThreat(target);
                if (targetThreat > userThreat) resistedCount++;
            }
        }

        // Experience is 5 per feared target plus 2 per level, never below 1; for example level 3
        // fearing two targets gives 10 + 6 = 16.
        instance.addExperience(Math.max(1, fearCount * 5 + level * 2), player);

        // Feedback picks one of three outcomes: some targets feared (with an extra note when some
        // resisted), none feared but some resisted, or nothing eligible in the tube.
        if (fearCount > 0) {
            player.m_5661_(
                    Component.m_237113_("§5[Coercion] §fSonic intimidation wave! §d" + fearCount + " target(s) feared."), true);
            if (resistedCount > 0) {
                player.m_5661_(
                        Component.m_237113_("§5[Coercion] §7" + resistedCount + " stronger target(s) resisted the fear."), true);
            }
        } else if (resistedCount > 0) {
            player.m_5661_(
                    Component.m_237113_("§5[Coercion] §7No weaker targets — all targets are too strong."), true);
        } else {
            player.m_5661_(
                    Component.m_237113_("§5[Coercion] §7No valid targets in range."), true);
        }

        return true;
    }

    /**
     * Tests whether point lies in a finite cylinder from start to end: it projects the point onto
     * the unit axis, rejects projections behind start or past end (flat caps, no rounded ends),
     * then compares the distance from the axis foot to radius. Example: start at origin, end
     * (20,0,0) and point (5,1,0) give projection 5 and distance 1, so the point is inside for
     * radius 1.5. A tube shorter than 0.001 contains nothing.
     */
    private boolean isInTube(Vec3 start, Vec3 end, Vec3 point, double radius) {
        Vec3 tubeDir = end.m_82546_(start);
        double tubeLength = tubeDir.m_82553_();
        if (tubeLength < 0.001) return false;
        tubeDir = tubeDir.m_82541_();

        Vec3 toPoint = point.m_82546_(start);
        double projection = toPoint.m_82526_(tubeDir);
        if (projection < 0 || projection > tubeLength) return false;

        Vec3 projected = start.m_82549_(tubeDir.m_82490_(projection));
        double distance = projected.m_82554_(point);
        return distance <= radius;
    }

    /**
     * Maps the target-to-caster threat ratio to an amplifier: the full skill level at ratio 1 or
     * below, zero at 2 or above, and level × (2 − ratio) rounded to nearest in between. At level
     * 10, ratio 1.5 gives 5 and ratio 1.8 gives 2; at level 1, ratio 1.6 gives round(0.4) = 0, so
     * no Fear is applied. A caster threat of zero or less skips the division and grants the full
     * level.
     */
    private int calculateFearAmplifier(int skillLevel, float userThreat, LivingEntity target) {
        float targetThreat = ExpManager.getThreat(target);

        if (userThreat <= 0) return skillLevel; // nemamo threat podatke — ne oslabljuj

        float ratio = targetThreat / userThreat;

        if (ratio >= 2.0f) return 0; // 100%+ stronger — nema fear
        if (ratio <= 1.0f) return skillLevel; // slabiji ili isti — full fear

        // Linearno smanjenje od 1.0 do 2.0:
        // 1.0 = factor 1.0 (full)
        // 1.5 = factor 0.5 (half)
        // 2.0 = factor 0.0 (none)
        float reductionFactor = 2.0f - ratio;
        // The earlier returns already keep the factor strictly between 0 and 1, so this clamp only
        // guards the range.
        reductionFactor = Math.max(0, Math.min(1, reductionFactor));

        return Math.round(skillLevel * reductionFactor);
    }

    /**
     * Non-player entities always pass; players are excluded when CooperationSkill places them on
     * the caster's team or when their concealment level is 10 or more.
     */
    private boolean isValidTarget(Player owner, LivingEntity target) {
        if (target instanceof Player targetPlayer) {
            if (CooperationSkill.areInSameTeam(owner, targetPlayer)) return false;
            // Concealment Lv10 blokira Coercion
            int concealmentLevel = ConcealmentSkill.getConcealmentLevel(targetPlayer);
            if (concealmentLevel >= 10) return false;
        }
        return true;
    }

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex, Player player) {
        // A null instance is costed as level 1, giving 15 MP; level 10 costs 60.
        int level = instance != null ? instance.getLevel() : 1;
        return 10 + (level * 5);
    }

    @Override
    public int getCooldown(int modeIndex, int level) {
        // Drops 8 ticks per level: level 5 gives 80, and level 10 lands exactly on the 40-tick
        // floor.
        return Math.max(40, 120 - (level * 8)); // 120 -> 40 ticks
    }

    @Override
    public int getBaseCost() { return 200; }
    @Override
    public float getBaseGain() { return 10.0f; }
    @Override
    public int getMaxLevel() { return 10; }
    @Override
    public float getBaseExp() { return 75.0f; }
    @Override
    public float getGrowthRate() { return 1.5f; }
    @Override
    public float getDifficultyModifier() { return 1.3f; }
    @Override
    public float getTypeModifier() { return 1.1f; }

    @Override
    public String getDescription() {
        return "A commanding skill that projects a tube of sonic pressure forward, "
                + "striking fear into the hearts of weaker foes. "
                + "The potency of the fear effect scales with your skill level, "
                + "but is diminished by the target's relative threat — "
                + "stronger targets resist the mental assault proportionately.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Active Skill: Coercion",
                "",
                "Projects a tube of sonic pressure forward (20m range, 1.5m radius).",
                "Applies Fear effect to targets based on threat comparison.",
                "",
                "Threat-based scaling:",
                "  • Target weaker or equal: Fear amplifier = skill level",
                "  • Target 50% stronger (1.5x): Fear amplifier reduced by 50%",
                "  • Target 100% stronger (2x): No fear effect",
                "",
                "Fear Amplifier: Lv1 = 1 | Lv10 = 10",
                "  Each amplifier level reduces target stats (atk, def, mag, res, spd) by 2%, capped at 20%",
                "",
                "MP Cost: 10 + level x 5",
                "Cooldown: 120 - level x 8 ticks (min 40)",
                "Duration: (100 + level x 20) ticks",
                "",
                "EXP: 5 per target feared + 2 per level",
                "Max Level: 10"
        );
    }
}
