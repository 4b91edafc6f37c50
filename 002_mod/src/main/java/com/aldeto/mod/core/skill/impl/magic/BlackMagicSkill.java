/*
 * Implements a five-mode active magic skill. execute only hands off to the base skill flow when
 * the caster has the prerequisite skills, and the per-mode tables below supply unlock levels,
 * casting times, cooldowns and MP costs. Modes 1 and 4 are held: onHoldTick charges MP every tick
 * and either spawns missiles, counted per player UUID in a static map that onHoldEnd clears, or
 * refreshes a cannon entry in DarkWorldSkillData. Modes 2, 3 and 5 pay their cost up front in
 * completeExecution, then spawn an entity or register a field and grant title-boosted EXP. Cannon
 * and field changes are pushed to players within 64 blocks by syncToNearby.
 */
package com.aldeto.mod.core.skill.impl.magic;

import com.aldeto.mod.core.entity.others.BlackMagicMissileEntity;
import com.aldeto.mod.core.entity.others.BlackSpearEntity;
import com.aldeto.mod.core.entity.others.DarkSlashEntity;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.DarkWorldSkillData;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.data.BlockRegistry;
import com.aldeto.mod.network.DarkMagicSyncPacket;
import com.aldeto.mod.network.NetworkManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Black Magic skill - Tier 3 dark magical skill
 * 
 * Modes:
 * 1. Black Magic Missile - Hold to fire rapid-fire homing dark projectiles
 * 2. Black Spear - Ground spike under target
 * 3. Black Blade - Massive dark cutting wave
 * 4. Black Beam - Destruction beam (hold to cast) with sub-modes (break block)
 * 5. Black World - Domain expansion
 * 
 * Requires: MagicPowerPerception + PreciseMagicPowerOperation
 * Evolution of DarkMagic
 */
public class BlackMagicSkill extends Skill {
    
    /**
     * Missiles fired during the current hold, keyed by player UUID and shared by every instance
     * because it is static. onHoldTick increments it on firing ticks and reads it to stop at 10,
     * and onHoldEnd removes the entry so the next hold starts from 0.
     */
    private static final Map<UUID, Integer> MISSILE_COUNTER = new HashMap<>();
    
    public BlackMagicSkill() {
        super(
                "black_magic",
                "Black Magic",
                new ResourceLocation("aldeto", "textures/gui/skills/black_magic.png"),
                SkillType.ACTIVE,
                false,
                "Magic"
        );
        // The switches below treat modeIndex 1 to 5 as these modes in this order, and
        // addSubMode(4, ...) attaches its entries to the fourth one, Black Beam.
        addMode("Black Magic Missile");  // Mode 1
        addMode("Black Spear");          // Mode 2
        addMode("Black Blade");          // Mode 3
        addMode("Black Beam");           // Mode 4
        // Sub-modes for Mode 4 (Black Beam)
        addSubMode(4, "None");           // Sub-mode 0
        // onHoldTick compares getSubModeIndex() with 1 to enable block breaking; index 0 leaves
        // the beam with no extra effect.
        addSubMode(4, "Break Block");    // Sub-mode 1
        addMode("Black World");          // Mode 5
    }
    
    @Override
    public boolean execute(Player player, SkillInstance instance, int modeIndex) {
        // Check if player has required prerequisites:
        // - Precise Magic Power Operation
        // - Magic Perception or Detection
        // Height of Occultism satisfies both
        var data = SpiderCapability.get(player);
        // Without capability data the cast is refused outright and no message is shown.
        if (data == null) return false;
        
        // Owning height_of_occultism sets this flag and hasPerception as well, so that one skill
        // alone passes both checks.
        boolean hasPrecise = data.getSkillInstance("precise_magic_power_operation") != null || data.hasSkill("height_of_occultism");
        // Either a magic_power_perception instance or a detection instance is enough for the
        // perception half.
        boolean hasPerception = data.getSkillInstance("magic_power_perception") != null
                || data.getSkillInstance("detection") != null
                || data.hasSkill("height_of_occultism");
        
        if (hasPrecise && hasPerception) {
            // Only when both flags hold does the base class run; everything after that, including
            // resource checks, is decided there.
            return super.execute(player, instance, modeIndex);
        }
        
        // The refusal path returns false after this message, and nothing has been charged at this
        // point.
        player.m_5661_(Component.m_237113_("§cBlack Magic requires Precise Magic Power Operation and Magic Perception!"), true);
        return false;
    }
    
    @Override
    public boolean isModeUnlocked(int modeIndex, int level) {
        // Thresholds are cumulative. For example, level 5 unlocks modes 1 to 3 but not 4 (needs 6)
        // or 5 (needs 8). Any index outside 1 to 5 counts as unlocked.
        return switch (modeIndex) {
            case 1 -> level >= 1;
            case 2 -> level >= 3;
            case 3 -> level >= 4;
            case 4 -> level >= 6;
            case 5 -> level >= 8;
            default -> true;
        };
    }
    
    @Override
    public int getCastingTime(int modeIndex, int level) {
        // Values are ticks; the comments convert at 20 ticks per second, e.g. 240 ticks is 12 s.
        return switch (modeIndex) {
            case 1 -> 120;       // Hold mode: Black Magic Missile (6s)
            case 2 -> 120;       // Black Spear: 6 seconds
            case 3 -> 100;       // Black Blade: 5 seconds
            case 4 -> 240;       // Hold mode: Black Beam (12s)
            case 5 -> 360;       // Black World: 18 seconds
            default -> 0;
        };
    }
    
    /**
     * Mode 1: Black Magic Missile, Mode 4: Black Beam are hold modes
     */
    @Override
    public boolean isHoldToCast(int modeIndex) {
        // These same two modes are the ones completeExecution exempts from up-front resource
        // consumption and the ones onHoldTick handles.
        return modeIndex == 1 || modeIndex == 4;
    }
    
    /**
     * Keep the action bar progress bar displayed after casting completes
     */
    @Override
    public boolean shouldClearActionBarOnCastComplete(int modeIndex) {
        return false;
    }
    
    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // A null instance is priced as level 1.
        int level = instance != null ? instance.getLevel() : 1;
        // Black modes very expensive
        // Mode 1: BaseMP = 50 + (level * 5)
        // Mode 2: BaseMP = 400 + (level * 50)
        // Mode 3: BaseMP = 450 + (level * 50)
        // Mode 4: BaseMP = 500 + (level * 60)
        // Mode 5: BaseMP = 600 + (level * 60)
        int baseModeCost = switch (modeIndex) {
            // Example: mode 3 at level 4 costs 450 + 4 * 50 = 650, and mode 1 at level 10 costs 50
            // + 50 = 100.
            case 1 -> 50 + (level * 5);
            case 2 -> 400 + (level * 50);
            case 3 -> 450 + (level * 50);
            case 4 -> 500 + (level * 60);
            case 5 -> 600 + (level * 60);
            default -> 300;
        };
        // The floor of 5 only takes effect when the level pushes a cost below 5. For example, mode
        // 1 at level -10 gives 0 and is raised to 5.
        return Math.max(5, baseModeCost);
    }
    
    @Override
    public int getMpCost(SkillInstance instance, int modeIndex, Player player) {
        // Falls back to the unscaled cost whenever the player or their data is missing, so callers
        // never get a zero from a missing lookup.
        if (player == null) {
            return getMpCost(instance, modeIndex);
        }
        
        var data = SpiderCapability.get(player);
        if (data == null) {
            return getMpCost(instance, modeIndex);
        }
        
        int magic = data.getMagic();
        // The unscaled cost and the player's magic stat go through the inherited
        // getScaledMpCostT3.
        int baseCost = getMpCost(instance, modeIndex);
        
        // Use Tier 3 scaling
        return getScaledMpCostT3(baseCost, magic);
    }
    
    /**
     * Calculate MPs cost per tick for Black Magic Missile (Mode 1)
     */
    public static int getBlackMissileMpCostPerTick(int skillLevel) {
        // Example: level 10 gives 15 MP per tick before scaling. onHoldTick charges this on every
        // hold tick, not just on the ticks that fire.
        return 5 + skillLevel;
    }
    
    /**
     * Calculate MPs cost per tick for Black Beam (Mode 4)
     */
    public static int getBlackBeamMpCostPerTick(int skillLevel) {
        // Example: level 10 gives 16 per tick.
        return 6 + skillLevel;
    }
    
    /**
     * The same 2 ticks are returned whatever the mode, sub-mode or caster.
     */
    @Override
    public int minCastingTime(SkillInstance instance, int modeIndex, int subModeIndex, LivingEntity caster) {
        // Black Magic: minimum casting time of 2 ticks for all modes
        return 2;
    }
    
    @Override
    public int getCooldown(int modeIndex, int level) {
        // Ticks again: 40 is 2 s and 200 is 10 s. Unknown modes share mode 1's 40.
        return switch (modeIndex) {
            case 1 -> 40;       // Black Magic Missile: 2 seconds
            case 2 -> 50;       // Black Spear: 2.5 seconds
            case 3 -> 50;       // Black Blade: 2.5 seconds
            case 4 -> 80;       // Black Beam: 4 seconds
            case 5 -> 200;      // Black World: 10 seconds
            default -> 40;
        };
    }
    
    @Override
    public int getBaseCost() {
        return -1;
    }
    
    @Override
    public float getBaseGain() {
        return 15.0F;  // Base 15 EXP
    }
    
    
    
    @Override
    public float getBaseExp() {
        return 120.0F;  // High base EXP for Tier 3
    }
    
    @Override
    public float getGrowthRate() {
        return 1.6F;  // Fast growth
    }
    
    @Override
    public float getDifficultyModifier() {
        return 1.35F;  // Hard to learn
    }
    
    @Override
    public float getTypeModifier() {
        return 1.3F;  // Offensive skill
    }
    
    /**
     * Example: mode 2 gives 1.5, mode 3 gives 1.75 and mode 5 gives 2.25. The 3.0 cap is only
     * reached from modeIndex 8 upward.
     */
    public float calculateActionImpact(int modeIndex) {
        // Scales with mode - higher modes give more EXP
        float impact = 1.0F + (modeIndex * 0.25F);
        return Math.min(impact, 3.0F);
    }
    
    /**
     * Missing data returns the EXP unchanged. Otherwise the title multiplies it by 1.1 and rounds,
     * e.g. 23 becomes round(25.3) = 25.
     */
    protected int applyTitleBonus(int baseExp, Player player) {
        var data = SpiderCapability.get(player);
        if (data == null) return baseExp;
        
        // +10% EXP from "Ruler of Wisdom" title
        float bonus = 1.0F;
        if (data.hasTitle("Ruler of Wisdom")) {
            bonus += 0.1F;
        }
        
        return Math.round(baseExp * bonus);
    }
    
    @Override
    public void onCastingTick(Player player, int level, int modeIndex) {
        // Slow the caster while casting, stronger for higher modes
        int amplifier = Math.max(0, (modeIndex - 1) / 2);
        player.m_7292_(new MobEffectInstance(
                MobEffects.f_19597_,
                5,
                amplifier,
                false, false, false
        ));
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // MPs consumption is server-side inside onHoldTick
    }
    
    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        // Returns at once when the level's f_46443_ flag is set, so MP, missiles and the cannon
        // are only handled in the other case.
        if (player.m_9236_().f_46443_) return;
        
        if (modeIndex == 1) {
            // Black Magic Missile - Continuous fire (max 10 missiles)
            var inst = SpiderCapability.getSpiderData(player)
                    .map(d -> d.getSkillInstance("black_magic")).orElse(null);
            // With no black_magic instance the tick does nothing at all, and the hold is not ended
            // here.
            if (inst == null) return;
            int skillLevel = inst.getLevel();
            
            // Check max missile count
            int missileCount = MISSILE_COUNTER.getOrDefault(player.m_20148_(), 0);
            if (missileCount >= 10) {
                // Auto-release at 10 missiles
                inst.clearCasting();
                onHoldEnd(player, level, modeIndex);
                return;
            }
            
            int baseMpCostPerTick = getBlackMissileMpCostPerTick(skillLevel);
            
            // Use Tier 3 scaling
            var playerData = SpiderCapability.get(player);
            int magic = playerData != null ? playerData.getMagic() : 0;
            // Scaling is applied only when magic is positive; zero magic or missing data charges
            // the raw per-tick cost.
            int mpCostPerTick = magic > 0 ? getScaledMpCostT3(baseMpCostPerTick, magic) : baseMpCostPerTick;
            
            // The single-element array lets the lambda report failure, because a local captured by
            // a lambda must be effectively final.
            boolean[] mpFailed = {false};
            // When no spider data is present, nothing is consumed and the flag stays false.
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                if (!data.consumeMP(mpCostPerTick)) {
                    mpFailed[0] = true;
                }
            });
            
            // Running out of MP ends the hold the same way as the 10-missile limit, so the counter
            // is reset in both cases.
            if (mpFailed[0]) {
                player.m_5661_(Component.m_237113_("§cNot enough MP to maintain Black Magic Missile!"), true);
                inst.clearCasting();
                onHoldEnd(player, level, modeIndex);
                return;
            }
            
            // Fire missile every 5 ticks
            if (player.f_19797_ % 5 == 0) {
                MISSILE_COUNTER.put(player.m_20148_(), missileCount + 1);
                
                // Example: level 10 gives 500 + 300 = 800 before magic scaling.
                float baseDamage = 500 + (skillLevel * 30);
                float damage = magic > 0 ? getScaledDamageT3(baseDamage, magic) : baseDamage;
                
                Vec3 eyePos = player.m_20299_(1.0F);
                Vec3 lookVec = player.m_20252_(1.0F);
                
                // Find homing target
                LivingEntity target = findMissileTarget(player, eyePos, lookVec, 30.0);
                
                BlackMagicMissileEntity missile = new BlackMagicMissileEntity(
                        player.m_9236_(), player, damage, 2.5F, target
                );
                missile.m_146884_(eyePos);
                Vec3 shootDir = lookVec;
                // The same 2.5F speed value passed to the constructor is given here, with 0.0F as
                // the last argument.
                missile.m_6686_(
                        shootDir.f_82479_, shootDir.f_82480_, shootDir.f_82481_,
                        2.5F, 0.0F
                );
                
                player.m_9236_().m_7967_(missile);
            }
            
            // Slow the caster while holding
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_,
                    5, 0, false, false, false
            ));
            // One EXP is granted per hold tick in this mode, on top of what the missiles do.
            if (inst != null) inst.addExperience(1, player);
        }
        else if (modeIndex == 4) {
            // Black Beam - Continuous destruction beam
            var inst = SpiderCapability.getSpiderData(player)
                    .map(d -> d.getSkillInstance("black_magic")).orElse(null);
            // Without an instance the cannon is stopped and nearby players are synced, so no beam
            // entry lingers.
            if (inst == null) {
                DarkWorldSkillData.stopCannon(player.m_20148_());
                syncToNearby(player);
                return;
            }
            
            // Use Tier 3 scaling for MPs
            var beamData = SpiderCapability.get(player);
            int beamMagic = beamData != null ? beamData.getMagic() : 0;
            
            int baseMpCost = getMpCost(inst, modeIndex);
            // The full mode 4 cost is spread over 20 ticks. Example: level 10 unscaled is (500 +
            // 600) / 20 = 55 per tick.
            float mpCostPerTick = (beamMagic > 0 ? getScaledMpCostT3(baseMpCost, beamMagic) : baseMpCost) / 20.0F;
            
            boolean[] mpFailed = {false};
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                // The float is raised to at least 1 and then truncated by the int cast. For
                // example, 1110 / 20 = 55.5 charges 55, and 0.4 charges 1.
                if (!data.consumeMP((int)Math.max(1, mpCostPerTick))) {
                    mpFailed[0] = true;
                }
            });
            
            // On failure the cannon is stopped and synced. This branch does not call clearCasting
            // or onHoldEnd.
            if (mpFailed[0]) {
                player.m_5661_(Component.m_237113_("§cNot enough MP to maintain Black Beam!"), true);
                DarkWorldSkillData.stopCannon(player.m_20148_());
                syncToNearby(player);
                return;
            }
            
            Vec3 eyePos = player.m_146892_();
            Vec3 look = player.m_20154_();
            
            int skillLevel = inst.getLevel();
            float baseDamage = 600 + (skillLevel * 40);
            // Example: level 10 gives 600 + 400 = 1000 before scaling, the same formula
            // completeExecution uses when it starts the cannon.
            float damage = beamMagic > 0 ? getScaledDamageT3(baseDamage, beamMagic) : baseDamage;
            
            // Update cannon state
            DarkWorldSkillData.updateCannon(player.m_20148_(), eyePos, look, damage);
            syncToNearby(player);
            
            // Handle sub-modes
            int subMode = inst.getSubModeIndex();
            
            // Sub-mode 1: Break Block - destroy blocks in beam path
            if (subMode == 1 && player.m_9236_() instanceof ServerLevel serverLevel) {
                // Breaking runs on one tick in three, with a reach of 80 blocks and a radius of 2.
                if (player.f_19797_ % 3 == 0) { // Every 3 ticks
                    breakBlocksInBeam(serverLevel, eyePos, look, 80.0, 2.0);
                }
            }
            // Sub-mode 0 (None/default): visual beam only
            if (inst != null) inst.addExperience(1, player);
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_,
                    5, 1, false, false, false
            ));
        }
    }
    
    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        // The counter is removed for every mode and on both sides. Only the server side with mode
        // 4 also stops the cannon and syncs.
        MISSILE_COUNTER.remove(player.m_20148_());
        if (!player.m_9236_().f_46443_ && modeIndex == 4) {
            DarkWorldSkillData.stopCannon(player.m_20148_());
            syncToNearby(player);
        }
    }
    
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Returns false when there is no player or when the level's m_5776_() is true; the switch
        // below runs only otherwise.
        if (player == null || player.m_9236_().m_5776_()) return false;
        
        var data = SpiderCapability.get(player);
        if (data == null) return false;
        
        Level level = player.m_9236_();
        // As in getMpCost, a null instance is treated as level 1.
        int skillLevel = instance != null ? instance.getLevel() : 1;
        
        // Hold/Beam modes: consumption is per-tick, not upfront
        if (modeIndex != 1 && modeIndex != 4) {
            if (!super.consumeResources(player, instance, modeIndex)) {
                return false;
            }
        }
        
        // Execute mode
        switch (modeIndex) {
            // Returning true lets the hold proceed; all missile work happens in onHoldTick.
            case 1 -> {
                // Hold mode: Black Magic Missile - no upfront release
                return true;
            }
            case 2 -> {
                // Black Spear
                executeBlackSpear(player, level, skillLevel, instance);
                syncToNearby(player);
                return true;
            }
            case 3 -> {
                // Black Blade
                executeBlackBlade(player, level, skillLevel, instance);
                syncToNearby(player);
                return true;
            }
            // Starts the cannon with a 60-tick span and the same damage formula as onHoldTick,
            // whose per-tick updateCannon calls then keep it aimed.
            case 4 -> {
                // Hold mode: Black Beam
                Vec3 eyePos = player.m_146892_();
                Vec3 look = player.m_20154_();
                
                // Use Tier 3 scaling
                var beamData2 = SpiderCapability.get(player);
                int beamMagic2 = beamData2 != null ? beamData2.getMagic() : 0;
                float baseDamage = 600 + (skillLevel * 40);
                float damage = beamMagic2 > 0 ? getScaledDamageT3(baseDamage, beamMagic2) : baseDamage;
                // 60 ticks (3 seconds)
                DarkWorldSkillData.startCannon(player.m_20148_(), eyePos, look, 60, damage);
                syncToNearby(player);
                return true;
            }
            case 5 -> {
                // Black World
                executeBlackWorld(player, level, skillLevel, instance);
                syncToNearby(player);
                return true;
            }
            default -> {
                return false;
            }
        }
    }
    
    /**
     * Level 3 example: 1500 + 150 = 1650 base damage, scaled by magic when magic is positive.
     */
    private void executeBlackSpear(Player player, Level level, int skillLevel, SkillInstance instance) {
        // Fire a projectile spear - actual damage on entity impact
        var data = SpiderCapability.get(player);
        int magic = data != null ? data.getMagic() : 0;
        
        float baseDamage = 1500 + (skillLevel * 50);
        float damage = magic > 0 ? getScaledDamageT3(baseDamage, magic) : baseDamage;
        
        Vec3 eyePos = player.m_20299_(1.0F);
        Vec3 lookVec = player.m_20252_(1.0F);
        
        BlackSpearEntity spear = new BlackSpearEntity(level, player, damage, 2.5F);
        // Set position at eye height
        spear.m_146884_(eyePos);
        spear.m_6686_(lookVec.f_82479_, lookVec.f_82480_, lookVec.f_82481_, 2.5F, 0.0F);
        // Set rotation to match look direction
        spear.m_146922_((float)(Math.atan2(-lookVec.f_82479_, lookVec.f_82481_) * (180.0 / Math.PI)));
        spear.m_146926_((float)(Math.asin(-lookVec.f_82480_) * (180.0 / Math.PI)));
        level.m_7967_(spear);
        
        // 15 * 1.5 = 22.5, which rounds to 23, and the title makes that 25.
        int expReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(2)), player);
        if (instance != null) instance.addExperience(expReward, player);
        
        player.m_5661_(
                Component.m_237113_("§8Black Spear launched!").m_130940_(ChatFormatting.DARK_PURPLE), true);
    }
    
    private void executeBlackBlade(Player player, Level level, int skillLevel, SkillInstance instance) {
        var data = SpiderCapability.get(player);
        int magic = data != null ? data.getMagic() : 0;
        
        // Level 4 example: 2500 + 400 = 2900 base damage.
        float baseDamage = 2500 + (skillLevel * 100);
        float damage = magic > 0 ? getScaledDamageT3(baseDamage, magic) : baseDamage;
        
        // Spawn slash entity — forward movement with piercing damage
        Vec3 eyePos = player.m_20299_(1.0F);
        Vec3 lookVec = player.m_20252_(1.0F);
        
        // Only the look vector is passed in; the slash entity works out its own start from the
        // player.
        DarkSlashEntity slash = new DarkSlashEntity(level, player, damage, lookVec);
        level.m_7967_(slash);
        
        // Grant EXP with title bonus
        int expReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(3)), player);
        if (instance != null) instance.addExperience(expReward, player);
        
        player.m_5661_(
                Component.m_237113_("§8Black Blade slashes forward!").m_130940_(ChatFormatting.DARK_PURPLE), true);
    }
    
    private void executeBlackWorld(Player player, Level level, int skillLevel, SkillInstance instance) {
        var data = SpiderCapability.get(player);
        int magic = data != null ? data.getMagic() : 0;
        
        // Level 8 example: 200 + 120 = 320 base damage, and the duration is 300 + 240 = 540 ticks.
        float baseDamage = 200 + (skillLevel * 15);
        float damage = magic > 0 ? getScaledDamageT3(baseDamage, magic) : baseDamage;
        int radius = 50;
        int duration = 300 + (skillLevel * 30);
        
        // The field is fixed at the three player coordinates read at cast time. It does not follow
        // the caster afterwards.
        DarkWorldSkillData.addField(player.m_20148_(),
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                radius, duration, damage);
        
        // 15 * 2.25 = 33.75, which rounds to 34, or 37 with the title.
        int expReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(5)), player);
        if (instance != null) instance.addExperience(expReward, player);
        
        player.m_5661_(
                Component.m_237113_("§8Black World engulfs the area!").m_130940_(ChatFormatting.DARK_PURPLE), true);
    }
    
    /**
     * Break blocks along the dark beam (Black Beam sub-mode 1)
     */
    private void breakBlocksInBeam(ServerLevel level, Vec3 origin, Vec3 direction, double range, double radius) {
        // A set is used because neighbouring samples lie 0.8 apart with radius 2, so their spheres
        // overlap heavily and would otherwise repeat positions.
        Set<BlockPos> blocksToBreak = new HashSet<>();
        double radiusSq = radius * radius;
        
        // Ray march along beam direction, collecting blocks in radius
        for (double dist = 1.0; dist < range; dist += 0.8) {
            Vec3 pos = origin.m_82549_(direction.m_82490_(dist));
            
            // The floor and ceil bounds make a box 5 or 6 cells wide per axis for radius 2, so up
            // to 216 cells are tested per sample.
            int minX = (int) Math.floor(pos.f_82479_ - radius);
            int maxX = (int) Math.ceil(pos.f_82479_ + radius);
            int minY = (int) Math.floor(pos.f_82480_ - radius);
            int maxY = (int) Math.ceil(pos.f_82480_ + radius);
            int minZ = (int) Math.floor(pos.f_82481_ - radius);
            int maxZ = (int) Math.ceil(pos.f_82481_ + radius);
            
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        double dx = x + 0.5 - pos.f_82479_;
                        double dy = y + 0.5 - pos.f_82480_;
                        double dz = z + 0.5 - pos.f_82481_;
                        // Measures from each block's centre (the +0.5 offsets) and compares
                        // squared distances, which avoids a square root.
                        if (dx * dx + dy * dy + dz * dz <= radiusSq) {
                            blocksToBreak.add(new BlockPos(x, y, z));
                        }
                    }
                }
            }
        }
        
        // Destroy collected blocks
        BlockState air = Blocks.f_50016_.m_49966_();
        // Positions are tested in this order: states where m_60795_() is true, the four listed
        // blocks, and any state whose m_60800_ value is negative. Only what is left gets removed.
        for (BlockPos blockPos : blocksToBreak) {
            BlockState state = level.m_8055_(blockPos);
            if (state.m_60795_()) continue;
            if (state.m_60713_(Blocks.f_50752_)
                    || state.m_60713_(BlockRegistry.ELROE_LABYRINTH_ENTRANCE.get())
                    || state.m_60713_(BlockRegistry.ELROE_LABYRINTH_EXIT.get())
                    || state.m_60713_(Blocks.f_50375_)) continue;
            float hardness = state.m_60800_(level, blockPos);
            if (hardness < 0) continue;
            
            // States where m_155947_() is true go through m_46961_ with true; the rest are
            // replaced by the default state held in air, with flag 3.
            if (state.m_155947_()) {
                level.m_46961_(blockPos, true);
            } else {
                level.m_7731_(blockPos, air, 3);
            }
        }
    }
    
    /**
     * Sync current skill state to all nearby players
     */
    private void syncToNearby(Player player) {
        // The ServerPlayer cast below depends on this early return. The packet is built with no
        // arguments and is the same for every recipient.
        if (player.m_9236_().m_5776_()) return;
        var packet = new DarkMagicSyncPacket();
        var sp = (ServerPlayer) player;
        for (var nearby : sp.m_20194_().m_6846_().m_11314_()) {
            // Recipients must be in the caster's level and less than 64 blocks away by m_20270_,
            // which includes the caster at distance 0.
            if (nearby.m_9236_() == player.m_9236_() && nearby.m_20270_(player) < 64) {
                NetworkManager.sendToPlayer(nearby, packet);
            }
        }
    }
    
    /**
     * Find homing target for Black Magic Missile mode
     */
    private static LivingEntity findMissileTarget(Player player, Vec3 eyePos, Vec3 lookVec, double range) {
        Level level = player.m_9236_();
        
        // Try raycast first
        HitResult hitResult = level.m_45547_(new ClipContext(
                eyePos, eyePos.m_82549_(lookVec.m_82490_(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player
        ));
        Vec3 clipEnd = hitResult.m_82450_();
        // The entity search runs only up to that clip point, since the squared eye-to-clipEnd
        // distance is the limit, so living entities behind a wall are not chosen by aim.
        EntityHitResult aimedHit = ProjectileUtil.m_37287_(player, eyePos, clipEnd,
                player.m_20191_().m_82369_(lookVec.m_82490_(range)).m_82400_(1.0),
                e -> e instanceof LivingEntity && e != player, eyePos.m_82557_(clipEnd));
        if (aimedHit != null) {
            hitResult = aimedHit;
        }
        
        // An aimed hit is accepted only if it is living, passes m_6084_(), fails m_21224_() and is
        // not the caster. Otherwise the fallback runs.
        if (hitResult.m_6662_() == HitResult.Type.ENTITY && hitResult instanceof EntityHitResult entityHit) {
            if (entityHit.m_82443_() instanceof LivingEntity living
                    && living.m_6084_() && !living.m_21224_() && living != player) {
                return living;
            }
        }
        
        // Fallback: find nearest living entity within range
        AABB searchBox = player.m_20191_().m_82400_(range);
        LivingEntity nearest = null;
        // Starting at range squared (900 for 30) turns the cube search into a sphere, and only
        // strictly closer entities count. On a tie, the first one found is kept.
        double nearestDistSq = range * range;
        
        for (var entity : level.m_6443_(LivingEntity.class, searchBox,
                e -> e.m_6084_() && !e.m_21224_() && e != player)) {
            double distSq = player.m_20280_(entity);
            if (distSq < nearestDistSq) {
                nearestDistSq = distSq;
                nearest = entity;
            }
        }
        
        return nearest;
    }
    
    @Override
    public String getDescription() {
        return "Tier 3 dark magic skill with 5 devastating modes. Evolution of Dark Magic.";
    }
    
    @Override
    public List<String> getBehavior() {
        // Only the Mode 1 cost line is computed here: getBlackMissileMpCostPerTick(1) is 6. Every
        // other figure is literal text and will not follow changes to the formulas above.
        return List.of(
                "Black magic skill with 5 modes (Tier 3)",
                "  • Requires: Precise Magic Power Operation + Magic Perception (or Detection)",
                "  • Evolution of Dark Magic",
                "",
                "Mode 1 - Black Magic Missile: Rapid-fire homing dark projectiles (Hold to cast)",
                "  • MP Cost: (" + getBlackMissileMpCostPerTick(1) + "-15 per tick) * Magic/3000",
                "  • Damage: (500 + level * 30) * Magic/3000 per missile (Dark)",
                "  • Fires every 5 ticks, max 10 missiles",
                "  • Missiles home toward target (raycast or nearest enemy in 30 blocks)",
                "  • Casting time: 120 ticks (6s)",
                "",
                "Mode 2 - Black Spear: Ground spike under target",
                "  • MP Cost: (400 + level * 50) * Magic/3000",
                "  • Casting time: 120 ticks (6s)",
                "  • Damage: (1500 + level * 50) * Magic/3000 (Piercing)",
                "  • Range: 20 blocks",
                "  • Level required: 3",
                "",
                "Mode 3 - Black Blade: Massive dark cutting wave",
                "  • MP Cost: (450 + level * 50) * Magic/3000",
                "  • Casting time: 100 ticks (5s)",
                "  • Damage: (2500 + level * 100) * Magic/3000 (Cutting)",
                "  • Level required: 4",
                "",
                "Mode 4 - Black Beam: Destruction beam (Hold to cast)",
                "  • MP Cost: ((500 + level * 60) * Magic/3000) / 20 per tick",
                "  • Damage: (600 + level * 40) * Magic/3000 per tick (Dark)",
                "  • Range: 80 blocks, 8 block radius",
                "  • Casting time: 240 ticks (12s)",
                "  • Sub-modes: None (default), Break Block (destroys blocks)",
                "  • Level required: 6",
                "",
                "Mode 5 - Black World: Domain expansion",
                "  • MP Cost: (600 + level * 60) * Magic/3000",
                "  • Casting time: 360 ticks (18s)",
                "  • Damage: (200 + level * 15) * Magic/3000 per tick (Dark)",
                "  • Radius: 50 blocks (100m diameter)",
                "  • Duration: 300 + level * 30 ticks",
                "  • Applies Darkness + Blindness + Slowness III",
                "  • Level required: 8",
                "",
                "Title Bonus: +10% EXP (Ruler of Wisdom)"
        );
    }
}
