package com.aldeto.mod.core.skill.impl.magic;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.util.ShockwaveScheduler;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;

/**
 * ACTIVE Skill implementation for Terrain Magic.
 * 
 * Mode 1: Terrain Wall (casting time: 60 ticks):
 * - Raises a 5-wide x 3-tall wall of Deepslate blocks in front of the player
 * - Wall is registered with TerrainWallHandler for a limited duration
 * - Base MP cost: (150 + skillLevel * 20)
 * - Cooldown: 30 ticks
 * 
 * Mode 2: Terrain Spear (casting time: 80 ticks):
 * - Spawns a rising spike of earth under the target entity/block
 * - Deals Earth damage, curve direction depends on which side the target is on
 * - Base MP cost: (250 + skillLevel * 25)
 * - Cooldown: 50 ticks
 * - Requires skill level 3
 * 
 * Mode 3: Fortress Shell (casting time: 40 ticks):
 * - Spawns a protective shell entity around the player and grants Resistance III
 * - Base MP cost: (300 + skillLevel * 30)
 * - Cooldown: 100 ticks
 * - Requires skill level 5
 * 
 * Mode 4: Tremor Step (casting time: 100 ticks):
 * - Sends a shockwave in the direction the player faces
 * - Damages, launches and slows enemies, and throws up some ground blocks
 * - Base MP cost: (350 + skillLevel * 40)
 * - Cooldown: 60 ticks
 * - Requires skill level 8
 * 
 * Requires: Magic Power Operation + Magic Perception
 */
public class TerrainMagicSkill extends Skill {
    
    /**
     * The order of the addMode calls fixes the mode indices used by every switch in this class.
     * Reordering them changes which mode each index runs.
     */
    public TerrainMagicSkill() {
        super(
            "terrain_magic",
            "Terrain Magic",
            new ResourceLocation("aldeto", "textures/gui/skills/terrain_magic.png"),
            SkillType.ACTIVE,
            false,
            "Magic"
        );
        
        // Modes are addressed with modeIndex starting from 1:
        // modeIndex 1 = Mode 1 (Terrain Wall)
        // modeIndex 2 = Mode 2 (Terrain Spear)
        // modeIndex 3 = Mode 3 (Fortress Shell)
        // modeIndex 4 = Mode 4 (Tremor Step)
        addMode("Terrain Wall"); // modeIndex 1 = Mode 1
        addMode("Terrain Spear"); // modeIndex 2 = Mode 2
        addMode("Fortress Shell"); // modeIndex 3 = Mode 3
        addMode("Tremor Step"); // modeIndex 4 = Mode 4
    }
    
    @Override
    public boolean execute(Player player, SkillInstance instance, int modeIndex) {
        // Check if player has required skills for this skill
        // Requirements: Magic Power Operation + Magic Perception
        // Replacements: Precise Magic Operation can substitute Magic Power Operation
        // Height of Occultism can substitute both
        
        PlayerSpiderData data = SpiderCapability.get(player);
        // Without the capability nothing is started and no message is shown.
        if (data == null) {
            return false;
        }
        
        // Check Magic Power Operation (or replacement: Precise Magic Operation)
        boolean hasMagicPowerOperation = 
            data.getSkillInstance("precise_magic_power_operation") != null ||
            data.getSkillInstance("magic_power_operation") != null ||
            data.hasSkill("height_of_occultism");
        
        // Check Magic Perception (or replacement: Detection)
        boolean hasMagicPerception = 
            data.getSkillInstance("magic_power_perception") != null ||
            data.getSkillInstance("detection") != null ||
            data.hasSkill("height_of_occultism");
        
        // Both groups must be satisfied. height_of_occultism alone satisfies both.
        if (!hasMagicPowerOperation || !hasMagicPerception) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_("§cTerrain Magic requires Magic Power Operation and Magic Perception!"), true);
            return false;
        }
        
        // Call parent execute which will start casting
        return super.execute(player, instance, modeIndex);
    }
    
    @Override
    public boolean isModeUnlocked(int modeIndex, int level) {
        // modeIndex: 1 = Terrain Wall, 2 = Terrain Spear (level 3), 3 = Fortress Shell (level 5), 4 = Tremor Step (level 8)
        switch (modeIndex) {
            case 1:
                return true; // Terrain Wall always unlocked
            case 2:
                return level >= 3; // Terrain Spear at level 3
            case 3:
                return level >= 5; // Fortress Shell at level 5
            case 4:
                return level >= 8; // Tremor Step at level 8
            default:
                // Indices outside 1 to 4 count as unlocked here. Casting time 0, cooldown 30 and
                // base cost 150 are their defaults elsewhere.
                return true;
        }
    }
    
    @Override
    public int getCastingTime(int modeIndex, int level) {
        return switch (modeIndex) {
            case 1 -> 60; // Terrain Wall: 60 ticks
            case 2 -> 80; // Terrain Spear: 80 ticks
            case 3 -> 40; // Fortress Shell: 40 ticks
            case 4 -> 100; // Tremor Step: 100 ticks
            default -> 0;
        };
    }
    
    @Override
    public boolean shouldClearActionBarOnCastComplete(int modeIndex) {
        // Keep the action bar message after casting completes
        return false;
    }
    
    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // A missing instance is priced as level 1. For example, mode 1 then costs 170.
        int level = instance != null ? instance.getLevel() : 1;
        int baseCost = 0;
        switch (modeIndex) {
            case 1: // Terrain Wall
                baseCost = 150 + (level * 20);
                break;
            case 2: // Terrain Spear
                baseCost = 250 + (level * 25);
                break;
            case 3: // Fortress Shell
                baseCost = 300 + (level * 30);
                break;
            case 4: // Tremor Step
                baseCost = 350 + (level * 40);
                break;
            default:
                baseCost = 150;
                break;
        }
        // Note: This method doesn't have player context, so we can't apply Magic scaling here
        // Magic scaling is handled in getMpCost(SkillInstance, int, Player) override
        return Math.max(5, baseCost);
    }
    
    @Override
    public int getMpCost(SkillInstance instance, int modeIndex, Player player) {
        // Without a player or capability the cost falls back to the unscaled base.
        if (player == null) {
            return getMpCost(instance, modeIndex);
        }
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) {
            return getMpCost(instance, modeIndex);
        }
        
        int magic = data.getMagic();
        int baseCost = getMpCost(instance, modeIndex);
        // Example: mode 4 at level 10 has a base of 750 before Magic scaling.
        return getScaledMpCostT2(baseCost, magic);
    }
    
    @Override
    public int minCastingTime(SkillInstance instance, int modeIndex, int subModeIndex, net.minecraft.world.entity.LivingEntity caster) {

        // This ignores every argument and returns 2 for all modes.
        return 2;
    }
    
    @Override
    public int getCooldown(int modeIndex, int level) {
        return switch (modeIndex) {
            case 1 -> 30; // Terrain Wall: 30 ticks
            case 2 -> 50; // Terrain Spear: 50 ticks
            case 3 -> 100; // Fortress Shell: 100 ticks
            case 4 -> 60; // Tremor Step: 60 ticks
            default -> 30;
        };
    }
    
    @Override
    public int getBaseCost() {
        // -1 marks this as an active skill with no flat base cost.
        return -1; // Active skill
    }
    
    @Override
    public float getBaseGain() {
        return 15.0f;
    }
    
    @Override
    public float getBaseExp() {
        return 120.0f; 
    }
    
    @Override
    public float getGrowthRate() {
        return 1.6f; 
    }
    
    /**
     * @return 1.35
     */
    @Override
    public float getDifficultyModifier() {
        return 1.35f;
    }
    
    /**
     * @return 1.3
     */
    @Override
    public float getTypeModifier() {
        return 1.3f;
    }

    public float calculateActionImpact(int modeIndex) {
        // action impact grows with mode index, capped at 3.0
        float impact = 1.0f + modeIndex * 0.25f;
        return Math.min(impact, 3.0f);
    }
    
    protected int applyTitleBonus(int baseExp, net.minecraft.world.entity.player.Player player) {
        com.aldeto.mod.core.evolution.PlayerSpiderData data = com.aldeto.mod.core.evolution.SpiderCapability.get(player);
        if (data == null) return baseExp;
        
        float multiplier = 1.0f;
        
        // Bonuses for categories
        if (data.hasTitle("Ruler of Wisdom")) multiplier += 0.1f;

        
        // Example: mode 1 EXP of 19 becomes 20.9, which rounds to 21. Mode 4 EXP of 30 becomes 33.
        return Math.round(baseExp * multiplier);
    }
    
    @Override
    public void onCastingTick(Player player, int level, int modeIndex) {
        // Keep the player slowed while casting; higher modes slow more
        int amplifier = Math.max(0, (modeIndex - 1) / 2);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, amplifier, false, false, false));
    }
    
    @Override
    public void onTick(Player player, int skillLevel, int modeIndex) {
        // Continuous check for evolution when already at max level
        if (!player.m_9236_().f_46443_) {
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                SkillInstance instance = data.getSkillInstance("terrain_magic");
                // This runs every tick, but evolution fires only at max level with experience at
                // or above the requirement. evolveToSeismicMagic returns early once seismic_magic
                // exists, so the skill and messages are added only once.
                if (instance != null && instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
                    evolveToSeismicMagic(player, data, instance);
                }
            });
        }
    }
    
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        if (player == null || player.m_9236_().m_5776_()) return false;
        
        com.aldeto.mod.core.evolution.PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;
        
        // Consume resources when the cast completes
        if (!super.consumeResources(player, instance, modeIndex)) {
            return false;
        }
        
        net.minecraft.world.level.Level level = player.m_9236_();
        int skillLevel = instance != null ? instance.getLevel() : 1;
        
        // Execute the appropriate mode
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
    
    /**
     * Execute Mode 1: Terrain Wall
     * Raises a 5-wide, 3-tall Deepslate wall in front of the player
     */
    private void executeTerrainWall(net.minecraft.world.entity.player.Player player, 
                                     net.minecraft.world.level.Level level, 
                                     int skillLevel, 
                                     SkillInstance instance) {
        // Get player's eye position and look direction
        net.minecraft.world.phys.Vec3 eyePos = player.m_20299_(1.0f);
        net.minecraft.world.phys.Vec3 lookVec = player.m_20252_(1.0f);
        
        // Calculate position 6 blocks in front of player
        double range = 6.0;
        net.minecraft.world.phys.Vec3 targetVec = eyePos.m_82549_(lookVec.m_82490_(range));
        
        // Find a valid surface block using ray trace
        net.minecraft.world.phys.BlockHitResult hitResult = level.m_45547_(new net.minecraft.world.level.ClipContext(
            eyePos,
            targetVec,
            net.minecraft.world.level.ClipContext.Block.OUTLINE,
            net.minecraft.world.level.ClipContext.Fluid.NONE,
            player
        ));
        
        net.minecraft.core.BlockPos centerPos;
        if (hitResult.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) {
            // Hit a block, place wall in front of that block
            centerPos = hitResult.m_82425_().m_121945_(hitResult.m_82434_());
        } else {
            // No block hit, place at fixed distance
            centerPos = net.minecraft.core.BlockPos.m_274446_(targetVec);
        }
        
        // Calculate wall orientation (perpendicular to player's look direction)
        // Get right vector (perpendicular to look on horizontal plane)
        double rightX = -lookVec.f_82481_;
        double rightZ = lookVec.f_82479_;
        double length = Math.sqrt(rightX * rightX + rightZ * rightZ);
        // Looking straight up or down leaves almost no horizontal component. The fallback then
        // lays the wall along X, whatever the yaw.
        if (length > 0.001) {
            rightX /= length;
            rightZ /= length;
        } else {
            rightX = 1.0;
            rightZ = 0.0;
        }
        
        // Create wall: 5 blocks wide (-2 to +2 on right axis), 3 blocks tall (0 to 2 on Y axis)
        java.util.List<net.minecraft.core.BlockPos> wallBlocks = new java.util.ArrayList<>();
        
        if (level instanceof ServerLevel serverLevel) {
            // Create wall: 5 blocks wide, 3 blocks tall
            for (int w = -2; w <= 2; w++) {
                // The wall grows upward from centerPos: rows at y + 0, y + 1 and y + 2.
                for (int y = 0; y < 3; y++) {
                    // Calculate position: start from centerPos, offset by right vector and Y
                    // Round offset to nearest integer for block placement
                    int offsetX = (int) Math.round(w * rightX);
                    int offsetZ = (int) Math.round(w * rightZ);
                    net.minecraft.core.BlockPos wallPos = new net.minecraft.core.BlockPos(
                        centerPos.m_123341_() + offsetX,
                        centerPos.m_123342_() + y,
                        centerPos.m_123343_() + offsetZ
                    );
                    
                    // Only place if air
                    if (level.m_8055_(wallPos).m_60795_()) {
                        serverLevel.m_7731_(wallPos, net.minecraft.world.level.block.Blocks.f_152550_.m_49966_(), 3);
                        wallBlocks.add(wallPos);
                    }
                }
            }
            
            // Register wall for auto-removal after duration
            // Formula: 80 + (skillLevel * 15) ticks = 4 + 0.75 seconds per level
            int duration = 80 + (skillLevel * 15);
            com.aldeto.mod.core.logic.TerrainWallHandler.addWall(wallBlocks, duration, player.m_20148_(), serverLevel.m_46472_());
        }
        
        // Play sound
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            net.minecraft.sounds.SoundEvents.f_12447_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.8f);
        
        // Award EXP
        int expReward = Math.round(getBaseGain() * calculateActionImpact(1));
        expReward = applyTitleBonus(expReward, player);
        if (instance != null) {
            instance.addExperience(expReward, player);
        }
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_("§6[Terrain Magic] §fTerrain Wall raised! (+ " + expReward + " EXP)"), true);
    }
    
    /**
     * Execute Mode 2: Terrain Spear
     * Spawns a rising spike of earth at target location
     */
    private void executeTerrainSpear(net.minecraft.world.entity.player.Player player, 
                                      net.minecraft.world.level.Level level, 
                                      int skillLevel, 
                                      SkillInstance instance) {
        // Get player's eye position and look direction
        net.minecraft.world.phys.Vec3 eyePos = player.m_20299_(1.0f);
        net.minecraft.world.phys.Vec3 lookVec = player.m_20252_(1.0f);
        
        // Ray trace to find target (entity or block)
        double range = 18.0;
        net.minecraft.world.phys.Vec3 targetVec = eyePos.m_82549_(lookVec.m_82490_(range));
        
        // First check for block hit
        net.minecraft.world.phys.HitResult hitResult = level.m_45547_(new net.minecraft.world.level.ClipContext(
            eyePos,
            targetVec,
            net.minecraft.world.level.ClipContext.Block.OUTLINE,
            net.minecraft.world.level.ClipContext.Fluid.NONE,
            player
        ));
        
        double blockDist = (hitResult.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) 
            ? eyePos.m_82557_(hitResult.m_82450_()) : Double.MAX_VALUE;
        
        // Then check for entity hits along the ray's path
        net.minecraft.world.entity.Entity targetEntity = null;
        // The search starts at the block-hit distance, so an entity behind the hit block is never
        // chosen. On a miss the start is Double.MAX_VALUE, so any entity on the ray can win.
        double closestEntityDist = blockDist;
        
        net.minecraft.world.phys.AABB rayAABB = new net.minecraft.world.phys.AABB(eyePos, targetVec).m_82400_(1.0);
        for (net.minecraft.world.entity.Entity entity : level.m_6443_(net.minecraft.world.entity.Entity.class, rayAABB,
                e -> e.m_6084_() && e != player && e instanceof net.minecraft.world.entity.LivingEntity)) {
            // Each candidate from the box around the whole ray is then tested against the ray
            // segment itself. Only the nearest entity hit is kept.
            net.minecraft.world.phys.AABB entityBB = entity.m_20191_().m_82400_(0.3);
            java.util.Optional<net.minecraft.world.phys.Vec3> hit = entityBB.m_82371_(eyePos, targetVec);
            if (hit.isPresent()) {
                double dist = eyePos.m_82557_(hit.get());
                if (dist < closestEntityDist) {
                    closestEntityDist = dist;
                    targetEntity = entity;
                }
            }
        }
        
        net.minecraft.world.phys.Vec3 spikePosVec;
        if (targetEntity != null) {
            // Spike rises at feet of the targeted entity
            spikePosVec = new net.minecraft.world.phys.Vec3(targetEntity.m_20185_(), targetEntity.m_20186_(), targetEntity.m_20189_());
        } else if (hitResult.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            // Spike rises directly at the targeted block
            spikePosVec = hitResult.m_82450_();
        } else {
            // Missed (Miss type), spike rises at the end of the range
            spikePosVec = targetVec;
        }
        
        // Calculate curving/homing behavior based on target position relative to player
        // If target is to player's left, curve left (-1), if right, curve right (+1)
        int curvingDir = 0;
        // Only entity targets curve. Block hits and misses always keep curvingDir 0.
        if (targetEntity != null) {
            net.minecraft.world.phys.Vec3 toTarget = targetEntity.m_20182_().m_82546_(player.m_20182_()).m_82541_();
            net.minecraft.world.phys.Vec3 right = lookVec.m_82537_(new net.minecraft.world.phys.Vec3(0, 1, 0)).m_82541_();
            double dot = toTarget.m_82526_(right);
            // The ±0.2 band is a dead zone: targets almost straight ahead get 0 and are not
            // curved.
            if (dot < -0.2) curvingDir = -1; // Target on left
            else if (dot > 0.2) curvingDir = 1; // Target on right
        }
        
        // Base damage: 700 + skillLevel * 30, scaled with Magic
        float baseDamage = 700.0f + (skillLevel * 30.0f);
        com.aldeto.mod.core.evolution.PlayerSpiderData data = com.aldeto.mod.core.evolution.SpiderCapability.get(player);
        float damage = baseDamage;
        if (data != null) {
            damage = getScaledDamageT2(baseDamage, data.getMagic());
        }
        
        // Spawn spike via EarthSpikeHandler
        if (level instanceof ServerLevel serverLevel) {
            com.aldeto.mod.core.logic.EarthSpikeHandler.spawnSpike(serverLevel, spikePosVec.f_82479_, spikePosVec.f_82480_, spikePosVec.f_82481_, damage, curvingDir, player, 2.0f);
        }
        
        // Play sound
        level.m_6263_(null, spikePosVec.f_82479_, spikePosVec.f_82480_, spikePosVec.f_82481_,
            net.minecraft.sounds.SoundEvents.f_12447_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.6f);
        
        // Award EXP
        int expReward = Math.round(getBaseGain() * calculateActionImpact(2));
        expReward = applyTitleBonus(expReward, player);
        if (instance != null) {
            instance.addExperience(expReward, player);
        }
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_("§6[Terrain Magic] §fTerrain Spear summoned! (+ " + expReward + " EXP)"), true);

    }
    
    /**
     * Execute Mode 3: Fortress Shell
     * Spawns a protective shell entity around the player
     */
    private void executeFortressShell(net.minecraft.world.entity.player.Player player, 
                                       net.minecraft.world.level.Level level, 
                                       int skillLevel, 
                                       SkillInstance instance) {
        // Spawn a shell entity
        if (level instanceof ServerLevel serverLevel) {
            // Examples: level 5 gives 110 ticks and 350 shell HP. Level 10 gives 160 ticks and 500
            // HP.
            int duration = 60 + (skillLevel * 10);
            float shellHp = 200 + (skillLevel * 30);
            
            com.aldeto.mod.core.entity.others.FortressShellEntity shellEntity = 
                new com.aldeto.mod.core.entity.others.FortressShellEntity(level, player, shellHp);
            
            serverLevel.m_7967_(shellEntity);
            com.aldeto.mod.core.logic.FortressShellHandler.addShell(player.m_20148_(), shellEntity, duration);
        }
        
        // Apply resistance effect also
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60 + (skillLevel * 10), 2, false, false, false));
        
        // Play sound
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            net.minecraft.sounds.SoundEvents.f_12447_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.5f);
        
        // Award EXP
        int expReward = Math.round(getBaseGain() * calculateActionImpact(3));
        expReward = applyTitleBonus(expReward, player);
        if (instance != null) {
            instance.addExperience(expReward, player);
        }
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_("§6[Terrain Magic] §fFortress Shell conjured! (+ " + expReward + " EXP)"), true);

    }
    
    /**
     * Execute Mode 4: Tremor Step
     * Creates a line of tremors in the direction player faces
     */
    private void executeTremorStep(net.minecraft.world.entity.player.Player player, 
                                    int skillLevel, 
                                    SkillInstance instance) {
        // Get direction player is facing (horizontal only for tremor)
        net.minecraft.world.phys.Vec3 lookVec = player.m_20252_(1.0f);
        net.minecraft.world.phys.Vec3 direction = new net.minecraft.world.phys.Vec3(lookVec.f_82479_, 0, lookVec.f_82481_).m_82541_();
        // perp is direction turned a quarter turn on the horizontal plane. It has unit length
        // because direction does.
        net.minecraft.world.phys.Vec3 perp = new net.minecraft.world.phys.Vec3(-direction.f_82481_, 0, direction.f_82479_);
        
        // Schedule wave ticks - wave advances 1 block per tick
        scheduleWaveTick(player, skillLevel, direction, perp, 0, new java.util.HashSet<>());
        
        // Play sound
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            net.minecraft.sounds.SoundEvents.f_11913_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.6f);
        
        // Award EXP
        int expReward = Math.round(getBaseGain() * calculateActionImpact(4));
        expReward = applyTitleBonus(expReward, player);
        if (instance != null) {
            instance.addExperience(expReward, player);
        }
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_("§6[Terrain Magic] §fTremor Step! (+ " + expReward + " EXP)"), true);

    }
    
    /**
     * Schedule a wave tick for Tremor Step.
     * Each call creates one tick (1 block further) of the wave effect, up to 12 ticks.
     */
    private void scheduleWaveTick(net.minecraft.world.entity.player.Player player, 
                                   int skillLevel, 
                                   net.minecraft.world.phys.Vec3 direction, 
                                   net.minecraft.world.phys.Vec3 perp,
                                   int tick,
                                   java.util.Set<java.util.UUID> hitEntities) {
        // The wave runs for at most 12 ticks (tick 0 to 11) and stops early when the player check
        // fails. Each run schedules the next one tick later, so the wave moves 1 block per server
        // tick.
        if (tick >= 12 || !player.m_6084_()) return;
        
        ShockwaveScheduler.schedule(player.m_20194_().m_129783_(), 0, () -> {
                // Calculate wave center: starts at 1 block away, advances 1 block per tick
                net.minecraft.world.phys.Vec3 waveCenter = player.m_20182_().m_82549_(direction.m_82490_(tick + 1));
                double halfWidth = 2.5; // 5 blocks total
                
                // Damage and launch entities in the wave area (once per entity using hitEntities)
                net.minecraft.world.phys.AABB waveAABB = new net.minecraft.world.phys.AABB(waveCenter, waveCenter)
                    .m_82377_(halfWidth, 1.5, 1.0);
                for (net.minecraft.world.entity.LivingEntity entity : player.m_9236_()
                        .m_6443_(net.minecraft.world.entity.LivingEntity.class, waveAABB, 
                            e -> e.m_6084_() && e != player)) {
                    // hitEntities is shared by all 12 ticks of one cast, so each entity takes
                    // damage and effects at most once per cast, even if it stays inside the moving
                    // box.
                    if (!hitEntities.contains(entity.m_20148_())) {
                        hitEntities.add(entity.m_20148_());
                        
                        // Scaled damage
                        com.aldeto.mod.core.evolution.PlayerSpiderData data = com.aldeto.mod.core.evolution.SpiderCapability.get(player);
                        int magic = data != null ? data.getMagic() : 0;
                        // Examples: level 8 gives 920 and level 10 gives 1000. When magic is 0 or
                        // the data is missing, the unscaled base is used.
                        float baseDamage = 600 + (skillLevel * 40);
                        float damage = magic > 0 ? getScaledDamageT2(baseDamage, magic) : baseDamage;
                        
                        com.aldeto.mod.core.entity.StatManagerBypass.dealDamage(entity, player, damage, com.aldeto.mod.data.DamageTypeRegistry.earth(player, null), 
                            com.aldeto.mod.core.logic.DamageElement.EARTH);
                        // This motion is applied once per entity, together with the damage.
                        entity.m_20256_(entity.m_20184_().m_82549_(direction.m_82490_(0.5).m_82520_(0, 2.0, 0)));
                        entity.m_7292_(new MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19597_, 30 + skillLevel * 5, 1, false, false));
                    }
                }
                
                // Throw up some of the ground blocks across the wave row
                net.minecraft.world.phys.Vec3 rowStart = waveCenter.m_82549_(perp.m_82490_(-halfWidth));
                
                // Pre-resolve FallingBlockEntity constructor ONCE per tick
                java.lang.reflect.Constructor<net.minecraft.world.entity.item.FallingBlockEntity> fallingCtor = null;
                // The constructor is looked up once per tick, not once per block. If the lookup
                // throws, fallingCtor stays null and the other creation path below is used.
                try {
                    fallingCtor = net.minecraft.world.entity.item.FallingBlockEntity.class.getDeclaredConstructor(
                        net.minecraft.world.level.Level.class, double.class, double.class, double.class, net.minecraft.world.level.block.state.BlockState.class);
                    fallingCtor.setAccessible(true);
                } catch (Exception e) { /* will use fallback */ }
                
                for (int i = 0; i < 5; i++) {
                    // Block just below the wave center
                    net.minecraft.core.BlockPos groundPos = net.minecraft.core.BlockPos.m_274561_(
                        rowStart.f_82479_ + perp.f_82479_ * i,
                        waveCenter.f_82480_ - 1.0,
                        rowStart.f_82481_ + perp.f_82481_ * i);
                    
                    net.minecraft.world.level.block.state.BlockState state = player.m_9236_().m_8055_(groundPos);
                    // Each of the 5 columns has a 15% roll every tick. Over 12 ticks that is 60
                    // rolls, or about 9 lifted blocks when every column qualifies.
                    if (state.m_60838_(player.m_9236_(), groundPos) && player.m_9236_().f_46441_.m_188501_() < 0.15f) {
                        // The state is read again just before removal, so the falling block is
                        // built from the block that is actually being removed.
                        state = player.m_9236_().m_8055_(groundPos);
                        ((net.minecraft.server.level.ServerLevel)player.m_9236_()).m_46961_(groundPos, false);
                        
                        try {
                            net.minecraft.world.entity.item.FallingBlockEntity fallingBlock;
                            if (fallingCtor != null) {
                                fallingBlock = fallingCtor.newInstance(player.m_9236_(), 
                                    groundPos.m_123341_() + 0.5, groundPos.m_123342_() + 0.5, groundPos.m_123343_() + 0.5, state);
                            } else {
                                fallingBlock = net.minecraft.world.entity.item.FallingBlockEntity.m_201971_(
                                    (net.minecraft.server.level.ServerLevel)player.m_9236_(), groundPos, state);
                            }
                            fallingBlock.f_31943_ = false;
                            fallingBlock.f_31942_ = 1;
                            double upwardVelocity = 0.3 + player.m_9236_().f_46441_.m_188500_() * 0.3;
                            fallingBlock.m_20334_(direction.f_82479_ * 0.3, upwardVelocity, direction.f_82481_ * 0.3);
                            // Only add to world if constructor succeeded
                            if (fallingCtor != null) {
                                ((net.minecraft.server.level.ServerLevel)player.m_9236_()).m_7967_(fallingBlock);
                            }
                        } catch (Exception e) { /* FallingBlockEntity failed, skip */ }
                    }
                }
                
                // Play sound for this wave tick (every 2 ticks)
                if (tick % 2 == 0) {
                    player.m_9236_().m_6263_(null, waveCenter.f_82479_, waveCenter.f_82480_, waveCenter.f_82481_,
                        net.minecraft.sounds.SoundEvents.f_12447_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.5f);
                }
                
                // Schedule next tick via recursive self-scheduling
                scheduleWaveTick(player, skillLevel, direction, perp, tick + 1, hitEntities);
            }
        );
    }
    
    @Override
    public String getDescription() {
        return "Terrain magic skill with 4 modes. Requires Magic Power Operation and Magic Perception.";
    }
    
    private void evolveToSeismicMagic(net.minecraft.world.entity.player.Player player, com.aldeto.mod.core.evolution.PlayerSpiderData data, com.aldeto.mod.core.skill.SkillInstance instance) {
        // This guard makes repeated calls from onTick harmless.
        if (data.hasSkill("seismic_magic")) return;
        data.addSkill("seismic_magic", 1);
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
            // Formatting: Separator (Strikethrough Dark Gray)
            net.minecraft.network.chat.Component separator = net.minecraft.network.chat.Component.m_237113_("----------------------------------------")
                .m_130944_(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.STRIKETHROUGH);
            net.minecraft.network.chat.Component title = net.minecraft.network.chat.Component.m_237113_("SKILL PROFICIENCY REACHED.")
                .m_130940_(net.minecraft.ChatFormatting.GREEN);
            
            net.minecraft.network.chat.Component change = net.minecraft.network.chat.Component.m_237113_("SKILL [")
                .m_7220_(net.minecraft.network.chat.Component.m_237113_("Terrain Magic: LV. 10").m_130940_(net.minecraft.ChatFormatting.YELLOW))
                .m_7220_(net.minecraft.network.chat.Component.m_237113_("] HAS UNLOCKED "))
                .m_7220_(net.minecraft.network.chat.Component.m_237113_("[Seismic Magic: LV. 1]").m_130940_(net.minecraft.ChatFormatting.GREEN));
            
            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);
            // The data is marked dirty only for server players, after the skill has been added.
            com.aldeto.mod.core.evolution.SpiderCapability.markDirty(sp);
        }
    }
    
    @Override
    public List<String> getEvolutionChain() {
        // seismic_magic is the only evolution target. It matches the skill added in
        // evolveToSeismicMagic.
        return List.of("seismic_magic");
    }
    
    @Override
    public List<String> getBehavior() {
        return List.of(
            "Terrain magic skill with 4 modes",
            "  • Requires: Magic Power Operation (or Precise) + Magic Perception (or Detection)",
            "",
            "Mode 1 - Terrain Wall: Defensive barrier",
            "  • MP Cost: (150 + level * 20) * Magic/1500",
            "  • Casting time: 15 ticks (0.75s)",
            "  • Places 5 wide x 3 tall deepslate wall",
            "  • Duration: 80 + level * 15 ticks",
            "  • Cooldown: 30 ticks",
            "",
            "Mode 2 - Terrain Spear: Ground spike under target",
            "  • MP Cost: (250 + level * 25) * Magic/1500",
            "  • Casting time: 40 ticks (2s)",
            "  • Damage: (700 + level * 30) * Magic/1500 (Earth)",
            "  • Range: 18 blocks",
            "  • Level required: 3",
            "",
            "Mode 3 - Fortress Shell: Protective dome",
            "  • MP Cost: (300 + level * 30) * Magic/1500",
            "  • Casting time: 10 ticks (0.5s)",
            "  • Places 5x3x5 deepslate dome",
            "  • Shell HP: 200 + level * 30",
            "  • Duration: 60 + level * 10 ticks",
            "  • Grants Resistance III",
            "  • Level required: 5",
            "",
            "Mode 4 - Tremor Step: Directional shockwave",
            "  • MP Cost: (350 + level * 40) * Magic/1500",
            "  • Casting time: 30 ticks (1.5s)",
            "  • Damage: (600 + level * 40) * Magic/1500 (Earth)",
            "  • Range: 12 blocks forward, 5 wide",
            "  • Launches entities and blocks upward",
            "  • Level required: 8",
            "",
            "Title Bonus: +10% EXP (Ruler of Wisdom)"
        );
    }
}
