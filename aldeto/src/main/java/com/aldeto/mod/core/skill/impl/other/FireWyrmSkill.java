/*
 * Implements a five-mode fire skill whose state is spread over two static per-player charge maps,
 * the player's PlayerSpiderData, and the SkillInstance stored there under "fire_wyrm". Hold modes
 * begin in completeExecution, which starts channeling and, for the two charge modes, records the
 * start value of f_19797_ and adds a slow modifier. onHoldTick then drains MP each period and
 * either draws a charge bar or deals periodic cone damage. onHoldEnd, or a failed MP drain
 * mid-charge, calls fireFireballProjectile or fireInfernoBreath, which undo the channeling and
 * slow modifier on both the cancel and the fire path. Flame Wrap is a flag in player data flipped
 * on press and paid for in onTick, while Heat Wrap is the instance's enabled flag plus a speed
 * modifier set by onToggle.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.entity.StatManagerBypass;
import com.aldeto.mod.core.entity.others.FireballProjectileEntity;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Mode indices run from 1 to 5 in the order the constructor adds them, and isModeUnlocked,
 * isHoldToCast, getMpCost, getCooldown and every hook below switch on that same index.
 */
public class FireWyrmSkill extends Skill {
    
    // Charge timing for Fireball Breath mode
    private static final Map<UUID, Integer> CHARGE_START_TICKS = new HashMap<>();
    /**
     * The start map above is keyed by player UUID and holds the f_19797_ value at the start of
     * charging. This cap limits chargeTicks, so a full charge adds 80 × 0.12 = 9.6 base damage and
     * 0.5 to the fireball size.
     */
    private static final int MAX_CHARGE = 80; // 4 seconds at 20 ticks/sec
    // Charge timing for Inferno Breath mode
    private static final Map<UUID, Integer> INFERNO_CHARGE_TICKS = new HashMap<>();
    /**
     * chargePercent divides by this cap, so 50 ticks of charge gives 0.5 and half the full damage.
     * Charge beyond 100 is clamped, and from then on the per-period MP drain stops.
     */
    private static final int INFERNO_MAX_CHARGE = 100; // 5 seconds at 20 ticks/sec
    
    // Movement speed reduction UUID for Inferno charging
    private static final UUID INFERNO_SLOW_UUID = UUID.fromString("b2c3d4e5-f6a7-8901-bcde-f23456789012");
    /**
     * MULTIPLY_TOTAL with -0.50 multiplies the final attribute value by 0.5. Its UUID differs from
     * SLOW_UUID, so each slow modifier is added and removed on its own.
     */
    private static final AttributeModifier INFERNO_SLOW_MODIFIER = new AttributeModifier(
            INFERNO_SLOW_UUID,
            "inferno_charge_slow",
            -0.50, // 50% speed reduction while channeling Inferno
            AttributeModifier.Operation.MULTIPLY_TOTAL
    );
    
    // Heat Wrap toggle speed buff UUID (movement attribute)
    private static final UUID SPEED_BUFF_UUID = UUID.fromString("f6a7b8c9-d0e1-2345-0123-456789012345");
    /**
     * Stays on the attribute while Heat Wrap is enabled and stacks with a slow modifier: 1.15 ×
     * 0.6 = 0.69 of the base value while charging a fireball.
     */
    private static final AttributeModifier SPEED_BUFF = new AttributeModifier(
            SPEED_BUFF_UUID,
            "heat_wrap_speed",
            0.15, // +15% movement speed
            AttributeModifier.Operation.MULTIPLY_TOTAL
    );
    
    // Movement speed reduction UUID for fireball charging
    private static final UUID SLOW_UUID = UUID.fromString("a7b8c9d0-e1f2-3456-1234-567890123456");
    /**
     * Multiplies the final attribute value by 0.6 from the start of a fireball charge until the
     * fireball fires or is cancelled.
     */
    private static final AttributeModifier SLOW_MODIFIER = new AttributeModifier(
            SLOW_UUID,
            "fireball_charge_slow",
            -0.40, // 40% speed reduction
            AttributeModifier.Operation.MULTIPLY_TOTAL
    );
    
    /**
     * The addMode order fixes the mode indices 1 to 5. The granted skill is tied to level 3, the
     * same level at which Life Exchange unlocks.
     */
    public FireWyrmSkill() {
        super("fire_wyrm", "Fire Wyrm", new ResourceLocation("aldeto", "textures/gui/skills/fire_wyrm.png"), SkillType.ACTIVE, false, "Other");
        addMode("Fireball Breath");  // Mode 1 - Hold-to-cast charge attack, Lv1+
        addMode("Life Exchange");    // Mode 2 - SP to HP conversion, Lv3+
        addMode("Flame Breath");     // Mode 3 - Channeled AOE damage, Lv4+
        addMode("Flame Wrap");       // Mode 4 - Toggle attack/defense boost, Lv8+
        addMode("Inferno Breath");   // Mode 5 - Devastating charged fire cone, Lv10+
        
        addGrantedSkillAtLevel(3, "dragon_scales");
    }
    
    /**
     * These progression constants are returned to the caller; nothing in this class reads them.
     */
    @Override
    public int getBaseCost() { return -1; }
    
    @Override
    public float getBaseGain() { return 18.0F; }
    
    @Override
    public int getExpGain() { return 0; }
    
    @Override
    public float getBaseExp() { return 85.0F; }
    
    @Override
    public float getGrowthRate() { return 1.55F; }
    
    @Override
    public float getDifficultyModifier() { return 1.3F; }
    
    @Override
    public float getTypeModifier() { return 1.12F; }
    
    @Override
    public int getMaxLevel() { return 10; }
    
    /**
     * Index 0 and anything above 5 are never unlocked. At level 7, for example, modes 1 to 3 are
     * open while modes 4 and 5 are not.
     */
    @Override
    public boolean isModeUnlocked(int modeIndex, int level) {
        return switch (modeIndex) {
            case 1 -> level >= 1;  // Fireball Breath: Lv1
            case 2 -> level >= 3;  // Life Exchange: Lv3
            case 3 -> level >= 4;  // Flame Breath: Lv4
            case 4 -> level >= 8;  // Flame Wrap: Lv8
            case 5 -> level >= 10; // Inferno Breath: Lv10
            default -> false;
        };
    }
    
    /**
     * Mode 4 is missing from this list, so pressing it runs the toggle in completeExecution at
     * once, with no onHoldTick or onHoldEnd.
     */
    @Override
    public boolean isHoldToCast(int modeIndex) {
        return modeIndex == 1 || modeIndex == 2 || modeIndex == 3 || modeIndex == 5;
    }
    
    /**
     * Inferno Breath goes from 195 ticks at level 1 down to the 150 floor at level 10. The other
     * modes go from 58 at level 1 down to the 40 floor at level 10.
     */
    @Override
    public int getCooldown(int modeIndex, int level) {
        if (modeIndex == 5) {
            return Math.max(150, 200 - level * 5); // Long cooldown for Inferno Breath
        }
        return Math.max(40, 60 - level * 2);
    }
    
    /**
     * Returns the base unit cost with a null instance treated as level 1: mode 1 at level 4 is 6,
     * mode 3 at level 4 is 20, mode 5 at level 10 is 17. onHoldTick later scales it by Magic, and
     * by 20 for the charge modes.
     */
    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        int level = instance != null ? instance.getLevel() : 1;
        return switch (modeIndex) {
            case 1 -> Math.round(4.0f + 0.5f * level); // Fireball Breath: base cost (charge mode)
            case 2 -> 1; // Life Exchange: base cost 1
            case 3 -> Math.round(10.0f + 2.5f * level); // Flame Breath: base cost
            case 4 -> 2; // Flame Wrap: 2 MP per tick
            case 5 -> Math.round(7 + level); // Inferno Breath: base cost 8-17
            default -> 6;
        };
    }
    
    @Override
    public boolean hasCustomActionBar() { return true; }
    
    /**
     * The hold modes only begin channeling here; damage, firing and MP drain happen in onHoldTick
     * and onHoldEnd. The method returns true on every path, including unknown modes.
     */
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Returns early when f_46443_ on m_9236_() is set, so the maps, modifiers and player data
        // are only touched when it is clear.
        if (player.m_9236_().f_46443_) return true;
        
        if (modeIndex == 1) {
            // Fireball Breath: start hold-to-cast charging, apply slowness
            instance.startChanneling(modeIndex);
            // The slow modifier and the start value must both be in place before the first
            // onHoldTick. Without a map entry, getOrDefault yields the current tick, the charge
            // reads as 0, and the release cancels.
            applySlowModifier(player);
            CHARGE_START_TICKS.put(player.m_20148_(), player.f_19797_);
            player.m_5661_(Component.m_237113_("§c[Fire] §fCharging fireball..."), true);
            return true;
        }
        
        if (modeIndex == 2) {
            // Life Exchange: start hold-to-channel SP→HP conversion
            instance.startChanneling(modeIndex);
            return true;
        }
        
        if (modeIndex == 3) {
            // Flame Breath: start hold-to-channel AOE damage
            instance.startChanneling(modeIndex);
            return true;
        }
        
        // Flame Wrap keeps its flag in player data. The instance's enabled state is Heat Wrap's, so
        // the two toggle independently.
        if (modeIndex == 4) {
            // Flame Wrap: toggle attack/defense boost
            PlayerSpiderData data = SpiderCapability.get(player);
            // Without player data nothing is toggled, but the press is still reported as handled.
            if (data == null) return true;
            
            // Flips the stored flag. From here on onTick charges MP for as long as the flag stays
            // set.
            boolean isActive = data.isFireWyrmFlameWrapActive();
            if (!isActive) {
                // Enable Flame Wrap
                data.setFireWyrmFlameWrapActive(true);
                player.m_5661_(Component.m_237113_("§c[Fire] §aFlame Wrap ON"), true);
            } else {
                // Disable Flame Wrap
                data.setFireWyrmFlameWrapActive(false);
                player.m_5661_(Component.m_237113_("§c[Fire] §7Flame Wrap OFF"), true);
            }
            return true;
        }
        
        if (modeIndex == 5) {
            // Inferno Breath: start hold-to-charge, apply slowness
            instance.startChanneling(modeIndex);
            applyInfernoSlowModifier(player);
            // Overwrites any earlier start for this player, so pressing again restarts the charge
            // from zero.
            INFERNO_CHARGE_TICKS.put(player.m_20148_(), player.f_19797_);
            player.m_5661_(Component.m_237113_("§4[Fire] §fCharging inferno...!"), true);
            return true;
        }
        
        return true;
    }
    
    /** Resolve the SkillInstance from PlayerSpiderData. */
    private SkillInstance resolveInstance(PlayerSpiderData data) {
        return data.getSkillInstance("fire_wyrm");
    }
    
    /**
     * Clears channeling only on the "fire_wyrm" instance and does nothing when it is missing.
     * Every stop, cancel and fire path calls it.
     */
    private void clearAllChanneling(PlayerSpiderData data) {
        SkillInstance wyrm = data.getSkillInstance("fire_wyrm");
        if (wyrm != null) {
            wyrm.clearChanneling();
        }
    }
    
    /**
     * Runs once per held tick. Each mode gates its work on f_19797_ modulo 5, 10 or 20, so damage,
     * drain and display happen on a fixed rhythm rather than on every call.
     */
    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        SkillInstance instance = resolveInstance(data);
        if (instance == null) return;
        // Fetched from the same getMpCost used elsewhere, so a change there also changes every
        // drain in this method.
        int mpCostPerTick = getMpCost(instance, modeIndex);
        
        // Magic stat raises the MP cost (+1 per 2000 Magic)
        float magic = data.getMagic();
        // With a base cost of 6 and Magic 1000, the result is round(6 × 1.5) = 9. The floor of 1
        // keeps every drain above zero.
        mpCostPerTick = Math.max(1, Math.round(mpCostPerTick * (1.0f + magic / 2000.0f)));
        
        // ── Fireball Breath ──
        if (modeIndex == 1) {
            // A missing entry falls back to the current tick, which gives a charge of 0.
            int chargeStart = CHARGE_START_TICKS.getOrDefault(player.m_20148_(), player.f_19797_);
            int chargeTicks = Math.min(player.f_19797_ - chargeStart, MAX_CHARGE);
            
            // MP drain every 20 ticks
            if (chargeTicks < MAX_CHARGE && player.f_19797_ % 20 == 0) {
                if (!data.consumeMP(mpCostPerTick * 20)) {
                    // Auto-fire when out of MP
                    fireFireballProjectile(player, data, chargeTicks);
                    return;
                }
            }
            
            // Charge bar display every 10 ticks
            if (player.f_19797_ % 10 == 0 && player instanceof ServerPlayer sp) {
                float percent = Math.min(1.0f, (float) chargeTicks / MAX_CHARGE);
                // Twenty segments, so 40 of 80 ticks fills 10 of them.
                int filled = (int) (percent * 20);
                StringBuilder bar = new StringBuilder("§c[");
                for (int i = 0; i < 20; i++) {
                    bar.append(i < filled ? "§a|" : "§7|");
                }
                if (chargeTicks >= MAX_CHARGE) {
                    bar.append("§c] §cMAX - Release to fire!");
                } else {
                    bar.append("§c] §e").append(chargeTicks).append("/").append(MAX_CHARGE);
                }
                sp.m_5661_(Component.m_237113_(bar.toString()), true);
            }
        }
        
        // ── Life Exchange (SP → HP every second) ──
        if (modeIndex == 2) {
            // Stop if HP already full
            if (player.m_21223_() >= player.m_21233_()) {
                // Stops before any SP or MP is spent on this tick.
                clearAllChanneling(data);
                return;
            }
            
            // Convert SP to HP every second (20 ticks)
            if (player.f_19797_ % 20 == 0) {
                int maxSp = data.getMaxSPYellow();
                int currentSp = data.getSPYellow();
                
                if (currentSp <= 0) {
                    // With no SP left the channel ends instead of spending MP for nothing.
                    clearAllChanneling(data);
                    return;
                }
                
                // The product maxSp × level is taken as an int before dividing by 100. With maxSp
                // 200 at level 5 that gives 10 SP, with a minimum of 1 and never more than the SP
                // present.
                int spToConvert = Math.min(currentSp, Math.max(1, (int)(maxSp * level / 100.0f)));
                
                if (data.consumeSPYellow(spToConvert)) {
                    float healAmount = spToConvert * 0.6f;
                    player.m_5634_(healAmount);
                    // Each SP heals 0.6 and integer division gives 1 experience per 5 SP: 10 SP
                    // heals 6 and grants 2 experience, while 4 SP grants none.
                    instance.addExperience(spToConvert / 5, player);
                    player.m_5661_(Component.m_237113_("§c[Fire] §f+" + (int)healAmount + " HP"), true);
                }
            }
            
            // MP drain
            if (player.f_19797_ % 20 == 0) {
                // Charges the Magic-scaled cost once per 20 ticks, not multiplied by 20 as in the
                // charge modes.
                if (!data.consumeMP(mpCostPerTick)) {
                    clearAllChanneling(data);
                }
            }
        }
        
        // ── Flame Breath (channeled AOE fire damage every 5 ticks) ──
        if (modeIndex == 3) {
            // Fire cone damage every 5 ticks (4 times per second)
            if (player.f_19797_ % 5 == 0) {
                float baseDamage = 6.0f + level * 1.2f;
                // At level 4 the base is 10.8, and with Magic 900 each pulse deals 10.8 × 1.5 =
                // 16.2.
                float damage = baseDamage * (1.0f + magic / 1800.0f); // Magic scaling
                float coneRange = 8.0f; // Shorter range than Inferno
                // Compared against half this value, so targets must be within 32.5 degrees of the
                // look direction.
                float coneAngleDegrees = 65.0f; // Wide cone
                
                Vec3 eyePos = player.m_146892_();
                Vec3 lookVec = player.m_20252_(1.0F).m_82541_();
                
                // Get nearby entities in cone
                List<LivingEntity> entities = player.m_9236_().m_6443_(
                        LivingEntity.class,
                        new net.minecraft.world.phys.AABB(
                                eyePos.f_82479_ - coneRange, eyePos.f_82480_ - coneRange, eyePos.f_82481_ - coneRange,
                                eyePos.f_82479_ + coneRange, eyePos.f_82480_ + coneRange, eyePos.f_82481_ + coneRange
                        ),
                        e -> e != player && e.m_6084_()
                );
                
                int hitCount = 0;
                int killCount = 0;
                
                for (LivingEntity target : entities) {
                    Vec3 toTarget = target.m_20182_().m_82546_(eyePos).m_82541_();
                    double dist = eyePos.m_82554_(target.m_20182_());
                    
                    // The query box is a cube of side 2 × coneRange around the eye. This distance
                    // test trims it to a sphere, and the angle test below trims that to a cone.
                    if (dist <= coneRange) {
                        double dotProduct = lookVec.m_82526_(toTarget);
                        // The dot product of two normalised vectors can stray just outside [-1, 1]
                        // through rounding. Clamping keeps Math.acos from returning NaN, which
                        // would fail the angle test.
                        double angleDegrees = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dotProduct))));
                        
                        if (angleDegrees <= coneAngleDegrees / 2.0f) {
                            // Target is within cone - apply fire damage
                            float oldHealth = target.m_21223_();
                            DamageSource source = player.m_9236_().m_269111_().m_269104_(player, player);
                            // Damage goes through StatManagerBypass with the FIRE element, and the
                            // DamageSource built from the player is passed along with it.
                            StatManagerBypass.dealDamage(target, player, damage, source, DamageElement.FIRE);
                            target.m_20254_(3); // Set on fire for 3 sec
                            
                            hitCount++;
                            
                            // Check if this killed the target
                            if (!target.m_6084_() || target.m_21223_() <= 0 || (target.m_21223_() < oldHealth && !target.m_6084_())) {
                                // Counted when the target no longer passes m_6084_ or its m_21223_
                                // value has reached zero.
                                killCount++;
                            }
                        }
                    }
                }
                
                // Visual effects
                if (player.m_9236_() instanceof ServerLevel serverLevel) {
                    // Two axes perpendicular to lookVec are built to place particles on discs
                    // across the cone. When the first result's m_82556_ is under 0.001 the look
                    // vector is near vertical, so the horizontal axis (1,0,0) is used instead.
                    Vec3 rightVec = lookVec.m_82537_(new Vec3(0, 1, 0)).m_82541_();
                    if (rightVec.m_82556_() < 0.001) {
                        rightVec = lookVec.m_82537_(new Vec3(1, 0, 0)).m_82541_();
                    }
                    Vec3 upVec = rightVec.m_82537_(lookVec).m_82541_();
                    
                    // Level 4 spawns 30 + 20 = 50 particles per pulse.
                    for (int i = 0; i < 30 + level * 5; i++) {
                        double dist = 0.5 + player.m_217043_().m_188500_() * (coneRange - 0.5);
                        double t = player.m_217043_().m_188500_();
                        
                        // tan(32.5°) is about 0.64, so at the full 8 blocks the disc radius
                        // reaches about 5.1.
                        double maxRadius = dist * Math.tan(Math.toRadians(coneAngleDegrees * 0.5));
                        // A uniform t spreads the radius evenly, which packs particles more
                        // densely near the cone's axis.
                        double currentRadius = t * maxRadius;
                        double theta = player.m_217043_().m_188500_() * 2.0 * Math.PI;
                        
                        Vec3 offset = rightVec.m_82490_(Math.cos(theta) * currentRadius)
                                .m_82549_(upVec.m_82490_(Math.sin(theta) * currentRadius));
                        
                        double px = eyePos.f_82479_ + lookVec.f_82479_ * dist + offset.f_82479_;
                        double py = eyePos.f_82480_ + lookVec.f_82480_ * dist + offset.f_82480_;
                        double pz = eyePos.f_82481_ + lookVec.f_82481_ * dist + offset.f_82481_;
                        
                        // Velocity points from the eye to the particle at 0.3 units, so particles
                        // drift outward along the cone.
                        Vec3 particleVel = new Vec3(px - eyePos.f_82479_, py - eyePos.f_82480_, pz - eyePos.f_82481_)
                                .m_82541_().m_82490_(0.3);
                        
                        serverLevel.m_8767_(ParticleTypes.f_123744_, px, py, pz, 0, 
                                particleVel.f_82479_, particleVel.f_82480_, particleVel.f_82481_, 0.02);
                        
                        // Every fourth particle also spawns a second particle type at half the
                        // velocity.
                        if (i % 4 == 0) {
                            serverLevel.m_8767_(ParticleTypes.f_123755_, px, py, pz, 0,
                                    particleVel.f_82479_ * 0.5, particleVel.f_82480_ * 0.5, particleVel.f_82481_ * 0.5, 0.01);
                        }
                    }
                }
                
                if (hitCount > 0) {
                    // Each pulse grants 3 experience per hit and 7 per kill, so 2 hits and 1 kill
                    // give 13.
                    int expGained = hitCount * 3 + killCount * 7;
                    instance.addExperience(expGained, player);
                }
                
                // Sound only when the tick count is also a multiple of 4
                if (player.f_19797_ % 4 == 0) {
                    // This block already requires a multiple of 5, so the sound plays only on
                    // multiples of 20.
                    player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                            SoundEvents.f_11932_, SoundSource.PLAYERS, 0.8f, 0.6f);
                }
            }
            
            // MP drain every 20 ticks
            if (player.f_19797_ % 20 == 0) {
                if (!data.consumeMP(mpCostPerTick)) {
                    clearAllChanneling(data);
                    // The cast to ServerPlayer relies on the earlier f_46443_ return having ruled
                    // out the other side.
                    SpiderCapability.sync((ServerPlayer) player);
                }
            }
        }
        
        // ── Inferno Breath ──
        if (modeIndex == 5) {
            int chargeStart = INFERNO_CHARGE_TICKS.getOrDefault(player.m_20148_(), player.f_19797_);
            int chargeTicks = Math.min(player.f_19797_ - chargeStart, INFERNO_MAX_CHARGE);
            
            // MP drain every 20 ticks
            if (chargeTicks < INFERNO_MAX_CHARGE && player.f_19797_ % 20 == 0) {
                // Uses the same 20× drain as Fireball Breath. At level 10 with Magic 0 that is 17
                // × 20 = 340 per step.
                if (!data.consumeMP(mpCostPerTick * 20)) {
                    // Auto-fire when out of MP
                    fireInfernoBreath(player, data, chargeTicks);
                    return;
                }
            }
            
            // Charge bar display every 10 ticks
            if (player.f_19797_ % 10 == 0 && player instanceof ServerPlayer sp) {
                float percent = Math.min(1.0f, (float) chargeTicks / INFERNO_MAX_CHARGE);
                // 50 of 100 ticks fills 10 of the 20 segments.
                int filled = (int) (percent * 20);
                StringBuilder bar = new StringBuilder("§4[");
                for (int i = 0; i < 20; i++) {
                    bar.append(i < filled ? "§a|" : "§7|");
                }
                if (chargeTicks >= INFERNO_MAX_CHARGE) {
                    bar.append("§4] §cMAX - Release to fire!");
                } else {
                    bar.append("§4] §e").append(chargeTicks).append("/").append(INFERNO_MAX_CHARGE);
                }
                sp.m_5661_(Component.m_237113_(bar.toString()), true);
            }
        }
    }
    
    /**
     * Computes the charge at release the same way onHoldTick does, then fires. Modes 2 and 3 need
     * no release action here.
     */
    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        SkillInstance instance = resolveInstance(data);
        if (instance == null) return;
        
        if (modeIndex == 1) {
            // Fireball Breath: fire projectile
            int chargeStart = CHARGE_START_TICKS.getOrDefault(player.m_20148_(), player.f_19797_);
            int chargeTicks = Math.min(player.f_19797_ - chargeStart, MAX_CHARGE);
            fireFireballProjectile(player, data, chargeTicks);
        }
        if (modeIndex == 5) {
            // Inferno Breath: release and fire
            int chargeStart = INFERNO_CHARGE_TICKS.getOrDefault(player.m_20148_(), player.f_19797_);
            int chargeTicks = Math.min(player.f_19797_ - chargeStart, INFERNO_MAX_CHARGE);
            fireInfernoBreath(player, data, chargeTicks);
        }
    }
    
    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        // Heat Wrap can be toggled from the list only from level 2; a null instance cannot toggle
        // it.
        return instance != null && instance.getLevel() >= 2;
    }
    
    /**
     * Heat Wrap is the skill-list toggle, separate from the Flame Wrap mode. It lives in the
     * instance's enabled flag; Flame Wrap keeps its own flag in player data.
     */
    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        // The modifier add below is guarded, so enabling twice does not stack the buff.
        instance.setEnabled(active);
        
        if (active) {
            // Apply movement speed buff
            applySpeedBuff(player);
            player.m_5661_(Component.m_237113_("§c[Fire] §aHeat Wrap ON"), true);
        } else {
            // Remove movement speed buff
            removeSpeedBuff(player);
            player.m_5661_(Component.m_237113_("§c[Fire] §7Heat Wrap OFF"), true);
        }
    }
    
    /**
     * Only Flame Wrap is handled here, and only when the mode passed in is 4.
     */
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        SkillInstance instance = resolveInstance(data);
        if (instance == null) return;
        
        // Flame Wrap: deduct MP, disable on empty
        if (modeIndex == 4 && data.isFireWyrmFlameWrapActive()) {
            // Charges a flat 2 MP per call, without the Magic scaling used by the hold modes.
            if (!data.consumeMP(2)) {
                data.setFireWyrmFlameWrapActive(false);
                int cd = getCooldown(4, level);
                // Turning off for lack of MP starts the mode-4 cooldown, 44 ticks at level 8.
                instance.setCooldown(cd, cd, 4);
                player.m_5661_(Component.m_237113_("§c[Fire] §7Flame Wrap OFF (out of MP)"), true);
            }
        }
    }
    
    /**
     * Fire a fireball projectile. Damage scales with charge + Magic stat.
     */
    private void fireFireballProjectile(Player player, PlayerSpiderData data, int chargeTicks) {
        SkillInstance instance = resolveInstance(data);
        // The entry is removed first so that neither the cancel nor the fire path leaves a stale
        // start behind.
        CHARGE_START_TICKS.remove(player.m_20148_());
        
        // Under 5 ticks the cast is cancelled with no cooldown and no message.
        if (chargeTicks < 5) {
            removeSlowModifier(player);
            clearAllChanneling(data);
            return; // Too short, just cancel
        }
        
        // With no instance the level falls back to 1, and the cooldown below is skipped.
        int level = instance != null ? instance.getLevel() : 1;
        float magic = data.getMagic();
        
        // Damage: base + charge bonus, scaled by Magic
        float baseDamage = 4.0f + chargeTicks * 0.12f;
        // A full 80-tick charge gives 13.6 base damage, and with Magic 300 the projectile carries
        // 13.6 × 1.2 = 16.32.
        float damage = baseDamage * (1.0f + magic / 1500.0f); // Magic scaling
        
        // Projectile speed increases with skill level
        double speed = 0.9 + (level - 1) * 0.022222222222222223; // +0.2 in total from level 1 to level 10
        
        // Larger charge = bigger fireball
        float fireballSize = 0.3f + (chargeTicks / (float)MAX_CHARGE) * 0.5f;
        
        Vec3 look = player.m_20154_();
        FireballProjectileEntity fireball = new FireballProjectileEntity(player.m_9236_(), player, damage, fireballSize);
        fireball.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
        // Velocity is the m_20154_() vector times speed; at level 5 the speed is 0.9 + 4 × 0.0222
        // ≈ 0.989.
        fireball.m_20334_(look.f_82479_ * speed, look.f_82480_ * speed, look.f_82481_ * speed);
        player.m_9236_().m_7967_(fireball);
        
        // Apply cooldown
        if (instance != null) {
            int cd = getCooldown(1, level);
            instance.setCooldown(cd, cd, 1);
        }
        
        // Cleanup
        clearAllChanneling(data);
        removeSlowModifier(player);
        
        player.m_5661_(Component.m_237113_("§c[Fire] §fFireball fired: " + String.format("%.1f", damage)), true);
    }
    
    private void applySlowModifier(Player player) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance attr = 
            player.m_21051_(Attributes.f_22279_);
        // Checked with m_22109_ first so that starting a new charge while the modifier is present
        // does not add it a second time.
        if (attr != null && !attr.m_22109_(SLOW_MODIFIER)) {
            attr.m_22118_(SLOW_MODIFIER);
        }
    }
    
    private void removeSlowModifier(Player player) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance attr = 
            player.m_21051_(Attributes.f_22279_);
        if (attr != null) {
            // Removed by SLOW_UUID, the same id the modifier was built with, so the INFERNO and
            // Heat Wrap modifiers stay in place.
            attr.m_22120_(SLOW_UUID);
        }
    }
    
    /** Heat Wrap toggle: +15% movement speed on movement attribute. */
    private void applySpeedBuff(Player player) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance attr =
            player.m_21051_(Attributes.f_22279_);
        if (attr != null && !attr.m_22109_(SPEED_BUFF)) {
            attr.m_22118_(SPEED_BUFF);
        }
    }
    
    /** Remove Heat Wrap +15% movement speed buff. */
    private void removeSpeedBuff(Player player) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance attr =
            player.m_21051_(Attributes.f_22279_);
        if (attr != null) {
            // Removes only the Heat Wrap modifier by its UUID; any slow modifier is left alone.
            attr.m_22120_(SPEED_BUFF_UUID);
        }
    }
    
    private void applyInfernoSlowModifier(Player player) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance attr = 
            player.m_21051_(Attributes.f_22279_);
        if (attr != null && !attr.m_22109_(INFERNO_SLOW_MODIFIER)) {
            attr.m_22118_(INFERNO_SLOW_MODIFIER);
        }
    }
    
    private void removeInfernoSlowModifier(Player player) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance attr = 
            player.m_21051_(Attributes.f_22279_);
        if (attr != null) {
            attr.m_22120_(INFERNO_SLOW_UUID);
        }
    }
    
    /**
     * Deals one burst of damage across the cone rather than spawning a projectile. It shares its
     * cone math and particle layout with the Flame Breath block in onHoldTick.
     */
    private void fireInfernoBreath(Player player, PlayerSpiderData data, int chargeTicks) {
        SkillInstance instance = resolveInstance(data);
        INFERNO_CHARGE_TICKS.remove(player.m_20148_());
        
        // Under 10 ticks the cast is cancelled with a message and no cooldown.
        if (chargeTicks < 10) {
            removeInfernoSlowModifier(player);
            clearAllChanneling(data);
            player.m_5661_(Component.m_237113_("§4[Fire] §fInferno cancelled (too short)."), true);
            return;
        }
        
        int level = instance != null ? instance.getLevel() : 1;
        float magic = data.getMagic();
        
        // Damage is 4 × Magic × chargePercent with no base term, so Magic 50 at 50 ticks gives 4 ×
        // 50 × 0.5 = 100, and Magic 0 deals no damage.
        float chargePercent = Math.min(1.0f, (float) chargeTicks / INFERNO_MAX_CHARGE);
        // Damage: 4 per Magic point, scaled by charge percent
        float damage = 4.0f * magic * chargePercent;
        
        // Fire cone-like breath
        float coneRange = 14.0f;
        // The half-angle is 50 degrees, over a 14-block sphere.
        float coneAngleDegrees = 100.0f; // Wide cone
        
        Vec3 eyePos = player.m_146892_();
        Vec3 lookVec = player.m_20252_(1.0F).m_82541_();
        
        // Get nearby entities in cone
        List<LivingEntity> entities = player.m_9236_().m_6443_(
                LivingEntity.class,
                new net.minecraft.world.phys.AABB(
                        eyePos.f_82479_ - coneRange, eyePos.f_82480_ - coneRange, eyePos.f_82481_ - coneRange,
                        eyePos.f_82479_ + coneRange, eyePos.f_82480_ + coneRange, eyePos.f_82481_ + coneRange
                ),
                e -> e != player && e.m_6084_()
        );
        
        int hitCount = 0;
        int killCount = 0;
        
        for (LivingEntity target : entities) {
            Vec3 toTarget = target.m_20182_().m_82546_(eyePos).m_82541_();
            double dist = eyePos.m_82554_(target.m_20182_());
            
            // Same cube-to-sphere trim as in Flame Breath.
            if (dist <= coneRange) {
                double dotProduct = lookVec.m_82526_(toTarget);
                double angleDegrees = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dotProduct))));
                
                if (angleDegrees <= coneAngleDegrees / 2.0f) {
                    // Target is within cone - apply heavy fire damage
                    float oldHealth = target.m_21223_();
                    DamageSource source = player.m_9236_().m_269111_().m_269104_(player, player);
                    StatManagerBypass.dealDamage(target, player, damage, source, DamageElement.FIRE);
                    target.m_20254_(5); // Set on fire for 5 seconds
                    
                    hitCount++;
                    
                    // Check if this killed the target
                    if (!target.m_6084_() || target.m_21223_() <= 0 || (target.m_21223_() < oldHealth && !target.m_6084_())) {
                        // Counted by the same test as in Flame Breath.
                        killCount++;
                    }
                }
            }
        }
        
        // Visual effects - intense fire breath
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            Vec3 rightVec = lookVec.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            if (rightVec.m_82556_() < 0.001) {
                rightVec = lookVec.m_82537_(new Vec3(1, 0, 0)).m_82541_();
            }
            Vec3 upVec = rightVec.m_82537_(lookVec).m_82541_();
            
            // Create a massive fire cone breath
            double targetRange = 14.0;
            // Level 10 spawns 100 + 120 = 220 particles.
            for (int i = 0; i < 100 + level * 12; i++) {
                double dist = 0.4 + player.m_217043_().m_188500_() * (targetRange - 0.4);
                double t;
                // About 75% of the particles get t in [0.85, 1.0), which packs them near the rim.
                // The rest spread over [0, 0.85).
                if (player.m_217043_().m_188500_() < 0.75) {
                    t = 0.85 + player.m_217043_().m_188500_() * 0.15; // Push outward for cone effect
                } else {
                    t = player.m_217043_().m_188500_() * 0.85;
                }
                
                // tan(50°) is about 1.19, so at 14 blocks the disc radius reaches about 16.7.
                double maxRadius = dist * Math.tan(Math.toRadians(coneAngleDegrees * 0.5));
                double currentRadius = t * maxRadius;
                double theta = player.m_217043_().m_188500_() * 2.0 * Math.PI;
                
                Vec3 offset = rightVec.m_82490_(Math.cos(theta) * currentRadius)
                        .m_82549_(upVec.m_82490_(Math.sin(theta) * currentRadius));
                
                double px = eyePos.f_82479_ + lookVec.f_82479_ * dist + offset.f_82479_;
                double py = eyePos.f_82480_ + lookVec.f_82480_ * dist + offset.f_82480_ - 0.1; // Slightly lower for realistic breath
                double pz = eyePos.f_82481_ + lookVec.f_82481_ * dist + offset.f_82481_;
                
                // Use flame particles with strong velocity
                Vec3 particleVel = new Vec3(px - eyePos.f_82479_, py - eyePos.f_82480_, pz - eyePos.f_82481_)
                        .m_82541_().m_82490_(0.65);
                
                // Flame particles move outward at 0.65, more than twice the Flame Breath speed.
                serverLevel.m_8767_(ParticleTypes.f_123744_, px, py, pz, 0, particleVel.f_82479_, particleVel.f_82480_, particleVel.f_82481_, 1.0);
                
                if (i % 3 == 0) {
                    serverLevel.m_8767_(ParticleTypes.f_123755_, px, py, pz, 0, 
                            particleVel.f_82479_ * 0.5, particleVel.f_82480_ * 0.5, particleVel.f_82481_ * 0.5, 1.0);
                }
            }
        }
        
        // Sound
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0f, 0.6f);
        
        // Exp for the skill
        if (instance != null) {
            // Grants 5 experience per hit and 12 per kill, so 3 hits and 1 kill give 27.
            int expGained = hitCount * 5 + killCount * 12;
            instance.addExperience(expGained, player);
            
            // Apply cooldown
            int cd = getCooldown(5, level);
            // 150 ticks at level 10, the only level at which this mode unlocks.
            instance.setCooldown(cd, cd, 5);
        }
        
        // Cleanup
        clearAllChanneling(data);
        // Cleanup runs last, after damage, experience and cooldown, matching the fireball path.
        removeInfernoSlowModifier(player);
        
        // Shows the per-target damage and the number of targets hit, not the total damage.
        player.m_5661_(Component.m_237113_("§4[Fire] §fINFERNO! §e" + String.format("%.1f", damage) + " §fdamage to " + hitCount + " targets!"), true);
    }
    
    @Override
    public String getDescription() {
        // Fixed text; nothing here is computed from level or stats.
        return "Harness the power of fire. Modes: Fireball Breath, Heat Wrap (toggle), Life Exchange, Flame Breath, Flame Wrap (toggle), Inferno Breath.";
    }
    
    @Override
    public List<String> getBehavior() {
        // Static display lines. None of them are derived from getMpCost, onHoldTick or the fire
        // methods, so they have to be edited by hand whenever those formulas change.
        return List.of(
                "Multi-mode Fire Skill: Fire Wyrm",
                "",
                "Mode 1 - Fireball Breath (Lv1+):",
                "  Hold-to-charge fire projectile attack",
                "  Damage: (4 + charge × 0.12) × (1 + Magic/150)",
                "  MP Cost: (4 + Lv × 0.5) × (1 + Magic/150) per tick",
                "",
                "Toggle - Heat Wrap (Lv2+):",
                "  Toggle skill: +15% movement speed",
                "",
                "Mode 2 - Life Exchange (Lv3+):",
                "  Hold-to-channel SP to HP conversion",
                "  Heals SP × 0.6 HP (better than Earth Wyrm)",
                "  Grants Dragon Scales Lv1 at skill Lv3",
                "  MP Cost: 1 per tick",
                "",
                "Mode 3 - Flame Breath (Lv4+):",
                "  Hold-to-channel cone AOE fire damage with fire particles",
                "  Damage: (6 + Lv × 1.2) × (1 + Magic/180) per tick",
                "  Sets targets on fire for 3 seconds",
                "  MP Cost: (10 + Lv × 2.5) × (1 + Magic/180) per tick",
                "",
                "Mode 4 - Flame Wrap (Lv8+):",
                "  Toggle skill: +12% attack, +8% defense boost",
                "  Costs 2 MP per tick while active",
                "",
                "Mode 5 - Inferno Breath (Lv10+):",
                "  Hold-to-charge devastating fire cone attack",
                "  Damage: (20 + charge × 0.30) × (1 + Magic/100)",
                "  Sets targets on fire for 5 seconds",
                "  MP Cost: (7 + Lv) × (1 + Magic/100) per tick",
                "",
                "MP costs for damage modes scale with Magic stat"
        );
    }
}
