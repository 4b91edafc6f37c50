/*
 * Implements an active terrain skill with four modes, each selected by a 1-based mode index: a
 * temporary wall, a ground spike, a shell entity with resistance, and a forward shockwave. The
 * caster must own one skill from each of two prerequisite groups. execute then hands off to the
 * base class and starts the magic charge, and completeExecution pays the resources and dispatches
 * to the mode method. Each mode applies its effect, plays a sound, awards experience scaled by
 * calculateActionImpact and applyTitleBonus, and posts an action-bar message. Tremor Step advances
 * its wave by rescheduling itself once per step, and onTick watches for evolution into
 * seismic_magic.
 */
package com.aldeto.mod.core.skill.impl.magic;

import com.aldeto.mod.core.entity.StatManagerBypass;
import com.aldeto.mod.core.entity.others.FortressShellEntity;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.logic.EarthSpikeHandler;
import com.aldeto.mod.core.logic.FortressShellHandler;
import com.aldeto.mod.core.logic.TerrainWallHandler;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.data.DamageTypeRegistry;
import com.aldeto.mod.util.ShockwaveScheduler;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Everything here reads mode indices as 1..4, in the order the constructor registers the modes;
 * any other index falls to each switch's default branch.
 */
public class TerrainMagicSkill extends Skill {

    public TerrainMagicSkill() {
        super("terrain_magic", "Terrain Magic",
                new ResourceLocation("aldeto", "textures/gui/skills/terrain_magic.png"),
                SkillType.ACTIVE, false, "Magic");
        
        // The order of these calls fixes the index every switch below uses, so reordering them
        // silently swaps costs, timings and effects between modes.
        addMode("Terrain Wall");
        addMode("Terrain Spear");
        addMode("Fortress Shell");
        addMode("Tremor Step");
    }

    // --- PREREQUISITES ---
    @Override
    public boolean execute(Player player, SkillInstance instance, int modeIndex) {
        // No capability data means prerequisites can't be checked, so the cast is refused without
        // a message.
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        // Require Magic Power Operation or Precise
        boolean hasOperation = data.getSkillInstance("precise_magic_power_operation") != null
                || data.getSkillInstance("magic_power_operation") != null || data.hasSkill("height_of_occultism");

        // Require Magic Perception or Detection
        boolean hasPerception = data.getSkillInstance("magic_power_perception") != null
                || data.getSkillInstance("detection") != null || data.hasSkill("height_of_occultism");

        // Both groups are needed, and owning height_of_occultism alone satisfies both at once.
        // super.execute decides whether casting starts. The charge is begun only when it accepts
        // and the player is server-side.
        if (hasOperation && hasPerception) {
            boolean result = super.execute(player, instance, modeIndex);
            if (result && player instanceof ServerPlayer sp) {
                startMagicCharge(sp, instance, modeIndex);
            }
            return result;
        }

        // Sent with overlay set to true, so the text lands on the action bar. It is reached
        // whenever either prerequisite group is missing.
        player.m_5661_(
                Component.m_237113_("§cTerrain Magic requires Magic Power Operation and Magic Perception!"), true);
        
        return false;
    }

    @Override
    public boolean isModeUnlocked(int modeIndex, int playerLevel) {
        // The value is the player level gate for each mode. Unknown indices are treated as
        // unlocked.
        return switch (modeIndex) {
            case 1 -> true;     // Terrain Wall
            case 2 -> playerLevel >= 3;  // Terrain Spear
            case 3 -> playerLevel >= 5;  // Fortress Shell
            case 4 -> playerLevel >= 8;  // Tremor Step
            default -> true;
        };
    }

    @Override
    public int getCastingTime(int modeIndex, int skillLevel) {
        // Casting time is returned in ticks. Unknown indices get 0.
        return switch (modeIndex) {
            case 1 -> 60;   // Terrain Wall
            case 2 -> 80;   // Terrain Spear  
            case 3 -> 40;  // Fortress Shell
            case 4 -> 100;  // Tremor Step
            default -> 0;
        };
    }

    @Override
    public boolean shouldClearActionBarOnCastComplete(int modeIndex) {
        return false;
    }

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // A null instance is costed as level 1. For example, mode 1 then costs 150 + 20 = 170.
        int level = (instance != null) ? instance.getLevel() : 1;

        int baseModeCost = switch (modeIndex) {
            case 1 -> 150 + (level * 20);   // Terrain Wall
            case 2 -> 250 + (level * 25);   // Terrain Spear
            case 3 -> 300 + (level * 30);   // Fortress Shell
            case 4 -> 350 + (level * 40);   // Tremor Step
            default -> 150;
        };

        // Every mode adds a positive per-level term to a base of at least 150. The floor of 5
        // therefore only matters if getLevel can return a negative value large enough to push the
        // sum below 5.
        return Math.max(5, baseModeCost);
    }

    @Override
    public int minCastingTime(SkillInstance instance, int modeIndex, int subModeIndex, LivingEntity caster) {
        return 2;
    }

    @Override
    public int getCooldown(int modeIndex, int skillLevel) {
        return switch (modeIndex) {
            case 1 -> 30;  // Terrain Wall
            case 2 -> 50;  // Terrain Spear
            case 3 -> 100; // Fortress Shell
            case 4 -> 60;  // Tremor Step
            default -> 30;
        };
    }

    /**
     * These fixed values are handed to the inherited progression logic. This class only reads
     * getBaseGain itself, in the experience rewards.
     */
    @Override public int getBaseCost() { return -1; }
    @Override public float getBaseGain() { return 15.0f; }
    @Override public float getBaseExp() { return 120.0f; }
    @Override public float getGrowthRate() { return 1.6f; }
    @Override public float getDifficultyModifier() { return 1.35f; }
    @Override public float getTypeModifier() { return 1.3f; }

    /**
     * Impact grows 0.25 per mode and is capped at 3.0, a cap that no index up to 8 reaches. Mode 1
     * gives 1.25 and mode 4 gives 2.0.
     */
    public float calculateActionImpact(int modeIndex) {
        float baseImpact = 1.0f + ((float) modeIndex * 0.25f);
        return Math.min(baseImpact, 3.0f);
    }

    /**
     * Rounds after applying the multiplier. A base of 19 with the title becomes round(20.9) = 21.
     * Without data or the title the value comes back unchanged.
     */
    protected int applyTitleBonus(int baseExp, Player player) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return baseExp;
        float bonus = 1.0f;
        if (data.hasTitle("Ruler of Wisdom")) {
            bonus += 0.10f; // 10% EXP Bonus
        }
        return Math.round(baseExp * bonus);
    }

    @Override
    public void onCastingTick(Player player, int skillLevel, int modeIndex) {
        // Integer division groups the modes in pairs: modes 1 and 2 use amplifier 0, and modes 3
        // and 4 use amplifier 1. The 5-tick duration is renewed on every casting tick, so the
        // effect lapses soon after casting ends.
        int amp = Math.max(0, (modeIndex - 1) / 2);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, amp, false, false, false));
    }

    @Override
    public void onTick(Player player, int skillLevel, int modeIndex) {
        // Runs only on the logical server, where skill data is authoritative. Evolution fires once
        // the instance is both at max level and holding at least its required experience.
        if (!player.m_9236_().f_46443_) {
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                SkillInstance instance = data.getSkillInstance("terrain_magic");
                if (instance != null) {
                    if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
                        evolveToSeismicMagic(player, data, instance);
                    }
                }
            });
        }
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Client-side calls return false before any resources are spent, so only the server
        // applies a mode.
        if (player == null || player.m_9236_().m_5776_()) return false;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        // Resources are taken before the mode runs. If consumeResources fails, no mode is applied
        // and false is returned.
        if (!super.consumeResources(player, instance, modeIndex)) return false;

        Level level = player.m_9236_();
        // A null instance falls back to level 1. The mode methods then skip the experience award.
        int skillLevel = (instance != null) ? instance.getLevel() : 1;

        switch (modeIndex) {
            case 1 -> executeTerrainWall(player, level, skillLevel, instance);
            case 2 -> executeTerrainSpear(player, level, skillLevel, instance);
            case 3 -> executeFortressShell(player, level, skillLevel, instance);
            case 4 -> executeTremorStep(player, skillLevel, instance);
            default -> {
                return false;
            }
        }
        return true;
    }

    // === MODE EXECUTIONS ===

    /**
     * Mode 1: Terrain Wall - Raises a defensive wall 5 blocks wide x 3 blocks tall
     */
    private void executeTerrainWall(Player player, Level level, int skillLevel, SkillInstance instance) {
        // Aims up to 6 blocks along the look direction. Fluids are ignored, so a wall can be
        // raised over water surfaces.
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20252_(1.0F);
        double range = 6.0;
        Vec3 target = eye.m_82549_(look.m_82490_(range));

        BlockHitResult hitResult = level.m_45547_(new ClipContext(
                eye, target, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));

        BlockPos center;
        if (hitResult.m_6662_() != HitResult.Type.MISS) {
            // On a hit, the wall base is the block adjacent to the struck face, so it stands in
            // front of the surface, not inside it. On a miss, it is the block at the end of the
            // 6-block ray.
            center = hitResult.m_82425_().m_121945_(hitResult.m_82434_());
        } else {
            center = BlockPos.m_274446_(target);
        }

        // Calculate perpendicular direction for wall orientation
        double perpX = -look.f_82481_;
        // The horizontal perpendicular (-lookZ, lookX) lays the wall across the view. Facing +Z,
        // the look (0,0,1) gives a perpendicular of (-1,0), so the columns run along X.
        double perpZ = look.f_82479_;
        double perpLen = Math.sqrt(perpX * perpX + perpZ * perpZ);
        // Looking almost straight up or down leaves no horizontal component, so the wall falls
        // back to running along the X axis.
        if (perpLen > 0.001) {
            perpX /= perpLen;
            perpZ /= perpLen;
        } else {
            perpX = 1;
            perpZ = 0;
        }

        List<BlockPos> wallBlocks = new ArrayList<>();

        if (level instanceof ServerLevel serverLevel) {
            // Build wall: 5 wide, 3 tall
            for (int w = -2; w <= 2; w++) {
                for (int h = 0; h < 3; h++) {
                    // Offsets are rounded per column. On a 45° diagonal, w = ±1 and ±2 both round
                    // to ±1, so only three distinct columns result. The repeated positions are
                    // already filled by then, so the air check skips them.
                    int offsetX = (int) Math.round(w * perpX);
                    int offsetZ = (int) Math.round(w * perpZ);
                    BlockPos wallPos = new BlockPos(
                            center.m_123341_() + offsetX,
                            center.m_123342_() + h,
                            center.m_123343_() + offsetZ
                    );

                    // Only empty positions are filled, and only those are recorded.
                    // Timed removal therefore never deletes blocks that were there before the
                    // cast.
                    if (level.m_8055_(wallPos).m_60795_()) {
                        // Flag 3 both updates neighbours and sends the change to clients.
                        serverLevel.m_7731_(wallPos, Blocks.f_152550_.m_49966_(), 3);
                        wallBlocks.add(wallPos);
                    }
                }
            }

            // Register wall for timed removal
            int duration = 80 + (skillLevel * 15);
            // Duration is in ticks: level 4 gives 80 + 60 = 140. The list is registered even when
            // no position was empty, in which case it is empty.
            TerrainWallHandler.addWall(wallBlocks, duration, player.m_20148_(), serverLevel.m_46472_());
        }

        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12447_, SoundSource.PLAYERS, 1.0f, 0.8f);

        // With a base gain of 15 and impact 1.25, the reward is round(18.75) = 19 before the title
        // bonus.
        int finalReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(1)), player);
        if (instance != null) instance.addExperience(finalReward, player);

        player.m_5661_(Component.m_237113_(
                "§6[Terrain Magic] §fTerrain Wall raised! (+ " + finalReward + " EXP)"), true);
    }

    /**
     * Mode 2: Terrain Spear - Summons a stalagmite under the target for huge earth damage
     */
    private void executeTerrainSpear(Player player, Level level, int skillLevel, SkillInstance instance) {
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20252_(1.0F);
        // Reach is 18 blocks, three times the wall's.
        double range = 18.0;
        Vec3 target = eye.m_82549_(look.m_82490_(range));

        // Raycast for block
        HitResult hitResult = level.m_45547_(new ClipContext(
                eye, target, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));

        // Squared distances are compared throughout
        double blockDist = Double.MAX_VALUE;
        if (hitResult.m_6662_() != HitResult.Type.MISS) {
            // The block distance starts at the maximum value so that, on a miss, any entity on the
            // ray can win.
            blockDist = eye.m_82557_(hitResult.m_82450_());
        }

        // Raycast for entity
        Entity targetEntity = null;
        // Starting the entity search at the block distance means only entities in front of the hit
        // block can become the target.
        double entityDist = blockDist;
        // The broad box spans the whole ray plus 1 block. Each candidate's own box is then grown
        // by 0.3 and clipped against the exact ray, so slightly off-centre aim still counts.
        AABB searchBox = new AABB(eye, target).m_82400_(1.0);
        for (Entity e : level.m_6443_(Entity.class, searchBox, ent ->
                ent.m_6084_() && ent != player && ent instanceof LivingEntity)) {

            AABB entityBox = e.m_20191_().m_82400_(0.3);
            Optional<Vec3> hit = entityBox.m_82371_(eye, target);
            if (hit.isPresent()) {
                double dist = eye.m_82557_(hit.get());
                if (dist < entityDist) {
                    entityDist = dist;
                    targetEntity = e;
                }
            }
        }

        Vec3 spawnPos;
        if (targetEntity != null) {
            // Entity targets are struck at their feet position. Block hits use the exact hit
            // point, and a complete miss uses the ray's end.
            spawnPos = new Vec3(targetEntity.m_20185_(), targetEntity.m_20186_(), targetEntity.m_20189_());
        } else if (hitResult.m_6662_() == HitResult.Type.BLOCK) {
            spawnPos = hitResult.m_82450_();
        } else {
            spawnPos = target;
        }

        // Determine curving direction based on which side the target is on
        int curveDirection = 0;
        if (targetEntity != null) {
            // Vectors are normalized before the dot product, so the ±0.2 thresholds compare
            // directions only. Targets roughly straight ahead stay at 0, with no curve.
            Vec3 playerToTarget = targetEntity.m_20182_().m_82546_(player.m_20182_()).m_82541_();
            Vec3 perpToLook = look.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            double dot = playerToTarget.m_82526_(perpToLook);
            if (dot < -0.2) {
                curveDirection = -1; // Target is to the left, curve left
            } else if (dot > 0.2) {
                curveDirection = 1; // Target is to the right, curve right
            }
        }

        // Damage: High base + level scaling, or charged damage if charging
        float baseDamage = 700f + (skillLevel * 30.0f); // Very high base, scales with level
        // Any positive charged total replaces the base damage entirely rather than adding to it.
        // At level 5 with no charge, the spike deals 700 + 150 = 850.
        float chargedDamage = instance != null ? instance.getChargedTotalDamage() : 0;
        float finalDamage = chargedDamage > 0 ? chargedDamage : baseDamage;

        if (level instanceof ServerLevel serverLevel) {
            EarthSpikeHandler.spawnSpike(serverLevel, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_,
                    finalDamage, curveDirection, player, 2.0f);
        }

        // The sound is played at the spike location, not at the caster.
        level.m_6263_(null, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_,
                SoundEvents.f_12447_, SoundSource.PLAYERS, 1.0f, 0.6f);

        int finalReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(2)), player);
        if (instance != null) instance.addExperience(finalReward, player);

        player.m_5661_(Component.m_237113_(
                "§6[Terrain Magic] §fTerrain Spear summoned! (+ " + finalReward + " EXP)"), true);
    }

    /**
     * Mode 3: Fortress Shell - Spawns a protective shell entity around the player
     */
    private void executeFortressShell(Player player, Level level, int skillLevel, SkillInstance instance) {
        if (level instanceof ServerLevel serverLevel) {
            // HP scales with level: 200 + (30 * level), Duration: 60 + 10 per level ticks
            int duration = 60 + (skillLevel * 10);
            float hp = 200 + (skillLevel * 30);

            FortressShellEntity shell = new FortressShellEntity(level, player, hp);
            serverLevel.m_7967_(shell);

            // The handler is keyed by the caster's UUID, together with the spawned entity and its
            // lifetime.
            FortressShellHandler.addShell(player.m_20148_(), shell, duration);
        }

        // Grant Resistance III
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_,
                60 + (skillLevel * 10), 2, false, false, false));

        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12447_, SoundSource.PLAYERS, 1.0f, 0.5f);

        int finalReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(3)), player);
        if (instance != null) instance.addExperience(finalReward, player);

        player.m_5661_(Component.m_237113_(
                "§6[Terrain Magic] §fFortress Shell conjured! (+ " + finalReward + " EXP)"), true);
    }

    /**
     * Mode 4: Tremor Step - Sends a forward shockwave that deals heavy damage and throws up terrain
     */
    private void executeTremorStep(Player player, int skillLevel, SkillInstance instance) {
        Vec3 look = player.m_20252_(1.0F);
        // Vertical look is dropped so the wave travels along the ground. right is forward turned
        // 90° in the horizontal plane.
        Vec3 forward = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
        Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);

        // Damage: High base + level scaling, or charged damage if charging
        float baseDamage = 600f + (skillLevel * 40.0f); // Very high base damage
        // Uses the same rule as the spear: a positive charged total replaces 600 + 40 × level.
        // Level 8 uncharged gives 920.
        float chargedDamage = instance != null ? instance.getChargedTotalDamage() : 0;
        float finalDamage = chargedDamage > 0 ? chargedDamage : baseDamage;

        // Schedule wave over several ticks, one step per tick
        scheduleWaveTick(player, skillLevel, forward, right, 0, new HashSet<>(), finalDamage);

        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0f, 0.6f);

        int finalReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(4)), player);
        if (instance != null) instance.addExperience(finalReward, player);

        player.m_5661_(Component.m_237113_(
                "§6[Terrain Magic] §fTremor Step! (+ " + finalReward + " EXP)"), true);
    }

    private void scheduleWaveTick(Player player, int skillLevel, Vec3 forward, Vec3 right,
                                  int tick, Set<UUID> hitEntities, float damage) {
        int maxTicks = 12; // 12 blocks of range

        // Recursion ends after 12 steps, or as soon as the caster is dead, which also stops
        // further scheduling.
        if (tick >= maxTicks || !player.m_6084_()) return;

        // Each step runs as a callback in the server's overworld level taken from m_129783_. The
        // next step is queued from inside the callback.
        ShockwaveScheduler.schedule(player.m_20194_().m_129783_(), 0, () -> {
                    // The step centre is measured from the caster's current position, so moving
                    // during the wave drags it along. Step 0 lies 1 block ahead and step 11 lies
                    // 12 blocks ahead.
                    Vec3 center = player.m_20182_().m_82549_(forward.m_82490_(tick + 1));

                    // Width: 5 blocks (±2.5)
                    double width = 2.5;
                    // The inflation is along world axes, not along forward and right: the box is
                    // always 5 wide on X, 3 tall and 2 deep on Z, whatever the wave direction.
                    AABB waveBox = new AABB(center, center).m_82377_(width, 1.5, 1.0);

                    // Damage entities
                    for (LivingEntity entity : player.m_9236_().m_6443_(LivingEntity.class, waveBox,
                            e -> e.m_6084_() && e != player)) {
                        if (!hitEntities.contains(entity.m_20148_())) {
                            // The UUID is recorded before damage is dealt, so an entity still
                            // inside the next step's box is skipped there.
                            hitEntities.add(entity.m_20148_());
                            StatManagerBypass.dealDamage(entity, player, damage, DamageTypeRegistry.earth(player, null), DamageElement.EARTH);

                            // Launch entity upward
                            entity.m_20256_(entity.m_20184_()
                                    .m_82549_(forward.m_82490_(0.5).m_82520_(0, 2.0, 0)));
                            // Lasts 30 + 5 × level ticks at amplifier 1. Level 8 gives 70 ticks.
                            entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                                    30 + (skillLevel * 5), 1, false, false));
                        }
                    }

                    // Create falling blocks along the wave line
                    Vec3 lineStart = center.m_82549_(right.m_82490_(-width));
                    
                    // Try to use reflection to bypass access issues in FallingBlockEntity constructor
                    Constructor<FallingBlockEntity> fallingCtor = null;
                    try {
                        // The lookup is repeated on every step. When it throws, the constructor
                        // stays null and the static factory path below is used.
                        fallingCtor = FallingBlockEntity.class.getDeclaredConstructor(Level.class, double.class, double.class, double.class, BlockState.class);
                        fallingCtor.setAccessible(true);
                    } catch (Exception e) {
                        // Fallback to static method if reflection fails
                    }

                    for (int i = 0; i < 5; i++) {
                        BlockPos blockPos = BlockPos.m_274561_(
                                lineStart.f_82479_ + (right.f_82479_ * i),
                                center.f_82480_ - 1,
                                lineStart.f_82481_ + (right.f_82481_ * i)
                        );

                        // Random chance to pick up block
                        if (player.m_9236_().m_8055_(blockPos).m_60838_(player.m_9236_(), blockPos) &&
                                player.m_9236_().f_46441_.m_188501_() < 0.15f) {

                            // The state is read before the block is destroyed so the falling
                            // entity copies it. The destroy call passes false for dropping items.
                            BlockState state = player.m_9236_().m_8055_(blockPos);
                            ((ServerLevel) player.m_9236_()).m_46961_(blockPos, false);

                            try {
                                FallingBlockEntity falling;
                                if (fallingCtor != null) {
                                    // The reflective constructor places the entity at the block
                                    // centre, 0.5 in on each axis.
                                    falling = fallingCtor.newInstance(player.m_9236_(),
                                            blockPos.m_123341_() + 0.5, blockPos.m_123342_() + 0.5, blockPos.m_123343_() + 0.5, state);
                                } else {
                                    falling = FallingBlockEntity.m_201971_((ServerLevel) player.m_9236_(), blockPos, state);
                                }
                                
                                falling.f_31943_ = false;
                                falling.f_31942_ = 1;

                                // Launch in wave direction
                                double upward = 0.3 + player.m_9236_().f_46441_.m_188500_() * 0.3;
                                // Horizontal speed is 0.3 along the wave, with a random lift of
                                // 0.3 to 0.6.
                                falling.m_20334_(forward.f_82479_ * 0.3, upward, forward.f_82481_ * 0.3);

                                // Only the constructor path is added to the level here. The
                                // factory result is adjusted but never passed to m_7967_ again.
                                if (fallingCtor != null) {
                                    ((ServerLevel) player.m_9236_()).m_7967_(falling);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    // Sound
                    if (tick % 2 == 0) {
                        // The rumble plays on even steps only, giving six sounds over a 12-step
                        // wave.
                        player.m_9236_().m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                                SoundEvents.f_12447_, SoundSource.PLAYERS, 1.0f, 0.5f);
                    }

                    // Hands the same direction vectors, damage and hit set to the next step, so
                    // the wave keeps its cast-time heading even if the caster turns.
                    scheduleWaveTick(player, skillLevel, forward, right, tick + 1, hitEntities, damage);
                }
        );
    }

    private void evolveToSeismicMagic(Player player, PlayerSpiderData data, SkillInstance instance) {
        // The guard makes repeated calls from onTick harmless once the evolved skill exists. It is
        // added at level 1.
        if (data.hasSkill("seismic_magic")) return;
        data.addSkill("seismic_magic", 1);

        if (player instanceof ServerPlayer sp) {
            Component line = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.").m_130940_(ChatFormatting.GREEN);
            Component message = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Terrain Magic: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS UNLOCKED "))
                    .m_7220_(Component.m_237113_("[Seismic Magic: LV. 1]").m_130940_(ChatFormatting.GREEN));

            // The same separator is sent before and after, framing the title and the message in
            // chat.
            sp.m_213846_(line);
            sp.m_213846_(title);
            sp.m_213846_(message);
            sp.m_213846_(line);

            // The data change is marked only for server players, the same case that receives the
            // chat lines.
            SpiderCapability.markDirty(sp);
        }
    }

    /**
     * Lists the single skill this one can evolve into, the same id evolveToSeismicMagic grants.
     */
    @Override public List<String> getEvolutionChain() { return List.of("seismic_magic"); }
    @Override public String getDescription() { return "Terrain magic skill with 4 modes. Requires Magic Power Operation and Magic Perception."; }

    @Override
    public List<String> getBehavior() {
        // The lines are returned exactly as written. None of the figures in them is computed from
        // the methods above.
        return List.of(
                "Terrain magic skill with 4 modes",
                "  • Requires: Magic Power Operation (or Precise) + Magic Perception (or Detection)",
                "",
                "Mode 1 - Terrain Wall: Defensive barrier",
                "  • MP Cost: (150 + level * 20)",
                "  • Casting time: 15 ticks (0.75s)",
                "  • Places 5 wide x 3 tall deepslate wall",
                "  • Duration: 80 + level * 15 ticks",
                "  • Cooldown: 30 ticks",
                "",
                "Mode 2 - Terrain Spear: Ground spike under target",
                "  • MP Cost: (250 + level * 25)",
                "  • Casting time: 40 ticks (2s)",
                "  • Damage: (700 + level * 30) (Earth)",
                "  • Range: 18 blocks",
                "  • Level required: 3",
                "",
                "Mode 3 - Fortress Shell: Protective dome",
                "  • MP Cost: (300 + level * 30)",
                "  • Casting time: 10 ticks (0.5s)",
                "  • Places 5x3x5 deepslate dome",
                "  • Shell HP: 200 + level * 30",
                "  • Duration: 60 + level * 10 ticks",
                "  • Grants Resistance III",
                "  • Level required: 5",
                "",
                "Mode 4 - Tremor Step: Directional shockwave",
                "  • MP Cost: (350 + level * 40)",
                "  • Casting time: 30 ticks (1.5s)",
                "  • Damage: (600 + level * 40) (Earth)",
                "  • Range: 12 blocks forward, 5 wide",
                "  • Launches entities and blocks upward",
                "  • Level required: 8",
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

    // === CHARGE SYSTEM ===
    @Override
    public boolean supportsCharging() {
        // Always true, so every mode reports charge support. The non-damaging modes return a base
        // of 0 below.
        return true; // Magic skill, requires Magic Power Operation
    }

    @Override
    public float getBaseDamageForCharge(SkillInstance instance, int modeIndex) {
        // The formulas mirror the uncharged damage in executeTerrainSpear and executeTremorStep,
        // so the charge starts from the value a cast would deal without charging. Level 3 gives
        // 790 for mode 2.
        int level = (instance != null) ? instance.getLevel() : 1;
        return switch (modeIndex) {
            case 1 -> 0; // Terrain Wall has no damage
            case 2 -> 700f + (level * 30.0f); // Terrain Spear
            case 3 -> 0; // Fortress Shell has no damage
            case 4 -> 600f + (level * 40.0f); // Tremor Step
            default -> 0;
        };
    }

    @Override
    public int getBaseMpCostForCharge(SkillInstance instance, int modeIndex) {
        // Charging uses the same cost as casting, including the null-instance fallback to level 1.
        return getMpCost(instance, modeIndex);
    }
}
