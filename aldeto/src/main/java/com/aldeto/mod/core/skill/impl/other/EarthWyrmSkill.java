package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.entity.StatManagerBypass;
import com.aldeto.mod.core.entity.others.PebbleProjectileEntity;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.data.SoundRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Earth Wyrm - Earth element power with 5 modes.
 * 
 * Modes:
 * - Mode 1: Pebble Breath (Lv1+) - Hold-to-charge earth projectile attack
 *   - Charges from 0% to 100% based on hold duration
 *   - Damage scales with charge and Magic stat, projectile speed with level
 *   - MP cost per tick scales with level
 *   - Hold = charge, Release = fire
 * - Mode 2: Life Exchange (Lv3+) - Hold to channel SP to HP conversion
 *   - Stops if HP is 100%
 *   - Converts SP to HP at 50% efficiency
 * - Mode 3: Sand Breath (Lv4+) - Hold-to-channel cone AOE earth damage
 * - Mode 4: Terra Wrap (Lv8+) - Toggle skill for defense/resistance
 * - Mode 5: Cataclysm Breath (Lv10+) - Hold-to-charge devastating earth cone attack
 *   - Long charge, massive damage, MP drain during charge
 *   - Slows movement while charging
 * 
 * Additional System:
 * - Dragon Scales: granted upon reaching Lv3
 * 
 * Toggle - Mud Glide (Lv2+): +10% movement speed
 */
public class EarthWyrmSkill extends Skill {
    
    /** Tracks when each player started charging (for hold-to-cast timing) */
    private static final Map<UUID, Integer> CHARGE_START_TICKS = new HashMap<>();
    /**
     * Both charge maps are static, so they are shared by every instance of this skill and keyed
     * only by player UUID. Pebble and Cataclysm keep separate maps, so one charge never reads the
     * other's start tick. Each fire method removes its own entry.
     */
    private static final Map<UUID, Integer> CATACLYSM_CHARGE_TICKS = new HashMap<>();
    
    /** Maximum charge ticks (4 seconds = 80 ticks) */
    private static final int MAX_CHARGE = 80;
    
    /** Maximum charge ticks for Cataclysm Breath (5 seconds = 100 ticks) */
    private static final int CATACLYSM_MAX_CHARGE = 100;
    
    /** UUID for Cataclysm charge slow effect */
    private static final UUID CATACLYSM_SLOW_UUID = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567890");
    /**
     * MULTIPLY_TOTAL with -0.50 halves the final speed. It has its own UUID, so it can be removed
     * without touching the Pebble charge slow.
     */
    private static final AttributeModifier CATACLYSM_SLOW_MODIFIER = new AttributeModifier(
        CATACLYSM_SLOW_UUID, "cataclysm_charge_slow", -0.50, AttributeModifier.Operation.MULTIPLY_TOTAL
    );
    
    /** UUID for Mud Glide movement speed buff */
    private static final UUID SPEED_BUFF_UUID = UUID.fromString("e5f6a7b8-c9d0-1234-ef01-345678901234");
    
    /** UUID for movement speed slow during charge */
    private static final UUID SLOW_UUID = UUID.fromString("f6a7b8c9-d0e1-2345-f012-456789012345");
    
    /** AttributeModifier for Mud Glide (+10% movement speed) */
    private static final AttributeModifier SPEED_BUFF = new AttributeModifier(
        SPEED_BUFF_UUID, "mud_glide_speed", 0.10, AttributeModifier.Operation.MULTIPLY_BASE
    );
    
    /** AttributeModifier for movement speed slow during charge (-40%) */
    private static final AttributeModifier SLOW_MODIFIER = new AttributeModifier(
        SLOW_UUID, "charge_slow", -0.40, AttributeModifier.Operation.MULTIPLY_TOTAL
    );
    
    /** UUID for Terra Wrap buffs */
    private static final UUID TERRA_SLOW_UUID = UUID.fromString("c4d5e6f7-a8b9-0123-defa-234567890123");
    
    public EarthWyrmSkill() {
        super("earth_wyrm", "Earth Wyrm",
                new ResourceLocation("aldeto", "textures/gui/skills/earth_wyrm.png"),
                SkillType.ACTIVE, false, "Other");

        // The order of these calls must match the mode numbers 1 to 5 used by isModeUnlocked,
        // isHoldToCast, getMpCost and the hold handlers.
        addMode("Pebble Breath");     // Mode 1 - Lv1+ - Hold-to-charge earth projectile
        addMode("Life Exchange");     // Mode 2 - Lv3+ - Hold to channel SP->HP
        addMode("Sand Breath");       // Mode 3 - Lv4+ - Hold-to-channel cone AOE
        addMode("Terra Wrap");        // Mode 4 - Lv8+ - Toggle skill
        addMode("Cataclysm Breath");  // Mode 5 - Lv10+ - Hold-to-charge devastating cone
        
        // Dragon Scales: granted upon reaching Lv3
        addGrantedSkillAtLevel(3, "dragon_scales");
    }
    
    // --- Configuration ---

    @Override
    public int getBaseCost() { return -1; }

    @Override
    public float getBaseGain() { return 15.0f; }

    @Override
    public int getExpGain() { return 0; }
    
    @Override
    public float getBaseExp() { return 80.0f; }
    
    @Override
    public float getGrowthRate() { return 1.5f; }
    
    @Override
    public float getDifficultyModifier() { return 1.25f; }
    
    @Override
    public float getTypeModifier() { return 1.10f; }
    
    @Override
    public int getMaxLevel() { return 10; }
    
    @Override
    public boolean isModeUnlocked(int modeIndex, int level) {
        // Mode indices start at 1. Index 0 and anything above 5 are never unlocked.
        return switch (modeIndex) {
            case 1 -> level >= 1;   // Lv1: Pebble Breath
            case 2 -> level >= 3;   // Lv3: Life Exchange
            case 3 -> level >= 4;   // Lv4: Sand Breath
            case 4 -> level >= 8;   // Lv8: Terra Wrap
            case 5 -> level >= 10;  // Lv10: Cataclysm Breath
            default -> false;
        };
    }
    
    @Override
    public boolean isHoldToCast(int modeIndex) {
        // Mode 4 is left out because Terra Wrap toggles on a single press in completeExecution.
        return modeIndex == 1 || modeIndex == 2 || modeIndex == 3 || modeIndex == 5;
    }
    
    @Override
    public int getCooldown(int modeIndex, int level) {
        // Cataclysm starts at 195 at Lv1 and reaches its 150 floor exactly at Lv10.
        if (modeIndex == 5) return Math.max(150, 200 - level * 5); // Cataclysm: long cooldown
        // The other modes go from 58 at Lv1 to the 40 floor at Lv10.
        return Math.max(40, 60 - level * 2);
    }
    
    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // A null instance is priced as Lv1.
        int level = (instance != null) ? instance.getLevel() : 1;
        return switch (modeIndex) {
            // Math.round gives 3 at Lv1 (3.4) and 7 at Lv10.
            case 1 -> Math.round(3 + level * 0.4f);               // Pebble Breath: 3-7 MP per tick
            case 2 -> 1;                                           // Life Exchange: 1 MP per tick
            // Lv4 costs 16 and Lv10 costs 28.
            case 3 -> Math.round(8 + level * 2f);                 // Sand Breath: continuous, scales with level
            case 4 -> 1;                                           // Terra Wrap: 1 MP per tick
            case 5 -> Math.round(5 + level);                       // Cataclysm Breath: 6-15 MP per tick
            default -> 5;
        };
    }
    
    @Override
    public boolean hasCustomActionBar() {
        return true;
    }
    
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        if (player.m_9236_().f_46443_) return true;
        
        if (modeIndex == 1) {
            // Mode 1: Pebble Breath - start charging only (no damage yet)
            instance.startChanneling(modeIndex);
            // The slow is removed by firePebbleProjectile on both the fire path and the cancel
            // path.
            applySlowModifier(player);
            // Record when charging started for hold-duration tracking
            CHARGE_START_TICKS.put(player.m_20148_(), player.f_19797_);
            player.m_5661_(Component.m_237113_("§6[Earth] §fCharging..."), true);
            return true;
        }
        
        if (modeIndex == 2) {
            // Mode 2: Life Exchange - start channeling
            instance.startChanneling(modeIndex);
            return true;
        }
        
        if (modeIndex == 3) {
            // Mode 3: Sand Breath - start channeling
            instance.startChanneling(modeIndex);
            return true;
        }
        
        if (modeIndex == 5) {
            // Mode 5: Cataclysm Breath - start charging
            instance.startChanneling(modeIndex);
            applyCataclysmSlowModifier(player);
            // Record when charging started for hold-duration tracking
            CATACLYSM_CHARGE_TICKS.put(player.m_20148_(), player.f_19797_);
            player.m_5661_(Component.m_237113_("§4[Earth] §fCharging cataclysm...!"), true);
            return true;
        }
        
        if (modeIndex == 4) {
            // Mode 4: Terra Wrap - instant toggle
            PlayerSpiderData data = SpiderCapability.get(player);
            // Without capability data the toggle reports failure and no state changes.
            if (data == null) return false;
            
            boolean isActive = data.isEarthWyrmTerraWrapActive();
            // The flag is flipped first. The old value then decides whether buffs are applied or
            // removed.
            data.setEarthWyrmTerraWrapActive(!isActive);
            
            if (!isActive) {
                // Activate Terra Wrap - apply buffs
                applyTerraWrapBuffs(player, instance != null ? instance.getLevel() : 1);
                player.m_5661_(Component.m_237113_("§6[Earth] §aTerra Wrap ON"), true);
            } else {
                // Deactivate Terra Wrap - remove buffs
                removeTerraWrapBuffs(player);
                player.m_5661_(Component.m_237113_("§6[Earth] §7Terra Wrap OFF"), true);
            }
            
            return true;
        }
        
        return true;
    }
    
    /**
     * Resolve the active SkillInstance from PlayerSpiderData, checking both
     * "earth_wyrm" and "earth_dragon" IDs.
     */
    private SkillInstance resolveInstance(PlayerSpiderData data) {
        SkillInstance inst = data.getSkillInstance("earth_wyrm");
        // earth_wyrm wins when both instances exist.
        if (inst == null) inst = data.getSkillInstance("earth_dragon");
        return inst;
    }
    
    /**
     * Clean up all channeling/charging state for both earth_wyrm and earth_dragon.
     */
    private void clearAllChanneling(PlayerSpiderData data) {
        // Both IDs are cleared, so the channel stops whichever instance started it.
        SkillInstance wyrm = data.getSkillInstance("earth_wyrm");
        if (wyrm != null) wyrm.clearChanneling();
        SkillInstance dragon = data.getSkillInstance("earth_dragon");
        if (dragon != null) dragon.clearChanneling();
    }
    
    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        
        SkillInstance instance = resolveInstance(data);
        if (instance == null) return;
        
        // Magic scales the cost as cost × (1 + magic/2000), rounded, with a floor of 1. For
        // example, 3 with Magic 1000 gives round(4.5) = 5, and Magic 2000 doubles the cost.
        int mpCostPerTick = getMpCost(instance, modeIndex);
        float magic = data.getMagic();
        
        // Apply Magic stat scaling on MP cost
        mpCostPerTick = Math.max(1, Math.round(mpCostPerTick * (1.0f + magic / 2000.0f)));
        
        if (modeIndex == 1) {
            // Mode 1: Pebble Breath - charge up, consume MP over time
            int chargeStart = CHARGE_START_TICKS.getOrDefault(player.m_20148_(), player.f_19797_);
            // A missing start entry falls back to the current tick, which gives a charge of 0. The
            // cap keeps the charge at 80 however long the button is held.
            int chargeTicks = Math.min(player.f_19797_ - chargeStart, MAX_CHARGE);
            
            // Consume MP while charging
            if (chargeTicks < MAX_CHARGE && player.f_19797_ % 20 == 0) {
                // MP is taken as a lump of 20 ticks' cost once every 20 ticks, and only until the
                // charge is full. A cost of 3 takes 60 at a time, and holding at MAX costs
                // nothing.
                if (!data.consumeMP(mpCostPerTick * 20)) {
                    // Out of MP - auto-release as if player let go
                    firePebbleProjectile(player, data, chargeTicks);
                    return;
                }
            }
            
            // Send charge progress to client every 0.5 seconds (10 ticks)
            if (player.f_19797_ % 10 == 0 && player instanceof ServerPlayer sp) {
                float percent = Math.min(1.0f, chargeTicks / (float) MAX_CHARGE);
                // The bar has 20 segments. A charge of 40 out of 80 fills 10 of them.
                int filled = (int)(percent * 20);
                StringBuilder bar = new StringBuilder("§6[");
                for (int i = 0; i < 20; i++) {
                    bar.append(i < filled ? "§a|" : "§7|");
                }
                if (chargeTicks >= MAX_CHARGE) {
                    bar.append("§6] §cMAX - Release to fire!");
                } else {
                    bar.append("§6] §e").append(chargeTicks).append("/").append(MAX_CHARGE);
                }
                sp.m_5661_(Component.m_237113_(bar.toString()), true);
            }
        }
        
        // Mode 2: Life Exchange - convert SP to HP
        if (modeIndex == 2) {
            // Stop if HP is full
            if (player.m_21223_() >= player.m_21233_()) {
                // Full HP ends the channel at once, checked on every tick rather than every 20.
                clearAllChanneling(data);
                return;
            }
            
            // SP is converted once every 20 ticks.
            if (player.f_19797_ % 20 == 0) { // Every second
                int maxSp = data.getMaxSPYellow();
                int currentSp = data.getSPYellow();
                if (currentSp <= 0) {
                    // SP exhausted - stop channeling to free the slot
                    clearAllChanneling(data);
                    return;
                }
                
                // SP converted scales with level (higher level = faster HP recovery)
                // At Lv1, it takes 1% of Max SP. At Lv10 = 10%.
                int spToConvert = Math.min(currentSp, Math.max(1, (int)(maxSp * level / 100.0f))); 
                
                // Here level is the hold-tick parameter. With 200 max SP at Lv3, 6 SP is taken and
                // 3 HP is healed. The min keeps the amount within current SP, and max(1) keeps a
                // small SP pool converting at least 1.
                if (data.consumeSPYellow(spToConvert)) {
                    player.m_5634_(spToConvert * 0.5f); // 50% conversion
                    
                    // Feedback
                    player.m_5661_(Component.m_237113_("§6[Earth] §f+" + (int)(spToConvert * 0.5) + " HP"), true);
                }
            }
            
            // Also check for MP drain
            if (player.f_19797_ % 20 == 0) {
                // Unlike the charged modes, this takes a single tick's cost once every 20 ticks,
                // not 20 times that cost.
                if (!data.consumeMP(mpCostPerTick)) {
                    clearAllChanneling(data); // Cancel if out of MP
                }
            }
        }
        
        // Mode 3: Sand Breath - sweeping cone AOE
        if (modeIndex == 3) {
            // Damage lands every 5 ticks, which is 4 hits per 20 ticks.
            if (player.f_19797_ % 5 == 0) {
                // Cone AOE Logic
                // Lv1: 6 -> Lv10: 15 (1 per level)
                float baseDamage = 5 + (level * 1);
                float magicScaling = 1.0f + (magic / 2000.0f);
                // At Lv4, base damage is 9. Magic 500 raises it to 9 × 1.25 = 11.25.
                float damage = baseDamage * magicScaling;
                float coneRange = 7.0f;
                // 60 degrees is the full width, so targets pass within 30 degrees of the look
                // direction.
                float coneAngleDegrees = 60.0f;
                
                Vec3 eyePos = player.m_146892_();
                Vec3 lookVec = player.m_20252_(1.0f).m_82541_();
                // Scan targets in a box and filter by angle
                java.util.List<net.minecraft.world.entity.LivingEntity> entities = player.m_9236_().m_6443_(
                    net.minecraft.world.entity.LivingEntity.class,
                    new net.minecraft.world.phys.AABB(
                        eyePos.f_82479_ - coneRange, eyePos.f_82480_ - coneRange, eyePos.f_82481_ - coneRange,
                        eyePos.f_82479_ + coneRange, eyePos.f_82480_ + coneRange, eyePos.f_82481_ + coneRange
                    ),
                    e -> e != player && e.m_6084_()
                );

                int hitCount = 0;
                int killCount = 0;

                for (net.minecraft.world.entity.LivingEntity target : entities) {
                    Vec3 toTarget = target.m_20182_().m_82546_(eyePos).m_82541_();
                    // Distance is measured from the eye to the target's m_20182_ point, and only
                    // that point is tested against the cone.
                    double dist = eyePos.m_82554_(target.m_20182_());

                    if (dist <= coneRange) {
                        double dotProduct = lookVec.m_82526_(toTarget);
                        // Rounding can push the dot product just outside [-1, 1]. acos would then
                        // give NaN, and the comparison below would silently skip the target.
                        double angleDegrees = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dotProduct))));

                        if (angleDegrees <= coneAngleDegrees / 2.0f) {
                            // Capture health before damage for kill detection
                            float oldHealth = target.m_21223_();
                            // Apply earth element damage through the stat system
                            net.minecraft.world.damagesource.DamageSource source = player.m_9236_().m_269111_().m_269104_(player, player);
                            StatManagerBypass.dealDamage(target, player, damage, source, DamageElement.EARTH);
                            hitCount++;
                            
                            // Check if kill occurred
                            if (!target.m_6084_() || target.m_21223_() <= 0.0f || (oldHealth >= target.m_21223_() && !target.m_6084_())) {
                                // A target counts as a kill when it is no longer alive or its
                                // health is at or below 0 after the hit.
                                killCount++;
                            }
                        }
                    }
                }

                // Skill EXP Progression
                if (hitCount > 0) {
                    // Reward 2 EXP per hit, 5 EXP per kill
                    int expGained = (hitCount * 2) + (killCount * 5);
                    // For example, 3 hits and 1 kill give 3×2 + 1×5 = 11 EXP.
                    instance.addExperience(expGained, player);
                }
                
                // Play sweeping sand sound
                if (player.f_19797_ % 4 == 0) { // Play sound less often than damage ticks to avoid audio spam
                    // Nested inside the every-5-ticks check, this plays only on ticks divisible by
                    // 20.
                    player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), 
                        SoundRegistry.SAND_BREATH.get(), 
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.8f);
                }
            }
            
            // Check for MP drain
            if (player.f_19797_ % 20 == 0) {
                // Sand Breath also pays one tick's cost once every 20 ticks.
                if (!data.consumeMP(mpCostPerTick)) {
                    clearAllChanneling(data); // Cancel if out of MP
                    // Sync after stopping mid-channel
                    SpiderCapability.sync((ServerPlayer) player);
                }
            }
        }

        // Mode 5: Cataclysm Breath - charge up, fire on release
        if (modeIndex == 5) {
            int chargeStart = CATACLYSM_CHARGE_TICKS.getOrDefault(player.m_20148_(), player.f_19797_);
            int chargeTicks = Math.min(player.f_19797_ - chargeStart, CATACLYSM_MAX_CHARGE);
            
            // Consume MP while charging; running out of MP auto-fires
            if (chargeTicks < CATACLYSM_MAX_CHARGE && player.f_19797_ % 20 == 0) {
                // At Lv10 with Magic 0, the cost is 15 per tick, taken as 300 every 20 ticks. If
                // MP runs out, the breath fires at its current charge, and fireCataclysm cancels
                // it below 10 ticks.
                if (!data.consumeMP(mpCostPerTick * 20)) {
                    fireCataclysm(player, data, chargeTicks); // Auto-fire at current charge
                    return;
                }
            }
            
            // Send charge progress every 0.5 seconds
            if (player.f_19797_ % 10 == 0 && player instanceof ServerPlayer sp) {
                // The bar works like Pebble's, over 100 ticks. 50 ticks fills 10 of the 20
                // segments.
                float percent = Math.min(1.0f, chargeTicks / (float) CATACLYSM_MAX_CHARGE);
                int filled = (int)(percent * 20);
                StringBuilder bar = new StringBuilder("§4[");
                for (int i = 0; i < 20; i++) {
                    bar.append(i < filled ? "§a|" : "§7|");
                }
                if (chargeTicks >= CATACLYSM_MAX_CHARGE) {
                    bar.append("§4] §cMAX - Release to fire!");
                } else {
                    bar.append("§4] §e").append(chargeTicks).append("/").append(CATACLYSM_MAX_CHARGE);
                }
                sp.m_5661_(Component.m_237113_(bar.toString()), true);
            }
        }
    }
    
    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        
        SkillInstance instance = resolveInstance(data);
        if (instance == null) return;
        
        if (modeIndex == 1) {
            // Mode 1: Pebble Breath - fire with current charge level
            int chargeStart = CHARGE_START_TICKS.getOrDefault(player.m_20148_(), player.f_19797_);
            // Without a start entry the charge is 0, so firePebbleProjectile cancels.
            int chargeTicks = Math.min(player.f_19797_ - chargeStart, MAX_CHARGE);
            
            // Fire with whatever charge we have (too short a charge cancels)
            firePebbleProjectile(player, data, chargeTicks);
        }
        
        // Mode 5: Cataclysm Breath - fire with current charge level
        if (modeIndex == 5) {
            int chargeStart = CATACLYSM_CHARGE_TICKS.getOrDefault(player.m_20148_(), player.f_19797_);
            int chargeTicks = Math.min(player.f_19797_ - chargeStart, CATACLYSM_MAX_CHARGE);
            // Release always goes through fireCataclysm, which handles the too-short case itself.
            fireCataclysm(player, data, chargeTicks);
        }
    }
    
    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        // Earth Wyrm is a toggle skill (Mud Glide), requires Lv2+
        return instance != null && instance.getLevel() >= 2;
    }
    
    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        
        // Mud Glide lives in the instance's enabled flag. Terra Wrap keeps its own flag in
        // PlayerSpiderData, so the two toggle independently.
        instance.setEnabled(active);
        
        if (active) {
            // Enable Mud Glide - apply movement speed buff
            applySpeedBuff(player);
            
            player.m_5661_(Component.m_237113_("§6[Earth] §aMud Glide ON"), true);
        } else {
            // Disable Mud Glide - remove movement speed buff
            removeSpeedBuff(player);
            
            player.m_5661_(Component.m_237113_("§6[Earth] §7Mud Glide OFF"), true);
        }
    }
    
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        
        SkillInstance instance = resolveInstance(data);
        
        // Terra Wrap MP drain (Mode 4)
        if (modeIndex == 4 && data.isEarthWyrmTerraWrapActive()) {
            // This drains a flat 1 per onTick call with mode 4 selected and does not go through
            // getMpCost.
            if (!data.consumeMP(1)) {
                // Out of MP - deactivate Terra Wrap
                data.setEarthWyrmTerraWrapActive(false);
                removeTerraWrapBuffs(player);
                
                // Apply cooldown to the Skill Instance
                if (instance != null) {
                    // The cooldown uses the level parameter, not the resolved instance's level.
                    int cd = getCooldown(4, level);
                    instance.setCooldown(cd, cd, 4); 
                }
 
                player.m_5661_(Component.m_237113_("§6[Earth] §7Terra Wrap OFF (out of MP)"), true);
            }
        }
    }
    
    // --- Helper methods for Pebble Breath charging ---
    
    private void firePebbleProjectile(Player player, PlayerSpiderData data, int chargeTicks) {
        // The start entry is removed before any check, so every exit path, including the
        // short-charge cancel, leaves no stale start behind.
        SkillInstance instance = resolveInstance(data);
        
        // Remove charging state and slow modifier
        CHARGE_START_TICKS.remove(player.m_20148_());
        
        // Must have at least some minimum charge to fire
        if (chargeTicks < 5) {
            // Too short - silently cancel (less than a quarter second)
            removeSlowModifier(player);
            // A charge under 5 ticks gives no projectile and no cooldown. MP already taken during
            // the hold is not returned.
            clearAllChanneling(data);
            return;
        }
        
        int level = (instance != null) ? instance.getLevel() : 1;
        float magic = data.getMagic();
        // Damage formula:
        // Base damage scales with charge time, Magic stat multiplies it
        float baseDamage = 3.0f + (chargeTicks * 0.1f); // Linear scaling with charge
        float magicScaling = 1.0f + (magic / 2000.0f);
        // A full 80-tick charge gives 3 + 8 = 11 base damage, which Magic 1000 raises to 16.5.
        float damage = baseDamage * magicScaling;
        
        // Speed based on level
        double speed = 0.8 + ((level - 1) * 0.022222222222222223); // Level 1-10 = 0.8-1.0 speed
        
        // Pebble size based on charge (0.2 = tiny/instant, 0.6 = full sized)
        float pebbleSize = 0.2f + (chargeTicks / (float)MAX_CHARGE) * 0.4f; // 0.2 to 0.6 scale
        
        // Fire pebble from just below eye level
        Vec3 look = player.m_20154_();
        // Speed runs from 0.8 at Lv1 to 1.0 at Lv10. Size runs from 0.2 at no charge to 0.6 at 80
        // ticks, so 40 ticks gives 0.4.
        PebbleProjectileEntity pebble = new PebbleProjectileEntity(player.m_9236_(), player, damage, pebbleSize);
        // The pebble spawns 0.1 below the player's m_20188_ height, at the player's x and z.
        pebble.m_6034_(
            player.m_20185_(),
            player.m_20188_() - 0.1,
            player.m_20189_()
        );
        // The velocity is the look vector scaled by speed, so aiming up or down keeps the same
        // total speed.
        pebble.m_20334_(
            look.f_82479_ * speed,
            look.f_82480_ * speed,
            look.f_82481_ * speed
        );
        player.m_9236_().m_7967_(pebble);
        
        // Apply cooldown
        if (instance != null) {
            // The cooldown is set only when an instance resolves.
            int cd = getCooldown(1, level);
            instance.setCooldown(cd, cd, 1);
        }
        
        // Clean up (clears both earth_wyrm and earth_dragon if evolved)
        clearAllChanneling(data);
        removeSlowModifier(player);
        
        // Feedback
        player.m_5661_(Component.m_237113_("§6[Earth] §fPebble fired: " + String.format("%.1f", damage)), true);
    }
    
    /**
     * This spawns 5 + level particles, offset up to ±2 horizontally and ±1 vertically.
     */
    private void spawnDustParticles(Player player, int level) {
        if (player.m_9236_().f_46443_) {
            // Particles around the player
            for (int i = 0; i < 5 + level; i++) {
                double ox = (player.m_217043_().m_188500_() - 0.5) * 4;
                double oy = (player.m_217043_().m_188500_() - 0.5) * 2;
                double oz = (player.m_217043_().m_188500_() - 0.5) * 4;
                player.m_9236_().m_7106_(
                    ParticleTypes.f_123783_,
                    player.m_20185_() + ox,
                    player.m_20186_() + oy,
                    player.m_20189_() + oz,
                    0, 0.05, 0
                );
            }
        }
    }
    
    private void applySlowModifier(Player player) {
        var attr = player.m_21051_(Attributes.f_22279_);
        // The guard keeps repeated starts from adding a second copy. Removal goes by UUID, so it
        // does nothing when the modifier is absent.
        if (attr != null && !attr.m_22109_(SLOW_MODIFIER)) {
            // -0.40 MULTIPLY_TOTAL multiplies the final speed by 0.6. With Mud Glide active the
            // result is base × 1.10 × 0.6.
            attr.m_22118_(SLOW_MODIFIER);
        }
    }
    
    private void removeSlowModifier(Player player) {
        var attr = player.m_21051_(Attributes.f_22279_);
        if (attr != null) {
            attr.m_22120_(SLOW_UUID);
        }
    }

    private void applySpeedBuff(Player player) {
        var attr = player.m_21051_(Attributes.f_22279_);
        // MULTIPLY_BASE adds 10% of the base value before any MULTIPLY_TOTAL modifiers apply.
        if (attr != null && !attr.m_22109_(SPEED_BUFF)) {
            attr.m_22118_(SPEED_BUFF);
        }
    }

    private void removeSpeedBuff(Player player) {
        var attr = player.m_21051_(Attributes.f_22279_);
        if (attr != null) {
            attr.m_22120_(SPEED_BUFF_UUID);
        }
    }
    
    private void applyCataclysmSlowModifier(Player player) {
        var attr = player.m_21051_(Attributes.f_22279_);
        if (attr != null && !attr.m_22109_(CATACLYSM_SLOW_MODIFIER)) {
            attr.m_22118_(CATACLYSM_SLOW_MODIFIER);
        }
    }
    
    private void removeCataclysmSlowModifier(Player player) {
        var attr = player.m_21051_(Attributes.f_22279_);
        if (attr != null) {
            attr.m_22120_(CATACLYSM_SLOW_UUID);
        }
    }
    
    private void applyTerraWrapBuffs(Player player, int level) {
        var speedAttr = player.m_21051_(Attributes.f_22279_);
        if (speedAttr == null) return;
        
        // Slight speed penalty while Terra Wrap is active, under a fixed UUID
        // so removeTerraWrapBuffs can remove it.
        AttributeModifier slowMod = new AttributeModifier(
            TERRA_SLOW_UUID, "terra_wrap_slow", -0.10, AttributeModifier.Operation.MULTIPLY_TOTAL
        );
        // A new object is built on each call, but it always carries TERRA_SLOW_UUID, which is what
        // the presence check and the removal go by.
        if (!speedAttr.m_22109_(slowMod)) {
            // A 0.9 factor. Combined with the Pebble charge slow, speed becomes 0.9 × 0.6 = 0.54
            // of its value.
            speedAttr.m_22118_(slowMod);
        }
    }
    
    private void removeTerraWrapBuffs(Player player) {
        var speedAttr = player.m_21051_(Attributes.f_22279_);
        if (speedAttr != null) {
            speedAttr.m_22120_(TERRA_SLOW_UUID);
        }
    }
    
    /**
     * Fire the Cataclysm Breath - massive cone AOE damage with visual effects.
     */
    private void fireCataclysm(Player player, PlayerSpiderData data, int chargeTicks) {
        // As with Pebble, the start entry is removed first so it is gone on every path.
        SkillInstance instance = resolveInstance(data);
        
        // Clean up charging state
        CATACLYSM_CHARGE_TICKS.remove(player.m_20148_());
        
        // Must have at least minimal charge (0.5 second)
        if (chargeTicks < 10) {
            // Unlike Pebble's silent cancel, this path tells the player. No cooldown is set and MP
            // already spent is not returned.
            removeCataclysmSlowModifier(player);
            clearAllChanneling(data);
            player.m_5661_(Component.m_237113_("§4[Earth] §fCataclysm cancelled (too short)."), true);
            return;
        }
        
        int level = (instance != null) ? instance.getLevel() : 1;
        float magic = data.getMagic();
        
        // Damage scales directly with Magic stat: 3 * magic at full charge
        float chargePercent = Math.min(1.0f, chargeTicks / (float) CATACLYSM_MAX_CHARGE);
        // Damage depends on Magic alone, with no level term. Magic 0 deals 0, and Magic 200 at 50
        // ticks deals 3 × 200 × 0.5 = 300.
        float damage = 3.0f * magic * chargePercent;
        
        // Cone AOE - large range, wide angle
        float coneRange = 12.0f;
        // 90 degrees is the full width, so the half-angle test below allows 45 degrees.
        float coneAngleDegrees = 90.0f;
        
        Vec3 eyePos = player.m_146892_();
        Vec3 lookVec = player.m_20252_(1.0f).m_82541_();
        
        java.util.List<net.minecraft.world.entity.LivingEntity> entities = player.m_9236_().m_6443_(
            net.minecraft.world.entity.LivingEntity.class,
            new net.minecraft.world.phys.AABB(
                eyePos.f_82479_ - coneRange, eyePos.f_82480_ - coneRange, eyePos.f_82481_ - coneRange,
                eyePos.f_82479_ + coneRange, eyePos.f_82480_ + coneRange, eyePos.f_82481_ + coneRange
            ),
            e -> e != player && e.m_6084_()
        );
        
        int hitCount = 0;
        int killCount = 0;
        
        for (net.minecraft.world.entity.LivingEntity target : entities) {
            Vec3 toTarget = target.m_20182_().m_82546_(eyePos).m_82541_();
            double dist = eyePos.m_82554_(target.m_20182_());
            
            if (dist <= coneRange) {
                double dotProduct = lookVec.m_82526_(toTarget);
                // The clamp is there for the same NaN reason as in Sand Breath.
                double angleDegrees = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dotProduct))));
                
                if (angleDegrees <= coneAngleDegrees / 2.0f) {
                    float oldHealth = target.m_21223_();
                    net.minecraft.world.damagesource.DamageSource source = player.m_9236_().m_269111_().m_269104_(player, player);
                    StatManagerBypass.dealDamage(target, player, damage, source, DamageElement.EARTH);
                    hitCount++;
                    
                    if (!target.m_6084_() || target.m_21223_() <= 0.0f || (oldHealth >= target.m_21223_() && !target.m_6084_())) {
                        killCount++;
                    }
                }
            }
        }
        
        // Spawn cataclysm cone particles (earth theme)
        if (player.m_9236_() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            // Cataclysm: raging black/brown earth swirl
            Vec3 rightVec = lookVec.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            // When looking nearly straight up or down, the cross product with the vertical is
            // almost zero. The X axis is used instead so the basis stays valid.
            if (rightVec.m_82556_() < 0.001) rightVec = lookVec.m_82537_(new Vec3(1, 0, 0)).m_82541_();
            // rightVec and upVec together span the plane across the look direction.
            Vec3 upVec = rightVec.m_82537_(lookVec).m_82541_();
            
            double targetRange = 12.0;
            // Lv10 spawns 190 particles.
            for (int i = 0; i < (90 + level * 10); i++) {
                double dist = 0.4 + player.m_217043_().m_188500_() * (targetRange - 0.4);
                // About 75% of particles land between 0.85 and 1.0 of the radius, which outlines
                // the cone's rim. The rest fill the inside.
                double t = player.m_217043_().m_188500_() < 0.75 ? 0.85 + player.m_217043_().m_188500_() * 0.15 : player.m_217043_().m_188500_() * 0.85;
                
                // tan(45°) = 1, so the rim radius equals the distance along the look vector.
                double maxRadius = dist * Math.tan(Math.toRadians(coneAngleDegrees * 0.5));
                double currentRadius = t * maxRadius;
                double theta = player.m_217043_().m_188500_() * 2 * Math.PI;
                
                Vec3 offset = rightVec.m_82490_(Math.cos(theta) * currentRadius).m_82549_(upVec.m_82490_(Math.sin(theta) * currentRadius));
                
                double px = eyePos.f_82479_ + lookVec.f_82479_ * dist + offset.f_82479_;
                double py = eyePos.f_82480_ + lookVec.f_82480_ * dist + offset.f_82480_ - 0.1;
                double pz = eyePos.f_82481_ + lookVec.f_82481_ * dist + offset.f_82481_;
                
                // Each particle moves away from the eye along its own direction at 0.65.
                Vec3 particleVel = new Vec3(px - eyePos.f_82479_, py - eyePos.f_82480_, pz - eyePos.f_82481_).m_82541_().m_82490_(0.65);
                
                // Cataclysm particle color mix: Rock, Sand, Dust
                int randType = player.m_217043_().m_188503_(3);
                org.joml.Vector3f color;
                if (randType == 0) color = new org.joml.Vector3f(0.40f, 0.38f, 0.36f);      // Stone/Pebble Breath
                else if (randType == 1) color = new org.joml.Vector3f(0.52f, 0.28f, 0.12f); // Sand Breath
                else color = new org.joml.Vector3f(0.22f, 0.16f, 0.12f);                    // Deep Cataclysm Earth
                
                net.minecraft.core.particles.DustParticleOptions cataclysmDust = new net.minecraft.core.particles.DustParticleOptions(color, 1.5f + player.m_217043_().m_188501_() * 0.6f);
                
                serverLevel.m_8767_(cataclysmDust, px, py, pz, 0, particleVel.f_82479_, particleVel.f_82480_, particleVel.f_82481_, 1.0);
                // Every third particle also gets a second particle type at half speed.
                if (i % 3 == 0) {
                    serverLevel.m_8767_(ParticleTypes.f_123796_, px, py, pz, 0, particleVel.f_82479_ * 0.5, particleVel.f_82480_ * 0.5, particleVel.f_82481_ * 0.5, 1.0);
                }
            }
        }
        
        // Play powerful earth/explosion sound
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            net.minecraft.sounds.SoundEvents.f_11913_,
            net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.8f);
        
        // XP reward
        if (instance != null) {
            // This is double Sand Breath's rate. For example, 3 hits and 1 kill give 22 EXP. EXP
            // and cooldown are both skipped when no instance resolves.
            int expGained = (hitCount * 4) + (killCount * 10);
            instance.addExperience(expGained, player);
            
            // Apply cooldown
            int cd = getCooldown(5, level);
            instance.setCooldown(cd, cd, 5);
        }
        
        // Clean up
        clearAllChanneling(data);
        // The slow is removed last, after damage, EXP and cooldown.
        removeCataclysmSlowModifier(player);
        
        // Feedback
        player.m_5661_(Component.m_237113_("§4[Earth] §fCATACLYSM! §e" + String.format("%.1f", damage) + " §fdamage to " + hitCount + " targets!"), true);
    }
    
    @Override
    public String getDescription() {
        return "Harness the power of earth. Modes: Pebble Breath, Mud Glide (toggle), Life Exchange, Sand Breath, Terra Wrap (toggle), Cataclysm Breath.";
    }

    @Override
    public java.util.List<String> getBehavior() {
        return java.util.List.of(
            "Multi-mode Earth Skill: Earth Wyrm",
            "",
            "Mode 1 - Pebble Breath (Lv1+):",
            "  Hold-to-charge earth projectile attack",
            "  Damage: (3 + charge × 0.10) × (1 + Magic/150)",
            "  MP Cost: (3 + Lv × 0.4) × (1 + Magic/150) per tick",
            "",
            "Mode 2 - Life Exchange (Lv3+):",
            "  Hold-to-channel SP to HP conversion",
            "  Converts SP into healing over time",
            "  MP Cost: 1 per tick",
            "",
            "Mode 3 - Sand Breath (Lv4+):",
            "  Hold-to-channel cone AOE earth damage",
            "  Damage: (5 + Lv × 1) × (1 + Magic/200) per tick",
            "  MP Cost: (8 + Lv × 2) × (1 + Magic/200) per tick",
            "",
            "Mode 4 - Terra Wrap (Lv8+):",
            "  Toggle skill: defense/resistance boost",
            "  Costs 1 MP per tick while active",
            "",
            "Mode 5 - Cataclysm Breath (Lv10+):",
            "  Hold-to-charge devastating earth cone attack",
            "  Damage: (20 + charge × 0.30) × (1 + Magic/100)",
            "  MP Cost: (5 + Lv) × (1 + Magic/100) per tick",
            "",
            "Toggle - Mud Glide (Lv2+):",
            "  Toggle skill: +10% movement speed",
            "",
            "MP costs for damage modes scale with Magic stat"
        );
    }
}
