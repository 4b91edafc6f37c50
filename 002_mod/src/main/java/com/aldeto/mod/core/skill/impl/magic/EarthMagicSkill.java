/*
 * Defines a four-mode earth skill: Earth Ball, Earth Spear, Stone Pebble Rain and Earth Pillar.
 * execute only checks that the player holds a prerequisite pair of skills before deferring to the
 * base class. completeExecution spends resources through the base class, then dispatches by mode
 * index to one of four private routines. Every routine spawns its effect, plays a sound, adds
 * experience worked out from getBaseGain, calculateActionImpact and applyTitleBonus to the stored
 * earth_magic instance, and shows an action bar message. onTick grants terrain_magic once the
 * stored instance is at maximum level with full experience.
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

public class EarthMagicSkill extends Skill {

    public EarthMagicSkill() {
        super("earth_magic", "Earth Magic",
                new ResourceLocation("aldeto", "textures/gui/skills/earth_magic.png"), SkillType.ACTIVE, false, "Magic");
        // completeExecution dispatches index 1 to the Earth Ball routine through index 4 to the
        // Earth Pillar routine, so the mode numbers in the switches below follow this list.
        addMode("Earth Ball");
        addMode("Earth Spear");
        addMode("Stone Pebble Rain");
        addMode("Earth Pillar");
    }

    @Override
    public boolean execute(Player player, SkillInstance instance, int modeIndex) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;
        // Both requirements only test that a skill instance exists in the player's data, and
        // either of two ids satisfies each, so a player holding precise_magic_power_operation and
        // detection passes. Missing either one shows a warning and returns false without calling
        // the base execute.
        boolean hasOperation = data.getSkillInstance("magic_power_operation") != null || 
                               data.getSkillInstance("precise_magic_power_operation") != null;
        boolean hasPerception = data.getSkillInstance("magic_power_perception") != null || 
                                data.getSkillInstance("detection") != null;
        if (!hasOperation || !hasPerception) {
            player.m_5661_(Component.m_237113_("§cEarth Magic requires active Magic Power Operation and Magic Perception!"), true);
            return false;
        }
        return super.execute(player, instance, modeIndex);
    }

    @Override
    public boolean isModeUnlocked(int modeIndex, int level) {
        // Mode 1 and any index outside 2 to 4 are always unlocked, while modes 2, 3 and 4 need
        // skill level 3, 5 and 7. At level 4, for example, only modes 1 and 2 are available.
        return switch (modeIndex) {
            case 2 -> level >= 3;
            case 3 -> level >= 5;
            case 4 -> level >= 7;
            default -> true;
        };
    }

    @Override
    public int getCastingTime(int modeIndex, int level) {
        // Casting time depends only on the mode and is zero for mode 1 and unknown indices; the
        // level argument is ignored.
        return switch (modeIndex) {
            case 2 -> 10;
            case 3 -> 15;
            case 4 -> 5;
            default -> 0;
        };
    }

    @Override
    public boolean shouldClearActionBarOnCastComplete(int modeIndex) {
        // Keep the action bar message for modes 2-4
        return !(modeIndex == 2 || modeIndex == 3 || modeIndex == 4);
    }

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // Without an instance the cost is computed as if at level 1. Each mode multiplies the
        // level by its own number on top of its base, so level 4 in mode 3 costs 15 + 12 = 27.
        int skillLevel = instance != null ? instance.getLevel() : 1;
        int baseModeCost = switch (modeIndex) {
            case 1 -> 5 + skillLevel;
            case 2 -> 10 + (skillLevel * 2);
            case 3 -> 15 + (skillLevel * 3);
            case 4 -> 20 + (skillLevel * 4);
            default -> 5;
        };
        // The floor of 5 only binds for the default branch or a level below 1, because every
        // listed mode at level 1 already costs at least 6.
        return Math.max(5, baseModeCost);
    }

    @Override
    public int getCooldown(int modeIndex, int level) {
        // Cooldown depends only on the mode, and unknown indices get 20.
        return switch (modeIndex) {
            case 1 -> 10;
            case 2 -> 20;
            case 3 -> 30;
            case 4 -> 60;
            default -> 20;
        };
    }

    @Override
    public int getBaseCost() { return 400; }

    @Override
    public float getBaseGain() { return 12.0f; }

    @Override
    public float getBaseExp() { return 100.0f; }

    @Override
    public float getGrowthRate() { return 1.55f; }

    @Override
    public float getDifficultyModifier() { return 1.3f; }

    @Override
    public float getTypeModifier() { return 1.25f; }

    public float calculateActionImpact(int modeIndex) {
        // Adds 0.25 per mode index on top of 1.0 and caps the result at 3.0, a cap that modes 1 to
        // 4 never reach. Mode 3, for example, gives 1.75.
        return Math.min(1.0f + (modeIndex * 0.25f), 3.0f);
    }

    protected int applyTitleBonus(int baseExp, Player player) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return baseExp;
        // Only one title raises the factor, so a base of 18 becomes 18 × 1.1 = 19.8, rounded to
        // 20. Without player data the base passes through unchanged.
        float bonusFactor = 1.0f;
        if (data.hasTitle("Ruler of Wisdom")) bonusFactor += 0.10f;
        return Math.round(baseExp * bonusFactor);
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Returns false before any resources are touched when the player is null or the condition
        // on its level holds, so no effect runs in either case.
        if (player == null || player.m_9236_().m_5776_()) return false;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;
        // Resources are consumed before the mode switch, so a failure here stops the cast with
        // nothing spawned.
        if (!super.consumeResources(player, instance, modeIndex)) return false;

        Level level = player.m_9236_();
        // Without an instance the mode routines scale their damage and counts as if at level 1.
        int skillLevel = instance != null ? instance.getLevel() : 1;

        switch (modeIndex) {
            case 1: executeMode1EarthBall(player, level, skillLevel); break;
            case 2: executeMode2EarthSpear(player, level, skillLevel); break;
            case 3: executeMode3StonePebbleRain(player, level, skillLevel); break;
            case 4: executeMode4EarthPillar(player, level, skillLevel); break;
            default: return false;
        }
        return true;
    }

    private void executeMode1EarthBall(Player player, Level level, int skillLevel) {
        // Damage rises 1.5 per level, so level 4 deals 21. The spawn point sits half a block along
        // the look vector from the eye position, so the projectile does not start inside the
        // caster.
        float damage = 15.0f + (skillLevel * 1.5f);
        Vec3 eyePos = player.m_20299_(1.0f);
        Vec3 lookVec = player.m_20252_(1.0f);
        Vec3 spawnPos = eyePos.m_82549_(lookVec.m_82490_(0.5)); // Prevent clipping

        EarthBallProjectileEntity ball = new EarthBallProjectileEntity(level, player, damage, 1.2f, 0.3f);
        ball.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
        ball.m_6686_(lookVec.f_82479_, lookVec.f_82480_, lookVec.f_82481_, 1.2f, 0.0f);
        
        level.m_7967_(ball);

        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12447_, SoundSource.PLAYERS, 1.0f, 1.2f);

        SkillInstance instance = SpiderCapability.get(player).getSkillInstance("earth_magic");
        // The Mode 1 reward is 12 × 1.25 = 15, or 17 with the title after 16.5 is rounded. The
        // instance is fetched fresh from the player's data, so a missing earth_magic entry skips
        // the experience but still shows the message.
        int expReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(1)), player);
        if (instance != null) instance.addExperience(expReward, player);
        player.m_5661_(Component.m_237113_("§6[Earth Magic] §fEarth Ball fired! (+ " + expReward + " EXP)"), true);
    }

    private void executeMode2EarthSpear(Player player, Level level, int skillLevel) {
        Vec3 eyePos = player.m_20299_(1.0f);
        Vec3 lookVec = player.m_20252_(1.0f);
        double range = 15.0;

        // 1. Precise Raycast (Entity takes priority if it's closer)
        Vec3 targetVec = eyePos.m_82549_(lookVec.m_82490_(range));
        
        // Block Raycast
        HitResult hitResult = level.m_45547_(new ClipContext(eyePos, targetVec, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // Uses the distance to the block hit, or Double.MAX_VALUE on a miss so that any entity on
        // the ray wins. This value and the entity distances come from the same call on eyePos, so
        // they compare consistently.
        double blockDist = hitResult.m_6662_() != HitResult.Type.MISS ? eyePos.m_82557_(hitResult.m_82450_()) : Double.MAX_VALUE;

        // Entity Raycast
        Entity targetEntity = null;
        // Seeding the entity search with the block distance means only entities nearer than the
        // first block hit can become the target, so an entity behind a wall is never picked.
        double closestEntityDist = blockDist;

        // The search box spans the whole 15-block ray and is grown by 1.0, so entities near its
        // edges are still candidates. The filter keeps living entities other than the caster.
        AABB rayAABB = new AABB(eyePos, targetVec).m_82400_(1.0);
        for (Entity entity : level.m_6443_(Entity.class, rayAABB, e -> e.m_6084_() && e != player && e instanceof LivingEntity)) {
            // Each candidate's box is grown by 0.3 before the segment test, so a ray passing just
            // beside a target still counts, and the nearest such hit wins.
            AABB entityBB = entity.m_20191_().m_82400_(0.3); // Generous bounding box
            Optional<Vec3> hit = entityBB.m_82371_(eyePos, targetVec);
            if (hit.isPresent()) {
                double dist = eyePos.m_82557_(hit.get());
                if (dist < closestEntityDist) {
                    closestEntityDist = dist;
                    targetEntity = entity;
                }
            }
        }

        // The spike position is chosen in order: the chosen entity's position, then the exact
        // block hit point, then the ray's far end 15 blocks along the look direction. Aiming at
        // open air therefore still yields a position.
        Vec3 spikePosVec;
        if (targetEntity != null) {
            spikePosVec = new Vec3(targetEntity.m_20185_(), targetEntity.m_20186_(), targetEntity.m_20189_());
        } else if (hitResult.m_6662_() == HitResult.Type.BLOCK) {
            spikePosVec = hitResult.m_82450_();
        } else {
            spikePosVec = targetVec;
        }

        // 2. Target Side Detection
        int curvingDir = 0; // 0 straight, 1 right, -1 left
        if (targetEntity != null) {
            // Compares the normalised direction from caster to target against a right vector built
            // from the look direction and world up. A dot product within ±0.2 counts as straight
            // ahead, and curving stays 0 whenever there is no entity target.
            Vec3 toTarget = targetEntity.m_20182_().m_82546_(player.m_20182_()).m_82541_();
            Vec3 right = lookVec.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            double dot = toTarget.m_82526_(right);
            if (dot < -0.2) curvingDir = -1; // Left
            else if (dot > 0.2) curvingDir = 1; // Right
        }

        // Damage is 30 plus 3 per level, so 39 at level 3. The spike is only spawned on a
        // ServerLevel, but the sound and experience below are applied either way.
        float damage = 30.0f + (skillLevel * 3.0f);
        if (level instanceof ServerLevel serverLevel) {
            EarthSpikeHandler.spawnSpike(serverLevel, spikePosVec.f_82479_, spikePosVec.f_82480_, spikePosVec.f_82481_, damage, curvingDir, player);
        }

        level.m_6263_(null, spikePosVec.f_82479_, spikePosVec.f_82480_, spikePosVec.f_82481_,
                SoundEvents.f_12447_, SoundSource.PLAYERS, 1.0f, 0.8f);

        SkillInstance instance = SpiderCapability.get(player).getSkillInstance("earth_magic");
        // The Mode 2 reward is 12 × 1.5 = 18, or 20 with the title after 19.8 is rounded.
        int expReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(2)), player);
        if (instance != null) instance.addExperience(expReward, player);
        player.m_5661_(Component.m_237113_("§6[Earth Magic] §fEarth Spear summoned! (+ " + expReward + " EXP)"), true);
    }

    private void executeMode3StonePebbleRain(Player player, Level level, int skillLevel) {
        // Integer division raises the count every three levels: levels 1 to 2 give 3, levels 3 to
        // 5 give 4, and level 6 and above hit the cap of 5.
        int count = Math.min(5, 3 + (skillLevel / 3));
        Vec3 eyePos = player.m_20299_(1.0f);
        Vec3 lookVec = player.m_20252_(1.0f);

        for (int i = 0; i < count; i++) {
            // Each pebble gets two independent random offsets, each centred by subtracting 0.5 and
            // scaled by 0.28. They are applied to the look vector so the burst scatters.
            double yawOffset = (level.f_46441_.m_188500_() - 0.5) * 0.28;
            double pitchOffset = (level.f_46441_.m_188500_() - 0.5) * 0.28;
            
            Vec3 direction = lookVec.m_82524_((float)yawOffset).m_82496_((float)pitchOffset).m_82541_();
            // Every pebble deals the same damage, 6 plus 0.6 per level, which is 9 at level 5. It
            // is computed inside the loop but does not depend on i.
            float damage = 6.0f + (skillLevel * 0.6f);
            EarthBallProjectileEntity pebble = new EarthBallProjectileEntity(level, player, damage, 1.0f, 0.1f);
            
            // All pebbles start at the eye position itself, without the half-block offset that the
            // Earth Ball uses.
            pebble.m_6034_(eyePos.f_82479_, eyePos.f_82480_, eyePos.f_82481_);
            pebble.m_20256_(direction.m_82490_(1.0)); // Set velocity directly
            level.m_7967_(pebble);
        }

        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12442_, SoundSource.PLAYERS, 1.0f, 0.8f);

        SkillInstance instance = SpiderCapability.get(player).getSkillInstance("earth_magic");
        // The Mode 3 reward is 12 × 1.75 = 21, or 23 with the title after 23.1 is rounded.
        int expReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(3)), player);
        if (instance != null) instance.addExperience(expReward, player);
        player.m_5661_(Component.m_237113_("§6[Earth Magic] §fStone Pebble Rain! " + count + " pebbles launched! (+ " + expReward + " EXP)"), true);
    }

    private void executeMode4EarthPillar(Player player, Level level, int skillLevel) {
        double baseX = player.m_20185_();
        double baseY = player.m_20186_();
        double baseZ = player.m_20189_();

        // The three positions run upward from the caster's feet. placed records, for each
        // position, whether this cast actually set a block there, and the scheduled removal below
        // reads these same arrays through the lambda.
        BlockPos[] pillarPositions = new BlockPos[3];
        boolean[] placed = new boolean[3];
        for (int i = 0; i < 3; i++) {
            pillarPositions[i] = BlockPos.m_274561_(baseX, baseY + i, baseZ);
            // A position is filled only when its current state passes this check. Otherwise placed
            // stays false, and that block is left alone now and at removal time.
            if (level.m_8055_(pillarPositions[i]).m_60795_()) {
                placed[i] = level.m_7731_(pillarPositions[i], Blocks.f_50493_.m_49966_(), 3);
            }
        }
        
        // The caster is moved up 3 blocks, onto the top of the pillar, only after the blocks are
        // set, and the sound then plays at the new position.
        player.m_6021_(baseX, baseY + 3.0, baseZ);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12447_, SoundSource.PLAYERS, 1.0f, 0.6f);

        // Remove the pillar blocks again after 60 ticks
        if (level instanceof ServerLevel serverLevel) {
            // Outside a ServerLevel nothing is scheduled, so any placed blocks stay. The task acts
            // on the captured level and the placed flags, not on the level handed to the
            // scheduler.
            ShockwaveScheduler.schedule(serverLevel.m_7654_().m_129783_(), 60, () -> {
                for (int i = 0; i < pillarPositions.length; i++) {
                    BlockPos pos = pillarPositions[i];
                    // Only positions filled by this cast and still holding the placed block type
                    // are broken. Anything replaced in the meantime stays.
                    if (placed[i] && level.m_8055_(pos).m_60713_(Blocks.f_50493_)) {
                        level.m_46961_(pos, false);
                    }
                }
            });
        }

        SkillInstance instance = SpiderCapability.get(player).getSkillInstance("earth_magic");
        // The Mode 4 reward is 12 × 2.0 = 24, or 26 with the title after 26.4 is rounded.
        int expReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(4)), player);
        if (instance != null) instance.addExperience(expReward, player);
        player.m_5661_(Component.m_237113_("§6[Earth Magic] §fEarth Pillar raised! (+ " + expReward + " EXP)"), true);
    }

    @Override
    public List<String> getEvolutionChain() {
        // Lists two ids, but onTick only ever grants terrain_magic.
        return List.of("seismic_magic", "terrain_magic");
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        
        SpiderCapability.getSpiderData(player).ifPresent(d -> {
            PlayerSpiderData data = (PlayerSpiderData) d;
            SkillInstance instance = data.getSkillInstance("earth_magic");
            // This test runs on every tick that passes the guard, and it needs both maximum level
            // and experience at or above the requirement. The earth_magic instance is kept, unlike
            // the removal done when Magic Power Operation evolves.
            if (instance != null && instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
                evolveToTerrainMagic(player, data, instance);
            }
        });
    }

    private void evolveToTerrainMagic(Player player, PlayerSpiderData data, SkillInstance instance) {
        // Returning early when terrain_magic is already held keeps the repeated calls from onTick
        // from adding it again. The new skill starts at level 1.
        if (data.hasSkill("terrain_magic")) return;
        data.addSkill("terrain_magic", 1);

        if (player instanceof ServerPlayer sp) {
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.").m_130940_(ChatFormatting.GREEN);
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Earth Magic: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS UNLOCKED "))
                    .m_7220_(Component.m_237113_("[Terrain Magic: LV. 1]").m_130940_(ChatFormatting.GREEN));
            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);
            // The chat lines and the dirty mark are only sent for a ServerPlayer. For any other
            // Player the skill is still added to the data.
            SpiderCapability.markDirty(sp);
        }
    }

    @Override
    public String getDescription() {
        return "Earth-based magic skill with 4 modes: projectiles, ground spikes, pebble bursts, and pillar mobility.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Earth magic skill with 4 modes",
            "  • Requires: Magic Power Operation + Magic Perception (or Detection)",
            "",
            "Mode 1 - Earth Ball: Instant projectile",
            "  • MP Cost: 5 + level",
            "  • Damage: 15 + level * 1.5",
            "  • Cooldown: 10 ticks",
            "",
            "Mode 2 - Earth Spear: Ground spike under target",
            "  • MP Cost: 10 + level * 2",
            "  • Casting time: 10 ticks",
            "  • Damage: 30 + level * 3",
            "  • Range: 15 blocks",
            "  • Curves toward target from left/right",
            "  • Level required: 3",
            "",
            "Mode 3 - Stone Pebble Rain: Burst of projectiles",
            "  • MP Cost: 15 + level * 3",
            "  • Casting time: 15 ticks",
            "  • Count: 3 + level/3 (max 5)",
            "  • Damage per pebble: 6 + level * 0.6",
            "  • Level required: 5",
            "",
            "Mode 4 - Earth Pillar: Self-buff/mobility",
            "  • MP Cost: 20 + level * 4",
            "  • Casting time: 5 ticks",
            "  • Raises 3-block pillar, lifts caster 3 blocks",
            "  • Pillar crumbles after 3 seconds",
            "  • Level required: 7",
            "",
            "Title Bonus: +10% EXP (Ruler of Wisdom)"
        );
    }
}
