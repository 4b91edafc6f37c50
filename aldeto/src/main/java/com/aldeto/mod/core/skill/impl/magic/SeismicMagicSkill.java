/*
 * Implements a six-mode earth-magic skill on top of Skill. execute refuses the cast unless the
 * caster has the prerequisite skills. completeExecution charges MP for every mode except
 * Meteorite, then dispatches by 1-based mode index to one private method per mode; the cost,
 * casting-time, cooldown and unlock switches use the same index. Delayed work goes to
 * ShockwaveScheduler, either as self-rescheduling one-step callbacks (Fault Line, Earthquake) or
 * as staggered delays (boulders, spears), while terrain restoration and projectiles are handed to
 * FaultLineHandler, MudSwampHandler, MeteoriteHandler and SeismicSpearHandler. Meteorite is the
 * only hold-to-cast mode: completeExecution starts it, onHoldTick drains MP and advances it each
 * tick, and releasing or running out of MP crashes it.
 */
package com.aldeto.mod.core.skill.impl.magic;

import com.aldeto.mod.core.entity.StatManagerBypass;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.logic.FaultLineHandler;
import com.aldeto.mod.core.logic.MeteoriteHandler;
import com.aldeto.mod.core.logic.MudSwampHandler;
import com.aldeto.mod.core.logic.SeismicSpearHandler;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.data.BlockRegistry;
import com.aldeto.mod.data.DamageTypeRegistry;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Seismic Magic Skill (Tier 3)
 * Using it requires Precise Magic Power Operation and Magic Power Perception
 * (or Detection); Height of Occultism covers both.
 * 
 * Modes:
 * 1. Fault Line - Straight-line ravine (15 + level blocks long, 3 wide, 2 deep), Slowness III
 * 2. Earthquake - Channeled area effect (16x16)
 * 3. Rock Avalanche - Ray-aimed, group drop from 20 blocks up
 * 4. Rain of Spears - Spears fired from behind the caster, "Gate of Babylon" style
 * 5. Mud Swamp - 7x7 area conversion, ground→Mud, Slowness III
 * 6. Meteorite - Channel time until release, crushing ground
 */
public class SeismicMagicSkill extends Skill {
    
    /**
     * Registers the six modes. Every switch in this class treats Fault Line as index 1 through
     * Meteorite as index 6, so the order of the addMode calls must stay in step with those case
     * labels.
     */
    public SeismicMagicSkill() {
        super("seismic_magic", "Seismic Magic", 
              new ResourceLocation("aldeto", "textures/gui/skills/seismic_magic.png"),
              SkillType.ACTIVE, false, "Magic");
        
        // Add 6 modes
        addMode("Fault Line"); // Mode 1
        addMode("Earthquake"); // Mode 2
        addMode("Rock Avalanche"); // Mode 3
        addMode("Rain of Spears"); // Mode 4
        addMode("Mud Swamp"); // Mode 5
        addMode("Meteorite"); // Mode 6
    }
    
    // ===== CASTING =====
    
    @Override
    public boolean execute(Player player, SkillInstance instance, int modeIndex) {
        // Without spider data the cast is refused outright. Height of Occultism satisfies both
        // prerequisites at once, while Detection is an alternative only on the perception side. If
        // either check fails, the player gets a red action-bar warning and Skill.execute is never
        // reached.
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;
        
        boolean hasMagicPower = data.getSkillInstance("precise_magic_power_operation") != null 
            ||data.hasSkill("height_of_occultism");

        boolean hasMagicPerception = data.getSkillInstance("magic_power_perception") != null
            || data.getSkillInstance("detection") != null || data.hasSkill("height_of_occultism");

        if (hasMagicPower && hasMagicPerception) {
            return super.execute(player, instance, modeIndex);
        }
        
        player.m_5661_(Component.m_237113_("§cSeismic Magic requires Precise Magic Power Operation and Magic Perception!"), true);
        return false;
    }
    
    // ===== COST SYSTEM =====
    
    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // A null instance is priced as level 1. At level 4, Fault Line costs 300 + 4 * 30 = 420
        // and Mud Swamp 250 + 100 = 350. Meteorite and unknown modes stay at a flat 300, because
        // Meteorite's ongoing drain is charged per hold tick instead. Math.max keeps any result at
        // 5 or more.
        int skillLevel = instance != null ? instance.getLevel() : 1;
        int baseModeCost = switch (modeIndex) {
            case 1 -> 300 + skillLevel * 30; // Fault Line
            case 2 -> 400 + skillLevel * 40; // Earthquake
            case 3 -> 500 + skillLevel * 50; // Rock Avalanche
            case 4 -> 600 + skillLevel * 60; // Rain of Spears
            case 5 -> 250 + skillLevel * 25; // Mud Swamp
            case 6 -> 300; // Meteorite
            default -> 300;
        };
        return Math.max(5, baseModeCost);
    }
    
    /**
     * Falls back to the unscaled price when there is no player or no spider data. Otherwise the
     * base cost and the player's Magic stat go to getScaledMpCostT3. Mode 5 bypasses that scaling,
     * which is why getBehavior lists its cost without the Magic factor.
     */
    @Override
    public int getMpCost(SkillInstance instance, int modeIndex, Player player) {
        if (player == null) return getMpCost(instance, modeIndex);
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return getMpCost(instance, modeIndex);
        
        int magic = data.getMagic();
        int baseCost = getMpCost(instance, modeIndex);
        
        // Mud Swamp is not scaled by Magic
        if (modeIndex == 5) {
            return baseCost;
        }
        return getScaledMpCostT3(baseCost, magic);
    }
    
    @Override
    public int getBaseCost() {
        return -1; // Variable MP cost based on mode
    }
    
    @Override
    public float getBaseGain() {
        return 20.0f; // Higher EXP gain for tier 3
    }
    
    @Override
    public float getBaseExp() {
        return 150.0f;
    }
    
    /**
     * Level is ignored, so the times depend on the mode alone; at 20 ticks per second, Rain of
     * Spears and Meteorite both take 200 ticks. Unknown indices default to 100.
     */
    @Override
    public int getCastingTime(int modeIndex, int level) {
        return switch (modeIndex) {
            case 1 -> 100; // Fault Line - 5s
            case 2 -> 120; // Earthquake - 6s
            case 3 -> 160; // Rock Avalanche - 8s
            case 4 -> 200; // Rain of Spears - 10s
            case 5 -> 100; // Mud Swamp - 5s
            case 6 -> 200; // Meteorite - 10s
            default -> 100;
        };
    }
    
    /**
     * Mode 6 is also the only index that onHoldTick and onHoldEnd act on.
     */
    @Override
    public boolean isHoldToCast(int modeIndex) {
        return modeIndex == 6; // Only Meteorite channels after release
    }
    
    @Override
    public boolean shouldClearActionBarOnCastComplete(int modeIndex) {
        return false;
    }
    
    
    @Override
    public float getGrowthRate() {
        return 1.7f; // Very slow growth for tier 3 skill
    }
    
    @Override
    public float getDifficultyModifier() {
        return 1.4f; // Very difficult
    }
    
    @Override
    public float getTypeModifier() {
        return 1.35f; // Tier 3 modifier
    }
    
    /**
     * The experience multiplier grows by 0.25 per mode index: mode 1 gives 1.25 and mode 6 gives
     * 2.5, so the 3.5 cap is only reached from index 10 upward. Callers multiply it by getBaseGain
     * (20); Rock Avalanche, for example, earns round(20 * 1.75) = 35 before the title bonus.
     */
    public float calculateActionImpact(int modeIndex) {
        float base = 1.0f + (modeIndex * 0.25f);
        return Math.min(base, 3.5f);
    }
    
    /**
     * Only the Ruler of Wisdom title adds anything, a flat 10 percent. A base of 35 becomes
     * round(38.5) = 39, because Math.round rounds the half up. Missing spider data returns the
     * input unchanged.
     */
    protected int applyTitleBonus(int baseExp, Player player) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return baseExp;
        
        float titleBonus = 1.0f;
        if (data.hasTitle("Ruler of Wisdom")) {
            titleBonus += 0.10f; // +10%
        }
        
        return Math.round(baseExp * titleBonus);
    }
    
    // ===== LIFECYCLE EVENTS =====
    
    @Override
    public void onCastingTick(Player player, int level, int modeIndex) {
        // The slow during casting grows with the mode index through integer division: modes 1 and
        // 2 get amplifier 0, modes 3 and 4 get 1, modes 5 and 6 get 2. The effect lasts only 5
        // ticks, so it is re-applied on every casting tick and wears off soon after casting stops.
        // The three false flags make it non-ambient, with no particles and no icon.
        int amplifier = Math.max(0, (modeIndex - 1) / 2);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, amplifier, false, false, false));
    }
    
    /**
     * Cooldowns, like casting times, ignore level. Unknown modes get 40 ticks.
     */
    @Override
    public int getCooldown(int modeIndex, int level) {
        return switch (modeIndex) {
            case 1 -> 40; // Fault Line - 2s
            case 2 -> 80; // Earthquake - 4s
            case 3 -> 100; // Rock Avalanche - 5s
            case 4 -> 120; // Rain of Spears - 6s
            case 5 -> 50; // Mud Swamp - 2.5s
            case 6 -> 200; // Meteorite - 10s
            default -> 40;
        };
    }
    
    /**
     * Unlock levels climb 1, 2, 3, 5, 7 and 10 across modes 1 to 6. Any index outside 1 to 6 is
     * reported as unlocked.
     */
    @Override
    public boolean isModeUnlocked(int modeIndex, int level) {
        return switch (modeIndex) {
            case 1 -> true; // Fault Line
            case 2 -> level >= 2; // Earthquake - Level 2
            case 3 -> level >= 3; // Rock Avalanche - Level 3
            case 4 -> level >= 5; // Rain of Spears - Level 5
            case 5 -> level >= 7; // Mud Swamp - Level 7
            case 6 -> level >= 10; // Meteorite - Level 10
            default -> true;
        };
    }
    
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Passive tick
    }
    
    /**
     * MP drained per Meteorite channeling tick, before Magic scaling.
     * Formula: MP_per_tick = 4 + skill level (e.g. lv1 = 5mp/tick)
     */
    public static int getMeteoriteMpCostPerTick(int playerLevel) {
        // At level 10, the Meteorite unlock level, this gives 14 MP per hold tick; onHoldTick then
        // scales it by Magic through getScaledMpCostT3.
        return 4 + playerLevel;
    }
    
    /**
     * Runs on the server only and for Meteorite only. A missing skill instance crashes the
     * meteorite at once. Otherwise the per-tick cost is scaled by Magic (unscaled if there is no
     * spider data) and drained; if the drain fails, the player is warned and the meteorite crashes
     * early. On success, MeteoriteHandler.tickMeteorite advances the meteorite, the caster gets a
     * 5-tick amplifier-1 slow that is refreshed every tick, and one experience point is added.
     */
    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        if (modeIndex != 6) return;

        // Get player's SkillInstance so we can read + register experience
        SkillInstance inst = SpiderCapability.getSpiderData(player)
                .map(d -> d.getSkillInstance("seismic_magic")).orElse(null);
        if (inst == null) {
            MeteoriteHandler.crashMeteorite(player);
            return;
        }

        int playerLevel      = inst.getLevel();
        int baseMpCostPerTick = getMeteoriteMpCostPerTick(playerLevel);
        // Apply Magic scaling
        PlayerSpiderData data = SpiderCapability.get(player);
        int mpCostPerTick = data != null ? getScaledMpCostT3(baseMpCostPerTick, data.getMagic()) : baseMpCostPerTick;

        // Drain MP every hold tick
        boolean[] mpFailed = {false};
        SpiderCapability.getSpiderData(player).ifPresent(d -> {
            if (!d.consumeMP(mpCostPerTick)) mpFailed[0] = true;
        });

        if (mpFailed[0]) {
            player.m_5661_(Component.m_237113_("§cNot enough MP to maintain Meteorite!"), true);
            MeteoriteHandler.crashMeteorite(player);
            return;
        }

        MeteoriteHandler.tickMeteorite(player);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 1, false, false, false));

        // Register small EXP each channeling tick so the skill levels up while held
        if (inst != null) {
            inst.addExperience(1, player);
        }
    }
    
    /**
     * Releasing the hold in mode 6 crashes the meteorite on the server; all other modes ignore the
     * release.
     */
    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        if (modeIndex == 6) {
            // Crash the meteorite!
            MeteoriteHandler.crashMeteorite(player);
        }
    }
    
    // ===== EXECUTION =====
    
    @Override
    public int minCastingTime(SkillInstance instance, int modeIndex, int subModeIndex, LivingEntity caster) {
        // Every mode and sub-mode shares the same 2-tick floor; the caster and the instance are
        // not consulted.
        return 2; // Seismic magic minimum casting time of 2 ticks
    }

    /**
     * Works on the server only: a null player or a client-side level returns false before anything
     * is spent. Modes 1 to 5 pay through consumeResources first and abort if it fails. Meteorite
     * skips that step because onHoldTick takes its MP per tick. A null instance is treated as
     * level 1, and any other index falls through to return false.
     */
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        if (player == null || player.m_9236_().m_5776_()) {
            return false;
        }
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;
        
        if (modeIndex != 6) {
            if (!super.consumeResources(player, instance, modeIndex)) return false;
        }
        
        Level level = player.m_9236_();
        int skillLevel = instance != null ? instance.getLevel() : 1;
        
        switch (modeIndex) {
            case 1:
                executeFaultLine(player, level, skillLevel, instance);
                return true;
            case 2:
                executeEarthquake(player, level, skillLevel, instance);
                return true;
            case 3:
                executeRockAvalanche(player, level, skillLevel, instance);
                return true;
            case 4:
                executeRainOfSpears(player, level, skillLevel, instance);
                return true;
            case 5:
                executeMudSwamp(player, level, skillLevel, instance);
                return true;
            case 6:
                // Start meteorite channeling - damage and consequences happen when crashed
                MeteoriteHandler.startMeteorite(player);
                // Meteorite grants its experience up front, when channeling starts: impact 2.5
                // gives round(20 * 2.5) = 50, or 55 with the title bonus.
                int expReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(modeIndex)), player);
                if (instance != null) {
                    instance.addExperience(expReward, player);
                }
                player.m_5661_(Component.m_237113_("§6[Seismic Magic] §fMeteorite channeling... (hold to charge)"), true);
                return true;
        }
        
        return false;
    }
    
    // ===== MODE IMPLEMENTATIONS =====
    
    /**
     * Mode 1: Fault Line - Rip straight-line ravine in terrain
     * Damage: (1800 + level * 120) * Magic/3000; Slowness III
     * Range: 15 + level blocks long, 3 blocks wide, 2 blocks deep
     * MP Cost: (300 + level * 30) * Magic/3000
     */
    private void executeFaultLine(Player player, Level level, int skillLevel, SkillInstance instance) {
        // The look vector is flattened onto the horizontal plane so the crack runs along the
        // ground whatever the caster's pitch. Damage is computed once here and shared by every
        // crack step. The length is 15 + level, for example 20 blocks at level 5.
        Vec3 eyePos = player.m_20299_(1.0f);
        Vec3 lookVec = player.m_20252_(1.0f);
        Vec3 direction = new Vec3(lookVec.f_82479_, 0, lookVec.f_82481_).m_82541_();
        float baseDamage = 1800 + skillLevel * 120;
        PlayerSpiderData data = SpiderCapability.get(player);
        float damage = (data != null) ? getScaledDamageT3(baseDamage, data.getMagic()) : baseDamage;
        int crackLength = 15 + skillLevel;
        
        // Start cracking progressively
        scheduleFaultLineTick(player, skillLevel, direction, 0, damage, crackLength, new HashSet<>());
        
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0f, 0.6f);
        
        // Experience
        int expReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(1)), player);
        if (instance != null) {
            instance.addExperience(expReward, player);
        }
        
        player.m_5661_(Component.m_237113_("§6[Seismic Magic] §fFault Line!"), true);
    }
    
    /**
     * Advances the crack one block per scheduled callback. Each callback handles step tick and
     * then schedules step tick + 1 with the same hitEntities set, stopping once tick reaches
     * crackLength or the caster dies. The position comes from the player's current location at
     * each step, so a moving caster drags the crack along, while the direction stays fixed from
     * the cast. Because hitEntities persists across all steps, each entity is damaged and slowed
     * at most once per Fault Line.
     */
    private void scheduleFaultLineTick(Player player, int skillLevel, Vec3 direction, int tick, float damage, int crackLength, Set<UUID> hitEntities) {
        if (tick >= crackLength || !player.m_6084_()) return;
        
        com.aldeto.mod.util.ShockwaveScheduler.schedule(player.m_20194_().m_129783_(), 0, () -> {
                // Step 0 lands one block ahead of the caster, and step n lands n + 1 blocks ahead.
                Vec3 crackPos = player.m_20182_().m_82549_(direction.m_82490_(tick + 1));
                // Rotating the horizontal direction by 90 degrees gives the sideways axis. Offsets
                // of -1, 0 and 1 along it make the crack 3 blocks wide.
                Vec3 perp = new Vec3(-direction.f_82481_, 0, direction.f_82479_);
                Level currentLevel = player.m_9236_();
                
                if (currentLevel instanceof ServerLevel serverLevel) {
                    // Collect crack blocks for temporary crack
                    List<com.aldeto.mod.core.logic.FaultLineHandler.CrackedBlock> crackBlocks = new java.util.ArrayList<>();
                    
                    // Disrupt blocks and create fault line
                    for (int w = -1; w <= 1; w++) {
                        Vec3 widePos = crackPos.m_82549_(perp.m_82490_(w));
                        BlockPos groundPos = BlockPos.m_274561_(widePos.f_82479_, widePos.f_82480_ - 1, widePos.f_82481_);
                        BlockState state = serverLevel.m_8055_(groundPos);
                        
                        // The excluded vanilla block and the labyrinth entrance and exit are never
                        // cracked, and only blocks passing the m_60838_ check are touched. The
                        // original state is recorded before removal so that FaultLineHandler can
                        // put it back.
                        if (!state.m_60713_(Blocks.f_50752_) && 
                            !state.m_60713_(BlockRegistry.ELROE_LABYRINTH_ENTRANCE.get()) &&
                            !state.m_60713_(BlockRegistry.ELROE_LABYRINTH_EXIT.get()) && state.m_60838_(serverLevel, groundPos)) {
                            // Save block before destroying
                            crackBlocks.add(new com.aldeto.mod.core.logic.FaultLineHandler.CrackedBlock(groundPos, state));
                            
                            // Destroying with false drops nothing, so the crack yields no items.
                            serverLevel.m_46961_(groundPos, false);
                            
                            // Dig 2 layers deep
                            BlockPos below = groundPos.m_7495_();
                            // The second layer is dug only when the first one was, which gives the
                            // 2-block depth; it is subject to the same exclusions.
                            BlockState belowState = serverLevel.m_8055_(below);
                            if (!belowState.m_60713_(Blocks.f_50752_) && 
                                !belowState.m_60713_(BlockRegistry.ELROE_LABYRINTH_ENTRANCE.get()) &&
                                !belowState.m_60713_(BlockRegistry.ELROE_LABYRINTH_EXIT.get()) && belowState.m_60838_(serverLevel, below)) {
                                // Save block before destroying
                                crackBlocks.add(new com.aldeto.mod.core.logic.FaultLineHandler.CrackedBlock(below, belowState));
                                serverLevel.m_46961_(below, false);
                            }
                            
                            // Launch falling block
                            try {
                                // The debris reuses the removed surface state. The constructor is
                                // reached by reflection with setAccessible, and any exception is
                                // swallowed, so a failed spawn loses only the flying block, not
                                // the crack or the damage.
                                java.lang.reflect.Constructor<FallingBlockEntity> fallingCtor = 
                                    FallingBlockEntity.class.getDeclaredConstructor(
                                        Level.class, double.class, double.class, double.class, BlockState.class);
                                fallingCtor.setAccessible(true);
                                FallingBlockEntity fallingBlock = fallingCtor.newInstance(
                                    serverLevel, 
                                    groundPos.m_123341_() + 0.5, 
                                    groundPos.m_123342_() + 0.5, 
                                    groundPos.m_123343_() + 0.5, 
                                    state
                                );
                                fallingBlock.f_31943_ = false; // Don't drop as an item
                                fallingBlock.f_31942_ = 1; // Fall time counter
                                fallingBlock.m_149650_(); // Vanish on landing instead of placing a block
                                
                                // Give random force to push blocks around
                                fallingBlock.m_20334_(
                                    direction.f_82479_ * 0.2,
                                    0.5 + player.m_9236_().f_46441_.m_188500_() * 0.3, // Random upward force
                                    direction.f_82481_ * 0.2
                                );
                                
                                // The entity is added to the world only after its flags and
                                // velocity are set.
                                serverLevel.m_7967_(fallingBlock);
                            } catch (Exception e) {}
                        }
                    }
                    
                    // Add crack to temporary crack handler (repairs automatically after the duration)
                    if (!crackBlocks.isEmpty()) {
                        // The restore delay grows by 10 ticks per level, for example 150 ticks at
                        // level 5. Nothing is registered when every position in this step was
                        // skipped.
                        int crackDuration = 100 + skillLevel * 10; // in ticks
                        com.aldeto.mod.core.logic.FaultLineHandler.addCrack(crackBlocks, crackDuration, player.m_20148_(), serverLevel.m_46472_());
                    }
                    
                    // Damage and slow entities
                    AABB crackAABB = new AABB(crackPos, crackPos).m_82377_(2, 2, 2);
                    // The hit box is crackPos grown by 2 in every direction, a 4-block cube
                    // centred on the step, so it also catches entities standing beside the 3-wide
                    // crack.
                    List<LivingEntity> entities = serverLevel.m_6443_(LivingEntity.class, crackAABB,
                        e1 -> e1.m_6084_() && e1 != player);
                    
                    for (LivingEntity entity : entities) {
                        if (!hitEntities.contains(entity.m_20148_())) {
                            hitEntities.add(entity.m_20148_());
                            StatManagerBypass.dealDamage(entity, player, damage, DamageTypeRegistry.earth(player, null), DamageElement.EARTH);
                            // Applies Slowness III (amplifier 2) for 40 + 5 * level ticks, for
                            // example 65 ticks at level 5.
                            entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40 + skillLevel * 5, 2, false, false));
                        }
                    }
                }
                
                // Sound
                if (tick % 3 == 0) {
                    // The rumble plays on steps 0, 3, 6 and so on, so a 20-step crack sounds 7
                    // times.
                    player.m_9236_().m_6263_(null, crackPos.f_82479_, crackPos.f_82480_, crackPos.f_82481_,
                        SoundEvents.f_12442_, SoundSource.PLAYERS, 1.0f, 0.5f);
                }
                
                // Recursion serves as the loop: the next step is queued only after this one has
                // run, and it carries the same hitEntities set.
                scheduleFaultLineTick(player, skillLevel, direction, tick + 1, damage, crackLength, hitEntities);
            });
    }
    
    /**
     * Mode 2: Earthquake - Channeled effect, massive area damage and disruption
     * Damage: (150 + level * 15) * Magic/3000 every 10 ticks for 5 seconds
     * Area: 16x16 around caster
     * MP Cost: (400 + level * 40) * Magic/3000
     */
    private void executeEarthquake(Player player, Level level, int skillLevel, SkillInstance instance) {
        // Per-pulse damage is fixed at cast time, for example 150 + 5 * 15 = 225 at level 5 before
        // Magic scaling. A radius of 8 on each side of the caster gives the 16-block square.
        // scheduleEarthquakeTick reads the player's bounding box at each pulse, so the area
        // follows the caster.
        float baseDamagePerTick = 150 + skillLevel * 15;
        PlayerSpiderData data = SpiderCapability.get(player);
        float damagePerTick = (data != null) ? getScaledDamageT3(baseDamagePerTick, data.getMagic()) : baseDamagePerTick;
        double radius = 8.0; // 16x16 area
        
        // Start earthquake channeling
        scheduleEarthquakeTick(player, skillLevel, damagePerTick, radius, 0, new HashSet<>());
        
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            SoundEvents.f_11913_, SoundSource.PLAYERS, 2.0f, 0.3f);
        
        // Experience
        int expReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(2)), player);
        if (instance != null) {
            instance.addExperience(expReward, player);
        }
        
        player.m_5661_(Component.m_237113_("§6[Seismic Magic] §fEarthquake!"), true);
    }
    
    /**
     * Counts steps 0 to 99 through self-rescheduling callbacks and ends early if the caster dies.
     * Damage pulses fire on steps 10, 20 and so on up to 90, nine in total, since step 0 is
     * skipped and step 100 never runs. Each pulse hits every living entity other than the caster
     * inside the bounding box, grown by the radius horizontally and by 4 vertically.
     */
    private void scheduleEarthquakeTick(Player player, int skillLevel, float damagePerTick, double radius, int tick, Set<UUID> hitEntities) {
        if (tick >= 100 || !player.m_6084_()) return; // 5 seconds (100 ticks)
        
        com.aldeto.mod.util.ShockwaveScheduler.schedule(player.m_20194_().m_129783_(), 0, () -> {
                // Damage and slow entities every 10 ticks (skipping tick 0)
                if (tick % 10 == 0 && tick > 0) {
                    AABB earthquakeAABB = player.m_20191_().m_82377_(radius, 4, radius);
                    List<LivingEntity> entities = player.m_9236_().m_6443_(LivingEntity.class, earthquakeAABB, 
                        e -> e.m_6084_() && e != player);
                    
                    for (LivingEntity entity : entities) {
                        if (!hitEntities.contains(entity.m_20148_())) {
                            hitEntities.add(entity.m_20148_());
                            StatManagerBypass.dealDamage(entity, player, damagePerTick, DamageTypeRegistry.earth(player, null), DamageElement.EARTH);
                            // Each pulse re-applies the amplifier-2 slow for 30 ticks. The rumble
                            // that follows rises in pitch with the step, from 0.43 at step 10 to
                            // 0.67 at step 90.
                            entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 2, false, false));
                        }
                    }
                    
                    // Sound only when damage happens
                    player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11913_, SoundSource.PLAYERS, 0.5f, 0.4f + tick * 0.003f);
                }
                
                // Block disruption particles
                if (tick % 2 == 0) {
                    // On even steps, eight random points in the 16 by 16 square around the caster
                    // are tested one block below the caster's feet. Only points whose block passes
                    // m_60838_ show particles.
                    Level currentLevel = player.m_9236_();
                    if (currentLevel instanceof ServerLevel serverLevel) {
                        for (int i = 0; i < 8; i++) {
                            double px = player.m_20185_() + (player.m_9236_().f_46441_.m_188500_() - 0.5) * radius * 2;
                            double pz = player.m_20189_() + (player.m_9236_().f_46441_.m_188500_() - 0.5) * radius * 2;
                            BlockPos rumblePos = BlockPos.m_274561_(px, player.m_20186_() - 1, pz);
                            
                            if (serverLevel.m_8055_(rumblePos).m_60838_(serverLevel, rumblePos)) {
                                serverLevel.m_8767_(ParticleTypes.f_123755_, 
                                    px, player.m_20186_(), pz, 3, 0.2, 0.1, 0.2, 0.0);
                            }
                        }
                    }
                }
                
                // The clear runs after that step's pulse, so the set never carries an entity from
                // one pulse into the next.
                if (tick % 10 == 0) {
                    hitEntities.clear(); // Reset hit list every damage tick
                }
                
                scheduleEarthquakeTick(player, skillLevel, damagePerTick, radius, tick + 1, hitEntities);
            });
    }
    
    /**
     * Mode 3: Rock Avalanche - Aim at point, drop a group of boulders from 20 blocks up
     * Damage: (300 + level * 30) * Magic/3000 per rock
     * Rock count: 5 + (level / 2), max 10
     * MP Cost: (500 + level * 50) * Magic/3000
     */
    private void executeRockAvalanche(Player player, Level level, int skillLevel, SkillInstance instance) {
        // Raycast to find the block the player is aiming at
        Vec3 eyePos = player.m_20299_(1.0f);
        // Aims with a 20-block raycast from the eyes that stops on block outlines and ignores
        // fluids. A miss targets the point 20 blocks along the look direction, so boulders can
        // still be called down into open air.
        Vec3 lookVec = player.m_20252_(1.0f);
        double range = 20.0;
        Vec3 targetVec = eyePos.m_82549_(lookVec.m_82490_(range));

        HitResult hitResult = level.m_45547_(new ClipContext(
            eyePos,
            targetVec,
            ClipContext.Block.OUTLINE,
            ClipContext.Fluid.NONE,
            player
        ));

        Vec3 targetPos;
        if (hitResult.m_6662_() == HitResult.Type.BLOCK) {
            targetPos = hitResult.m_82450_();
        } else {
            // If no block is hit, fall back to the point `range` blocks in the look direction
            targetPos = targetVec;
        }
        
        // The count is 5 + level / 2 with integer division, capped at 10: level 3 gives 6, level
        // 10 gives 10, and level 12 would give 11 and is cut to 10.
        int boulderCount = Math.min(10, 5 + skillLevel / 2);
        float baseDamagePerBoulder = 300 + skillLevel * 30;
        PlayerSpiderData data = SpiderCapability.get(player);
        float damagePerBoulder = (data != null) ? getScaledDamageT3(baseDamagePerBoulder, data.getMagic()) : baseDamagePerBoulder;
        
        // Schedule boulder drops
        for (int i = 0; i < boulderCount; i++) {
            // All boulders are queued up front with delays of 0, 6, 12 and so on, so ten boulders
            // span 54 ticks.
            int delay = i * 6; // 0.3 second between boulders
            scheduleBoulderDrop(player, skillLevel, targetPos, damagePerBoulder, delay);
        }
        
        level.m_6263_(null, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_,
            SoundEvents.f_12447_, SoundSource.PLAYERS, 2.0f, 0.5f);
        
        // Experience
        int expReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(3)), player);
        if (instance != null) {
            instance.addExperience(expReward, player);
        }
        
        player.m_5661_(Component.m_237113_("§6[Seismic Magic] §fRock Avalanche! " + boulderCount + " boulders!"), true);
    }
    
    /**
     * Nothing is scheduled if the caster is already dead, but once scheduled, the drop runs
     * regardless. Each boulder spawns 20 blocks above the target with zero velocity and is handed
     * to MeteoriteHandler.trackBoulder along with its damage and the caster's UUID. The drop sound
     * plays even if spawning throws.
     */
    private void scheduleBoulderDrop(Player player, int skillLevel, Vec3 targetPos, float damage, int delay) {
        if (!player.m_6084_()) return;
        
        com.aldeto.mod.util.ShockwaveScheduler.schedule(player.m_20194_().m_129783_(), delay, () -> {
                Level currentLevel = player.m_9236_();
                if (currentLevel instanceof ServerLevel serverLevel) {
                    // Spawn a falling block as the boulder, randomly offset around the target
                    double bx = targetPos.f_82479_ + (player.m_9236_().f_46441_.m_188500_() - 0.5) * 4;
                    double bz = targetPos.f_82481_ + (player.m_9236_().f_46441_.m_188500_() - 0.5) * 4;
                    double by = targetPos.f_82480_ + 20;
                    
                    try {
                        java.lang.reflect.Constructor<FallingBlockEntity> ctor = 
                            FallingBlockEntity.class.getDeclaredConstructor(Level.class, double.class, double.class, double.class, BlockState.class);
                        ctor.setAccessible(true);
                        // The boulder's state is always the default state of one fixed vanilla
                        // block, not terrain taken from the world.
                        FallingBlockEntity boulder = ctor.newInstance(serverLevel, bx, by, bz, Blocks.f_152550_.m_49966_());
                        boulder.f_31943_ = false; // Don't drop as an item
                        boulder.f_31942_ = 1; // Fall time counter
                        boulder.m_20334_(0, 0, 0);
                        serverLevel.m_7967_(boulder);
                        
                        // Register boulder for tracking
                        MeteoriteHandler.trackBoulder(boulder, damage, player.m_20148_());
                    } catch (Exception ignored) {}
                    
                    serverLevel.m_6263_(null, bx, by, bz,
                        SoundEvents.f_12445_, SoundSource.PLAYERS, 1.0f, 0.7f);
                }
            });
    }
    
    /**
     * Mode 4: Rain of Spears - "Gate of Babylon" style, spears spawned behind the player
     * Damage: (250 + level * 25) * Magic/3000 per spear
     * Spears fired one by one as channeling completes
     * MP Cost: (600 + level * 60) * Magic/3000
     */
    private void executeRainOfSpears(Player player, Level level, int skillLevel, SkillInstance instance) {
        // Builds three horizontal axes from the look vector: forward, behind (its negation) and
        // right (the cross product with world up). The spears later fly along the full,
        // unflattened lookVec, so the caster's pitch still aims them.
        Vec3 lookVec = player.m_20252_(1.0f);
        Vec3 horizontalLook = new Vec3(lookVec.f_82479_, 0, lookVec.f_82481_).m_82541_();
        Vec3 behindDir = new Vec3(-horizontalLook.f_82479_, 0, -horizontalLook.f_82481_).m_82541_();
        Vec3 right = horizontalLook.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        
        // The spear count is 3 + level / 2, capped at 8: 5 at level 5 and 8 from level 10 onward.
        int maxSpears = Math.min(8, 3 + skillLevel / 2);
        
        // Scale spawn positions by player size (default 0.6 wide x 1.8 tall)
        EntityDimensions dims = player.m_6972_(Pose.STANDING);
        // Ratios against the default 0.6 by 1.8 standing size stretch the formation for larger or
        // smaller bodies. A body 1.2 wide doubles every sideways and backward offset.
        float widthScale = dims.f_20377_ / 0.6f;
        float heightScale = dims.f_20378_ / 1.8f;
        
        // Seeding with the low bits of the UUID makes the layout identical on every cast by the
        // same player.
        Random rng = new Random(player.m_20148_().getLeastSignificantBits());
        List<Vec3> origins = new java.util.ArrayList<>();
        Vec3 playerPos = player.m_20182_();
        
        // Create spear origins in a scattered cone behind the player
        for (int i = 0; i < maxSpears; i++) {
            double randomAngle = (rng.nextDouble() - 0.5) * Math.PI * 0.8; // +/- 72 degrees spread arc
            // The distance behind the caster spans 1.5 to 3 blocks. Combined with the sine of the
            // angle times 1.5, each origin lies up to about 1.43 blocks to either side before size
            // scaling.
            double randomDist = (1.5 + rng.nextDouble() * 1.5) * widthScale;
            double randomHeight = (1.0 + rng.nextDouble() * 2.0) * heightScale; // Height 1-3 blocks above feet, scaled
            
            Vec3 circlePos = playerPos.m_82549_(behindDir.m_82490_(randomDist))
                                      .m_82549_(right.m_82490_(Math.sin(randomAngle) * 1.5 * widthScale))
                                      .m_82520_(0, randomHeight, 0);
            origins.add(circlePos);
        }
        
        if (origins.isEmpty()) return;
        
        float baseDamagePerSpear = 250 + skillLevel * 25;
        PlayerSpiderData data = SpiderCapability.get(player);
        float damagePerSpear = (data != null) ? getScaledDamageT3(baseDamagePerSpear, data.getMagic()) : baseDamagePerSpear;
        
        // Schedule spear spawns
        for (int i = 0; i < origins.size(); i++) {
            Vec3 circlePos = origins.get(i);
            // Delays of 0, 3, 6 and so on release the spears in origin order, so eight spears span
            // 21 ticks.
            int delay = i * 3; // Spawn one every 0.15 seconds
            
            scheduleSpearFire(player, level, circlePos, lookVec, damagePerSpear, delay);
        }
        
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            SoundEvents.f_12447_, SoundSource.PLAYERS, 1.5f, 0.8f);
        
        // Experience
        int expReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(4)), player);
        if (instance != null) {
            instance.addExperience(expReward, player);
        }
        
        player.m_5661_(Component.m_237113_("§6[Seismic Magic] §fRain of Spears! " + origins.size() + " spears!"), true);
    }
    
    /**
     * After the delay, the spear is spawned through SeismicSpearHandler.spawnSpear. On a level
     * that is not a ServerLevel nothing is scheduled, so that spear never appears.
     */
    private void scheduleSpearFire(Player player, Level level, Vec3 startPos, Vec3 direction, float damage, int delay) {
        if (level instanceof ServerLevel serverLevel) {
            com.aldeto.mod.util.ShockwaveScheduler.schedule(serverLevel, delay, () -> {
                    SeismicSpearHandler.spawnSpear(serverLevel, startPos, direction, damage, player);
                });
        }
    }
    
    /**
     * Mode 5: Mud Swamp - 7x7 area converts ground to mud, applies strong slow
     * MP Cost: 250 + level * 25
     */
    private void executeMudSwamp(Player player, Level level, int skillLevel, SkillInstance instance) {
        // Works on the 7 by 7 columns around the caster's block and converts at most one surface
        // block per column. Each original state is recorded so MudSwampHandler can restore it
        // after 80 + 8 * level ticks, which is 136 at level 7, the unlock level. Entities inside
        // get an amplifier-2 slow for the same duration even if no block was converted. No Magic
        // scaling is applied to anything in this mode.
        BlockPos centerPos = player.m_20183_();
        int swampRadius = 3; // 7x7 area
        int duration = 80 + skillLevel * 8; // in ticks
        
        // Convert terrain to mud and track blocks
        List<com.aldeto.mod.core.logic.MudSwampHandler.MudBlock> mudBlocks = new java.util.ArrayList<>();
        if (level instanceof ServerLevel serverLevel) {
            for (int x = -swampRadius; x <= swampRadius; x++) {
                for (int z = -swampRadius; z <= swampRadius; z++) {
                    BlockPos pos = centerPos.m_7918_(x, 0, z);
                    
                    // Find surface
                    BlockPos surfacePos = findSurface(serverLevel, pos);
                    if (surfacePos != null) {
                        BlockState currentState = serverLevel.m_8055_(surfacePos);
                        // Mud and water are excluded along with the protected blocks, so recasting
                        // over an existing swamp never records mud as an original state to
                        // restore.
                        if (!currentState.m_60713_(Blocks.f_50752_) && 
                            !currentState.m_60713_(BlockRegistry.ELROE_LABYRINTH_ENTRANCE.get()) &&
                            !currentState.m_60713_(BlockRegistry.ELROE_LABYRINTH_EXIT.get()) && 
                            !currentState.m_60713_(Blocks.f_220864_) &&
                            !currentState.m_60713_(Blocks.f_49990_) && // Not water
                            currentState.m_60838_(serverLevel, surfacePos)) {
                            // Save original block
                            mudBlocks.add(new com.aldeto.mod.core.logic.MudSwampHandler.MudBlock(surfacePos, currentState));
                            // Convert to mud
                            serverLevel.m_7731_(surfacePos, Blocks.f_220864_.m_49966_(), 3);
                        }
                    }
                }
            }
            
            // Track mud swamp for automatic restoration
            if (!mudBlocks.isEmpty()) {
                com.aldeto.mod.core.logic.MudSwampHandler.addSwamp(mudBlocks, duration, player.m_20148_(), serverLevel.m_46472_());
            }
            
            // Apply heavy slow to entities in area
            AABB swampAABB = new AABB(centerPos).m_82377_(swampRadius, 2, swampRadius);
            // The box is the centre block grown by 3 horizontally and 2 vertically, matching the
            // 7-block footprint of the conversion.
            List<LivingEntity> entities = serverLevel.m_6443_(LivingEntity.class, swampAABB,
                e -> e.m_6084_() && e != player);
            
            for (LivingEntity entity : entities) {
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, 2, false, false));
            }
        }
        
        level.m_6263_(null, centerPos.m_123341_(), centerPos.m_123342_(), centerPos.m_123343_(),
            SoundEvents.f_12390_, SoundSource.PLAYERS, 1.0f, 0.6f);
        
        // Experience
        int expReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(5)), player);
        if (instance != null) {
            instance.addExperience(expReward, player);
        }
        
        player.m_5661_(Component.m_237113_("§6[Seismic Magic] §fMud Swamp!"), true);
    }
    
    /**
     * Scans the column from 5 above to 5 below the given y, 11 positions from the top down, and
     * returns the first block that passes m_60838_, which is the highest such block in that
     * window. It returns null when none passes, and executeMudSwamp then leaves that column alone.
     */
    private BlockPos findSurface(ServerLevel level, BlockPos pos) {
        for (int y = pos.m_123342_() + 5; y >= pos.m_123342_() - 5; y--) {
            BlockPos checkPos = new BlockPos(pos.m_123341_(), y, pos.m_123343_());
            if (level.m_8055_(checkPos).m_60838_(level, checkPos)) {
                return checkPos;
            }
        }
        return null;
    }
    

    
    // ===== UI DISPLAY =====
    
    @Override
    public String getDescription() {
        return "Tier 3 earth magic skill with 6 devastating modes. Evolution of Terrain Magic.";
    }
    
    /**
     * Tooltip text. Only the Meteorite cost line is computed: getMeteoriteMpCostPerTick(1) yields
     * 5, and the literal 14 matches the same formula at level 10.
     */
    @Override
    public List<String> getBehavior() {
        return List.of(
            "Seismic magic skill with 6 modes (Tier 3)",
            "  • Requires: Precise Magic Power Operation + Magic Perception (or Detection)",
            "  • Evolution of Terrain Magic",
            "",
            "Mode 1 - Fault Line: Rips a 3-wide ravine in terrain",
            "  • MP Cost: (300 + level * 30) * Magic/3000",
            "  • Casting time: 100 ticks (5s)",
            "  • Damage: (1800 + level * 120) * Magic/3000 (Earth)",
            "  • Range: 15 + level blocks long, 3 wide, 2 deep",
            "  • Applies Slowness III",
            "",
            "Mode 2 - Earthquake: Channeled area devastation",
            "  • MP Cost: (400 + level * 40) * Magic/3000",
            "  • Casting time: 120 ticks (6s)",
            "  • Damage: (150 + level * 15) * Magic/3000 per tick x 10 ticks",
            "  • Area: 16x16 around caster",
            "  • Level required: 2",
            "",
            "Mode 3 - Rock Avalanche: Rains boulders from above",
            "  • MP Cost: (500 + level * 50) * Magic/3000",
            "  • Casting time: 160 ticks (8s)",
            "  • Damage: (300 + level * 30) * Magic/3000 per boulder",
            "  • Count: 5 + level/2 (max 10)",
            "  • Level required: 3",
            "",
            "Mode 4 - Rain of Spears: Gate of Babylon style",
            "  • MP Cost: (600 + level * 60) * Magic/3000",
            "  • Casting time: 200 ticks (10s)",
            "  • Magic circles spawn one by one during casting",
            "  • Fires spears from circles on release",
            "  • Damage: (250 + level * 25) * Magic/3000 per spear",
            "  • Level required: 5",
            "",
            "Mode 5 - Mud Swamp: Terrain conversion + slow",
            "  • MP Cost: 250 + level * 25",
            "  • Casting time: 100 ticks (5s)",
            "  • Converts 7x7 ground around caster to Mud",
            "  • Applies Slowness III",
            "  • Level required: 7",
            "",
            "Mode 6 - Meteorite: Channel indefinitely then crash",
            "  • MP Cost: (300 + " + getMeteoriteMpCostPerTick(1) + "-14 per tick) * Magic/3000",
            "  • Casting time: 200 ticks (10s)",
            "  • Channeling: Indefinite — hold to charge, release to crash",
            "  • Damage: 800 + blocks_gathered * 20",
            "  • Level required: 10",
            "",
            "Title Bonus: +10% EXP (Ruler of Wisdom)"
        );
    }
}
