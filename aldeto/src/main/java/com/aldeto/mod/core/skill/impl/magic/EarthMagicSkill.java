/*
 * Implements the five-mode Earth Magic active skill. It sets the gating rules, per-mode unlock
 * levels, casting times, MP costs, cooldowns and experience tuning. execute only runs when the
 * caster holds both an operation skill and a perception skill, then starts a magic charge.
 * completeExecution spends the resources and dispatches to one mode routine, each of which grants
 * experience adjusted by a title bonus. onTick drains MP while the Earth Bound toggle is on and
 * grants terrain_magic once earth_magic is maxed out. The charge hooks at the end reuse the same
 * damage and MP formulas.
 */
package com.aldeto.mod.core.skill.impl.magic;

import com.aldeto.mod.core.entity.others.EarthBallProjectileEntity;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.EarthSpikeHandler;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.util.ShockwaveScheduler;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Mode indices 1 to 5 follow the order of the addMode calls in the constructor, as the switch
 * comments in the methods below show. Any other index falls through to each switch's default.
 */
public class EarthMagicSkill extends Skill {

    /**
     * The mode order here must match the indices used by every switch in the class, so reordering
     * these calls changes which routine each mode runs.
     */
    public EarthMagicSkill() {
        super("earth_magic", "Earth Magic", new ResourceLocation("aldeto", "textures/gui/skills/earth_magic.png"), SkillType.ACTIVE, false, "Magic");
        addMode("Earth Ball");
        addMode("Earth Spear");
        addMode("Stone Pebble Rain");
        addMode("Earth Pillar");
        addMode("Earth Bound");
    }

    @Override
    public boolean execute(Player player, SkillInstance instance, int modeIndex) {
        // A caster with no capability data can never cast.
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        // height_of_occultism satisfies both requirements at once. The two listed skills are
        // checked through getSkillInstance, while that one is checked through hasSkill. For
        // example, holding detection plus precise_magic_power_operation passes.
        boolean hasOperation = data.getSkillInstance("magic_power_operation") != null
                || data.getSkillInstance("precise_magic_power_operation") != null
                || data.hasSkill("height_of_occultism");
        boolean hasPerception = data.getSkillInstance("magic_power_perception") != null
                || data.getSkillInstance("detection") != null
                || data.hasSkill("height_of_occultism");
        if (hasOperation && hasPerception) {
            // The charge is started only when the base execute succeeds and the caster is a
            // ServerPlayer, so no charge state is created for a rejected or non-server cast.
            boolean result = super.execute(player, instance, modeIndex);
            if (result && player instanceof ServerPlayer sp) {
                startMagicCharge(sp, instance, modeIndex);
            }
            return result;
        }
        player.m_5661_(Component.m_237113_("§cEarth Magic requires active Magic Power Operation and Magic Perception!"), true);
        return false;
    }

    // Mode 1: Earth Ball - immediate effect, no casting time needed
    // Mode 2: Earth Spear - requires level 3, has casting time
    // Mode 3: Stone Pebble Rain - requires level 5, has casting time
    @Override
    public boolean isModeUnlocked(int modeIndex, int skillLevel) {
        // Unlisted indices, including mode 1, are always unlocked. At skill level 6, for example,
        // modes 1 to 3 pass, but mode 4 still needs level 7.
        return switch (modeIndex) {
            case 2 -> skillLevel >= 3;   // Earth Spear unlocked at level 3
            case 3 -> skillLevel >= 5;   // Stone Pebble Rain unlocked at level 5
            case 4 -> skillLevel >= 7;   // Earth Pillar unlocked at level 7
            case 5 -> skillLevel >= 9;   // Earth Bound unlocked at level 9
            default -> true;              // Mode 1 always unlocked
        };
    }

    @Override
    public int getCastingTime(int modeIndex, int skillLevel) {
        // Values are in ticks, the same unit as the cooldowns below. Mode 5 takes 100 ticks, the
        // longest by far, while Earth Ball takes 0.
        return switch (modeIndex) {
            case 1 -> 0;  // Earth Ball is instant
            case 2 -> 10; // Earth Spear casting time
            case 3 -> 15; // Stone Pebble Rain casting time
            case 4 -> 5;  // Earth Pillar casting time
            case 5 -> 100; // Earth Bound casting time (5 seconds)
            default -> 0;
        };
    }

    @Override
    public boolean shouldClearActionBarOnCastComplete(int modeIndex) {
        // Returns true only for mode 1 and for unknown indices. The four cast-timed modes keep the
        // action bar after the cast completes.
        return !(modeIndex == 2 || modeIndex == 3 || modeIndex == 4 || modeIndex == 5);
    }

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // A null instance is costed as level 1. At level 4, Earth Spear costs 10 + 4 × 2 = 18. The
        // floor of 5 only matters for low or negative levels; at level 0, for example, Earth Ball
        // works out to exactly 5.
        int skillLevel = instance != null ? instance.getLevel() : 1;
        int baseModeCost = switch (modeIndex) {
            case 1 -> 5 + skillLevel;         // Earth Ball
            case 2 -> 10 + skillLevel * 2;    // Earth Spear
            case 3 -> 15 + skillLevel * 3;    // Stone Pebble Rain
            case 4 -> 20 + skillLevel * 4;    // Earth Pillar
            case 5 -> 30 + skillLevel * 5;    // Earth Bound
            default -> 5;
        };
        return Math.max(5, baseModeCost);
    }

    @Override
    public int minCastingTime(SkillInstance instance, int modeIndex, int subModeIndex, LivingEntity caster) {
        // The same 2 is returned for every mode, instance and caster.
        return 2;
    }

    @Override
    public int getCooldown(int modeIndex, int skillLevel) {
        // Earth Bound's 40 is shorter than Earth Pillar's 60, even though Earth Bound has the
        // higher unlock level and cost.
        return switch (modeIndex) {
            case 1 -> 10;    // Earth Ball: 0.5 sec cooldown
            case 2 -> 20;    // Earth Spear: 1 sec cooldown
            case 3 -> 30;    // Stone Pebble Rain: 1.5 sec cooldown
            case 4 -> 60;    // Earth Pillar: 3 sec cooldown
            case 5 -> 40;    // Earth Bound: 2 sec cooldown
            default -> 20;
        };
    }

    @Override
    public int getBaseCost() {
        return 400;
    }

    @Override
    public float getBaseGain() {
        return 12;
    }

    @Override
    public float getBaseExp() {
        return 100;
    }

    @Override
    public float getGrowthRate() {
        return 1.55f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.3f;
    }

    @Override
    public float getTypeModifier() {
        return 1.25f;
    }

    /**
     * The impact grows by 0.25 per mode index and is capped at 3.0, a cap only reached at index 8
     * or above. Mode 3 gives 1.75, which times the base gain of 12 is 21 experience.
     */
    public float calculateActionImpact(int modeIndex) {
        float impact = 1.0f + (modeIndex * 0.25f);
        return Math.min(impact, 3.0f);
    }

    // ========== TITLE BONUS ==========

    protected int applyTitleBonus(int baseExp, Player player) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return baseExp;

        float bonus = 1.0f;
        if (data.hasTitle("Ruler of Wisdom")) {
            bonus += 0.1f;
        }
        return Math.round(baseExp * bonus);
    }

    // ========== COMPLETE EXECUTION ==========

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // This rejects a null player and stops when the level check on the player's world is true,
        // so mode effects and resource spending run only where that check fails.
        if (player == null || player.m_9236_().m_5776_()) {
            return false;
        }
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        // Resources are taken before the mode switch, so a failed payment cancels the effect. A
        // successful payment is not refunded by anything here.
        if (!super.consumeResources(player, instance, modeIndex)) {
            return false;
        }

        Level level = player.m_9236_();
        // A null instance is treated as level 1 for every mode formula, matching getMpCost.
        int skillLevel = instance != null ? instance.getLevel() : 1;

        switch (modeIndex) {
            case 1 -> executeMode1EarthBall(player, level, skillLevel, instance);
            case 2 -> {
                executeMode2EarthSpear(player, level, skillLevel, instance);
            }
            case 3 -> executeMode3StonePebbleRain(player, level, skillLevel, instance);
            case 4 -> executeMode4EarthPillar(player, level, skillLevel, instance);
            // Earth Bound takes the capability data fetched above instead of the level, because it
            // only flips a flag.
            case 5 -> executeMode5EarthBound(player, data, instance);
            default -> { return false; }
        }

        return true;
    }

    private void executeMode1EarthBall(Player player, Level level, int skillLevel, SkillInstance instance) {
        PlayerSpiderData data = SpiderCapability.get(player);
        int magic = data != null ? data.getMagic() : 0;
        // A charged total above zero replaces the level formula completely and is not added to it.
        // With no charge at level 4, damage is 15 + 4 × 1.5 = 21.
        float baseDamage = 15.0f + (skillLevel * 1.5f);
        float chargedDamage = instance != null ? instance.getChargedTotalDamage() : 0f;
        float damage = chargedDamage > 0f ? chargedDamage : baseDamage;

        Vec3 eyePos = player.m_20299_(1.0f);
        Vec3 lookVec = player.m_20252_(1.0f);
        // The ball spawns half a block ahead of the eye along the look direction, so it starts in
        // front of the caster and not inside their head.
        Vec3 spawnPos = eyePos.m_82549_(lookVec.m_82490_(0.5));
        EarthBallProjectileEntity ball = new EarthBallProjectileEntity(level, player, damage, 1.2f, 0.3f);
        ball.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
        ball.m_6686_(lookVec.f_82479_, lookVec.f_82480_, lookVec.f_82481_, 1.2f, 0.0f);
        level.m_7967_(ball);

        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12447_, SoundSource.PLAYERS, 1.0f, 1.2f);

        // Experience is granted after the projectile is spawned, whether or not it ever hits
        // anything.
        int expReward = Math.round(getBaseGain() * calculateActionImpact(1));
        expReward = applyTitleBonus(expReward, player);
        if (instance != null) {
            instance.addExperience(expReward, player);
        }
        player.m_5661_(Component.m_237113_("§6[Earth Magic] §fEarth Ball fired! (+ " + expReward + " EXP)"), true);
    }

    private void executeMode2EarthSpear(Player player, Level level, int skillLevel, SkillInstance instance) {
        Vec3 eyePos = player.m_20299_(1.0f);
        Vec3 lookVec = player.m_20252_(1.0f);

        double range = 15.0;
        Vec3 targetVec = eyePos.m_82549_(lookVec.m_82490_(range));

        // The block ray runs from the eye for up to 15 blocks and ignores fluids.
        HitResult hitResult = level.m_45547_(new ClipContext(eyePos, targetVec, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));

        Entity targetEntity = null;
        // A miss sets the block distance to Double.MAX_VALUE, so any entity crossed by the ray
        // counts as closer than the block. Block and entity distances come from the same call, so
        // they compare directly.
        double blockDist = hitResult.m_6662_() != HitResult.Type.MISS ? eyePos.m_82557_(hitResult.m_82450_()) : Double.MAX_VALUE;
        double closestEntityDist = blockDist;

        // The candidate search box covers the whole ray and is grown by 1. Each candidate's own
        // box is grown by 0.3 before the segment test, so a near miss still selects it.
        AABB rayAABB = new AABB(eyePos, targetVec).m_82400_(1.0);
        for (Entity entity : level.m_6443_(Entity.class, rayAABB, e -> e.m_6084_() && e != player && e instanceof LivingEntity)) {
            AABB entityBB = entity.m_20191_().m_82400_(0.3);
            Optional<Vec3> hit = entityBB.m_82371_(eyePos, targetVec);
            if (hit.isPresent()) {
                double dist = eyePos.m_82557_(hit.get());
                // Only an entity strictly nearer than the block hit, or nearer than the best
                // entity so far, is taken. An entity behind a wall is ignored, and the nearest one
                // along the ray wins.
                if (dist < closestEntityDist) {
                    closestEntityDist = dist;
                    targetEntity = entity;
                }
            }
        }

        Vec3 spikePosVec;
        // The spike target is chosen in priority order: the chosen entity's position, then the
        // exact block hit point, then the ray end 15 blocks out when nothing was hit.
        if (targetEntity != null) {
            spikePosVec = new Vec3(targetEntity.m_20185_(), targetEntity.m_20186_(), targetEntity.m_20189_());
        } else if (hitResult.m_6662_() == HitResult.Type.BLOCK) {
            spikePosVec = hitResult.m_82450_();
        } else {
            spikePosVec = targetVec;
        }

        int curvingDir = 0;
        if (targetEntity != null) {
            // The direction to the target is taken between the two entities' positions and
            // normalized. The side vector is the cross product of the look vector and world up, so
            // it is horizontal.
            Vec3 toTarget = targetEntity.m_20182_().m_82546_(player.m_20182_()).m_82541_();
            Vec3 right = lookVec.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            double dot = toTarget.m_82526_(right);
            // The dot product picks a side of -1 or 1 only beyond a dead zone of ±0.2. A target
            // almost straight ahead, or no target at all, leaves the direction at 0.
            if (dot < -0.2) curvingDir = -1;
            else if (dot > 0.2) curvingDir = 1;
        }

        // With no charge at level 5, damage is 30 + 15 = 45.
        float baseDamage = 30.0f + (skillLevel * 3.0f);
        PlayerSpiderData data = SpiderCapability.get(player);
        float chargedDamage = instance != null ? instance.getChargedTotalDamage() : 0f;
        float damage = chargedDamage > 0f ? chargedDamage : baseDamage;

        // The spike is only spawned on a ServerLevel, while the sound and experience below still
        // apply on any level that reaches this point.
        if (level instanceof ServerLevel serverLevel) {
            EarthSpikeHandler.spawnSpike(serverLevel, spikePosVec.f_82479_, spikePosVec.f_82480_, spikePosVec.f_82481_, damage, curvingDir, player);
        }

        level.m_6263_(null, spikePosVec.f_82479_, spikePosVec.f_82480_, spikePosVec.f_82481_,
                SoundEvents.f_12447_, SoundSource.PLAYERS, 1.0f, 0.8f);

        int expReward = Math.round(getBaseGain() * calculateActionImpact(2));
        expReward = applyTitleBonus(expReward, player);
        if (instance != null) {
            instance.addExperience(expReward, player);
        }
        player.m_5661_(Component.m_237113_("§6[Earth Magic] §fEarth Spear summoned! (+ " + expReward + " EXP)"), true);
    }

    private void executeMode3StonePebbleRain(Player player, Level level, int skillLevel, SkillInstance instance) {
        // The count is 3 + level / 3 using integer division, capped at 5. Levels 1 and 2 give 3
        // pebbles, level 3 gives 4, and level 6 and above give 5.
        int count = Math.min(5, 3 + skillLevel / 3);
        Vec3 eyePos = player.m_20299_(1.0f);
        Vec3 lookVec = player.m_20252_(1.0f);

        for (int i = 0; i < count; i++) {
            // Each offset is a uniform value in [-0.14, 0.14). The offsets rotate the look vector
            // about two axes, and the result is renormalized to unit length.
            double yawOffset = (level.f_46441_.m_188500_() - 0.5) * 0.28;
            double pitchOffset = (level.f_46441_.m_188500_() - 0.5) * 0.28;
            Vec3 direction = lookVec.m_82524_((float) yawOffset).m_82496_((float) pitchOffset).m_82541_();

            float baseDamage = 6.0f + (skillLevel * 0.6f);
            PlayerSpiderData data = SpiderCapability.get(player);
            // The charged total, when present, applies to every pebble, not split between them.
            // Five pebbles therefore each carry the full charged amount.
            float chargedDamage = instance != null ? instance.getChargedTotalDamage() : 0f;
            float damage = chargedDamage > 0f ? chargedDamage : baseDamage;

            EarthBallProjectileEntity pebble = new EarthBallProjectileEntity(level, player, damage, 1.0f, 0.1f);
            pebble.m_6034_(eyePos.f_82479_, eyePos.f_82480_, eyePos.f_82481_);
            // The velocity is set directly to the unit direction, with no inaccuracy argument. The
            // spread comes only from the random rotations above.
            pebble.m_20256_(direction.m_82490_(1.0));
            level.m_7967_(pebble);
        }

        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12442_, SoundSource.PLAYERS, 1.0f, 0.8f);

        int expReward = Math.round(getBaseGain() * calculateActionImpact(3));
        expReward = applyTitleBonus(expReward, player);
        if (instance != null) {
            instance.addExperience(expReward, player);
        }
        player.m_5661_(Component.m_237113_("§6[Earth Magic] §fStone Pebble Rain! " + count + " pebbles launched! (+ " + expReward + " EXP)"), true);
    }

    private void executeMode4EarthPillar(Player player, Level level, int skillLevel, SkillInstance instance) {
        double baseX = player.m_20185_();
        double baseY = player.m_20186_();
        double baseZ = player.m_20189_();
        BlockPos[] pillarPositions = new BlockPos[3];
        boolean[] placed = new boolean[3];

        for (int i = 0; i < 3; i++) {
            // The three positions are the caster's feet block and the two blocks stacked above it.
            pillarPositions[i] = BlockPos.m_274561_(baseX, baseY + i, baseZ);
            // A position is filled only when the state check on its current block passes. placed
            // records whether the set call reported success, which the scheduled cleanup relies
            // on.
            if (level.m_8055_(pillarPositions[i]).m_60795_()) {
                placed[i] = level.m_7731_(pillarPositions[i], Blocks.f_50493_.m_49966_(), 3);
            }
        }

        // The caster is moved 3 blocks up, onto the top of the three-block column.
        player.m_6021_(baseX, baseY + 3.0, baseZ);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12447_, SoundSource.PLAYERS, 1.0f, 0.6f);

        if (level instanceof ServerLevel serverLevel) {
            // Runs 60 ticks (3 s) later. The lambda reads the arrays captured here. Only blocks
            // filled by this cast that are still this block type are removed, and they drop
            // nothing, so a block that was there before or replaced in the meantime is kept.
            ShockwaveScheduler.schedule(serverLevel.m_7654_().m_129783_(), 60, () -> {
                    for (int i = 0; i < pillarPositions.length; i++) {
                        BlockPos pos = pillarPositions[i];
                        if (placed[i] && level.m_8055_(pos).m_60713_(Blocks.f_50493_)) {
                            level.m_46961_(pos, false);
                        }
                    }
                }
            );
        }

        int expReward = Math.round(getBaseGain() * calculateActionImpact(4));
        expReward = applyTitleBonus(expReward, player);
        if (instance != null) {
            instance.addExperience(expReward, player);
        }
        player.m_5661_(Component.m_237113_("§6[Earth Magic] §fEarth Pillar raised! (+ " + expReward + " EXP)"), true);
    }

    private void executeMode5EarthBound(Player player, PlayerSpiderData data, SkillInstance instance) {
        // Data is always non-null when reached from completeExecution; this check guards direct
        // calls.
        if (data == null) return;

        boolean isActive = data.isEarthBoundActive();
        // Casting toggles the flag, so a second cast turns Earth Bound off. The per-second MP
        // drain happens in onTick, not here.
        data.setEarthBoundActive(!isActive);

        if (!isActive) {
            player.m_5661_(Component.m_237113_("§6[Earth Magic] §aEarth Bound activated! No knockback."), true);
        } else {
            player.m_5661_(Component.m_237113_("§6[Earth Magic] §7Earth Bound deactivated."), true);
        }
    }

    @Override
    public List<String> getEvolutionChain() {
        // The chain lists seismic_magic before terrain_magic, but the automatic upgrade in onTick
        // only grants terrain_magic.
        return List.of("seismic_magic", "terrain_magic");
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // The evolution check runs on every server-side tick. It fires once the instance is at max
        // level with experience at or above the requirement. Repeat firings return early once
        // terrain_magic is owned.
        if (!player.m_9236_().f_46443_) {
            // Automatic evolution to terrain magic at max level
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                SkillInstance instance = data.getSkillInstance("earth_magic");
                if (instance != null && instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
                    evolveToTerrainMagic(player, data, instance);
                }
            });
        }

        // The Earth Bound upkeep below is server-side only and needs capability data.
        if (player.m_9236_().f_46443_) return;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        if (data.isEarthBoundActive()) {
            SkillInstance instance = data.getSkillInstance("earth_magic");
            // A missing or disabled earth_magic instance switches Earth Bound off without charging
            // MP.
            if (instance == null || !instance.isEnabled()) {
                data.setEarthBoundActive(false);
                return;
            }

            // The drain runs when the player's tick count is a multiple of 20. The cost uses this
            // method's level argument, with a minimum of 1. At level 4, 2 + 4 = 6 MP is taken
            // every 20 ticks.
            if (player.f_19797_ % 20 == 0) {
                int mpCost = Math.max(1, 2 + level);
                // A failed payment switches the toggle off and shows a message. A successful one
                // grants 1 experience.
                if (!data.consumeMP(mpCost)) {
                    data.setEarthBoundActive(false);
                    player.m_5661_(Component.m_237113_("§6[Earth Magic] §7Earth Bound deactivated (out of MP)"), true);
                    return;
                }
                if (instance != null) {
                    instance.addExperience(1, player);
                }
            }
        }
    }

    private void evolveToTerrainMagic(Player player, PlayerSpiderData data, SkillInstance instance) {
        // This guard makes the evolution idempotent, because onTick calls here every tick while
        // the condition holds.
        if (data.hasSkill("terrain_magic")) return;

        data.addSkill("terrain_magic", 1);

        // The announcement and markDirty happen only for a ServerPlayer. The added skill itself is
        // stored for any player. The message text always says LV. 10, whatever the actual max
        // level is.
        if (player instanceof ServerPlayer sp) {
            var separator = Component.m_237113_("----------------------------------------").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            var title = Component.m_237113_("SKILL PROFICIENCY REACHED.").m_130940_(ChatFormatting.GREEN);
            var change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Earth Magic: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS UNLOCKED "))
                    .m_7220_(Component.m_237113_("[Terrain Magic: LV. 1]").m_130940_(ChatFormatting.GREEN));

            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);

            // The capability is marked dirty after terrain_magic is added.
            SpiderCapability.markDirty(sp);
        }
    }

    @Override
    public String getDescription() {
        // This summary is fixed text and is not derived from the mode switches.
        return "Earth-based magic skill with 5 modes: projectiles, ground spikes, pebble bursts, pillar mobility, and earth bound.";
    }

    @Override
    public List<String> getBehavior() {
        // Every number in these lines is typed by hand. When the cost, damage, count, casting-time
        // or drain formulas above change, these lines must be updated too.
        return List.of(
            "Earth magic skill with 4 modes",
            "  • Requires: Magic Power Operation + Magic Perception (or Detection)",
            "",
            "Mode 1 - Earth Ball: Instant projectile",
            "  • MP Cost: (5 + level)",
            "  • Damage: (15 + level * 1.5)",
            "  • Cooldown: 10 ticks",
            "",
            "Mode 2 - Earth Spear: Ground spike under target",
            "  • MP Cost: (10 + level * 2)",
            "  • Casting time: 10 ticks",
            "  • Damage: (30 + level * 3)",
            "  • Range: 15 blocks",
            "  • Curves toward target from left/right",
            "  • Level required: 3",
            "",
            "Mode 3 - Stone Pebble Rain: Burst of projectiles",
            "  • MP Cost: (15 + level * 3)",
            "  • Casting time: 15 ticks",
            "  • Count: 3 + level/3 (max 5)",
            "  • Damage per pebble: (6 + level * 0.6)",
            "  • Level required: 5",
            "",
            "Mode 4 - Earth Pillar: Self-buff/mobility",
            "  • MP Cost: (20 + level * 4)",
            "  • Casting time: 5 ticks",
            "  • Raises 3-block pillar, lifts caster 3 blocks",
            "  • Pillar crumbles after 3 seconds",
            "  • Level required: 7",
            "",
            "Mode 5 - Earth Bound: Toggle knockback immunity",
            "  • MP Cost: (30 + level * 5)",
            "  • Casting time: 100 ticks (5 seconds)",
            "  • While active: drains (2 + level) MP per second",
            "  • Grants complete immunity to knockback",
            "  • Deactivates automatically if MP runs out",
            "  • Level required: 9",
            "",
            "Charge System (requires Magic Power Operation or Precise):",
            "  • Hold right-click with empty hands after casting to pour MP for bonus damage",
            "  • Tier 1: 1% Magic/sec, 10% Magic max cap",
            "  • Tier 2: Configurable rate, Level x 10% x Magic max cap",
            "  • Out of MP: charge stops and damage is finalized immediately",
            "",
            "Title Bonus: +10% EXP (Ruler of Wisdom)"
        );
    }

    // ========== MAGIC CHARGE API ==========

    @Override
    public boolean supportsCharging() { return true; }

    @Override
    public float getBaseDamageForCharge(SkillInstance instance, int modeIndex) {
        // These formulas duplicate the base damage in the mode routines and must change together
        // with them. Modes 4 and 5 deal no damage, so their charge base is 0. A null instance
        // counts as level 1.
        int s = instance != null ? instance.getLevel() : 1;
        return switch (modeIndex) {
            case 1 -> 15.0f + (s * 1.5f);
            case 2 -> 30.0f + (s * 3.0f);
            case 3 -> 6.0f + (s * 0.6f);
            case 4, 5 -> 0.0f;
            default -> 0.0f;
        };
    }

    @Override
    public int getBaseMpCostForCharge(SkillInstance instance, int modeIndex) {
        // The charge base MP is exactly the normal mode cost, including the floor of 5.
        return getMpCost(instance, modeIndex);
    }
}
