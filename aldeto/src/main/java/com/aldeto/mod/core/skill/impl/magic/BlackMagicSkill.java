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
 * Black Magic - Tier 3 Dark Magic Evolution (5 modes)
 * Requires: (Precise) Magic Power Operation AND (Magic Perception OR Detection),
 * or Height of Occultism.
 * EXP: 120 base, 1.6 growth rate
 *
 * Modes:
 *   - Mode 1: Black Magic Missile - hold to cast, MP drained per tick
 *   - Mode 2: Black Spear - projectile spear
 *   - Mode 3: Black Blade - cutting wave
 *   - Mode 4: Black Beam - hold to cast, destruction beam
 *   - Mode 5: Black World - domain expansion, 50 block radius
 *
 * Charge System:
 *   - Supports charging; charged damage replaces the base damage when present
 */
public class BlackMagicSkill extends Skill {

    // Mode indices
    private static final int MODE_MISSILE = 1;
    private static final int MODE_SPEAR = 2;
    private static final int MODE_BLADE = 3;
    private static final int MODE_BEAM = 4;
    private static final int MODE_WORLD = 5;

    /**
     * Shots fired in the current hold, keyed by player UUID. It is static, so the map is shared by
     * every instance. Entries are removed only in onHoldEnd.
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

        // Register 5 modes
        addMode("Black Magic Missile");
        addMode("Black Spear");
        addMode("Black Blade");
        addMode("Black Beam");
        // Add sub-modes for mode 4 (Black Beam)
        addSubMode(MODE_BEAM, "None");
        addSubMode(MODE_BEAM, "Break Block");
        addMode("Black World");
    }

    @Override
    public boolean execute(Player player, SkillInstance instance, int modeIndex) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        // Check prerequisites
        // (Precise) Magic Power Operation + Magic Perception (or Detection)
        boolean hasPrecise = data.getSkillInstance("precise_magic_power_operation") != null
                || data.getSkillInstance("magic_power_operation") != null
                || data.hasSkill("height_of_occultism");
        // height_of_occultism satisfies both this check and the one above, so it alone unlocks the
        // skill.
        boolean hasPerception = data.getSkillInstance("magic_power_perception") != null
                || data.getSkillInstance("detection") != null
                || data.hasSkill("height_of_occultism");

        // On failure this returns before super.execute, so no cast starts and no charge is
        // tracked.
        if (!(hasPrecise && hasPerception)) {
            player.m_5661_(Component.m_237113_("§cBlack Magic requires Magic Power Operation and Magic Perception!"), true);
            return false;
        }

        // Start casting (for all modes)
        boolean result = super.execute(player, instance, modeIndex);

        // Track for charge system on server side
        if (result && player instanceof ServerPlayer sp) {
            // Charge tracking starts only after the base cast succeeded, and only for a
            // ServerPlayer.
            startMagicCharge(sp, instance, modeIndex);
        }

        return result;
    }

    @Override
    public boolean isModeUnlocked(int modeIndex, int level) {
        // Modes are 1-based. Any other index reports unlocked.
        return switch (modeIndex) {
            case MODE_MISSILE -> level >= 1;   // Missile available from Level 1
            case MODE_SPEAR -> level >= 3;   // Spear available from Level 3
            case MODE_BLADE -> level >= 4;   // Blade available from Level 4
            case MODE_BEAM -> level >= 6;   // Beam available from Level 6
            case MODE_WORLD -> level >= 8;   // World available from Level 8
            default -> true;
        };
    }

    @Override
    public int getCastingTime(int modeIndex, int level) {
        return switch (modeIndex) {
            case MODE_MISSILE -> 120;  // Missile: 120 ticks (6s max)
            case MODE_SPEAR -> 120;  // Spear: 120 ticks (6s)
            case MODE_BLADE -> 100;  // Blade: 100 ticks (5s)
            case MODE_BEAM -> 240;  // Beam: 240 ticks (12s) - beam mode
            case MODE_WORLD -> 360;  // World: 360 ticks (18s) - domain expansion
            default -> 0;
        };
    }

    @Override
    public boolean isHoldToCast(int modeIndex) {
        // Missile and Beam modes need hold-to-cast
        return modeIndex == MODE_MISSILE || modeIndex == MODE_BEAM;
    }

    /** Keep the action bar text when casting completes. */
    @Override
    public boolean shouldClearActionBarOnCastComplete(int modeIndex) {
        return false;
    }

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // A null instance counts as level 1. Level 10 spear: 400 + 500 = 900.
        int skillLevel = instance != null ? instance.getLevel() : 1;

        int baseModeCost = switch (modeIndex) {
            case MODE_MISSILE -> 50 + (skillLevel * 5);   // Missile - MP Cost: HOLD
            case MODE_SPEAR -> 400 + (skillLevel * 50);  // Spear - low skill
            case MODE_BLADE -> 450 + (skillLevel * 50);  // Blade - low skill
            case MODE_BEAM -> 500 + (skillLevel * 60);  // Beam - medium skill
            case MODE_WORLD -> 600 + (skillLevel * 60);  // World - high skill
            default -> 300;
        };

        // At level 0 or above every branch is already at least 50. The floor of 5 only matters for
        // negative levels.
        return Math.max(5, baseModeCost);
    }

    // Black Magic Missile has holding cost: (5 + Skill Lv) per tick
    public static int getBlackMissileMpCostPerTick(int skillLevel) {
        // Level 10 gives 15 MP per hold tick.
        return 5 + skillLevel;
    }

    // Per-tick holding cost formula for Black Beam: (6 + Skill Lv)
    public static int getBlackBeamMpCostPerTick(int skillLevel) {
        return 6 + skillLevel;
    }

    @Override
    public int minCastingTime(SkillInstance instance, int modeIndex, int subModeIndex, LivingEntity caster) {
        // The minimum cast time is 2 ticks whatever the mode, sub-mode or level.
        return 2; // Almost instant cast for all black magic modes
    }

    @Override
    public int getCooldown(int modeIndex, int level) {
        return switch (modeIndex) {
            case MODE_MISSILE -> 40;   // Missile: 2s
            case MODE_SPEAR -> 50;   // Spear
            case MODE_BLADE -> 50;   // Blade
            case MODE_BEAM -> 80;   // Beam
            case MODE_WORLD -> 200;  // World: 10s
            default -> 40;
        };
    }

    @Override
    public int getBaseCost() { return -1; }

    @Override
    public float getBaseGain() { return 15.0f; }

    @Override
    public float getBaseExp() { return 120.0f; }

    @Override
    public float getGrowthRate() { return 1.6f; }

    @Override
    public float getDifficultyModifier() { return 1.35f; } // Tier 3 difficulty

    @Override
    public float getTypeModifier() { return 1.3f; }

    public float calculateActionImpact(int modeIndex) {
        // Tier 3 skill - high impact
        float base = 1.0f + (modeIndex * 0.25f);
        // Mode 2 gives 1.5, mode 3 gives 1.75 and mode 5 gives 2.25. The 3.0 cap would only apply
        // from index 8.
        return Math.min(base, 3.0f);
    }

    protected int applyTitleBonus(int baseExp, Player player) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return baseExp;

        float bonus = 1.0f;
        // Ruler of Wisdom title: +10% EXP
        if (data.hasTitle("Ruler of Wisdom")) {
            bonus += 0.10f;
        }

        // Bonuses add to 1.0 before multiplying. Spear: round(15 × 1.5) = 23, and with the title
        // round(23 × 1.1) = 25.
        return Math.round(baseExp * bonus);
    }

    /**
     * Called every tick during casting period.
     */
    @Override
    public void onCastingTick(Player player, int level, int modeIndex) {
        // Slow the caster during casting - stronger for higher modes
        int amplifier = Math.max(0, (modeIndex - 1) / 2);
        // Integer division gives amplifier 0 for modes 1–2, 1 for modes 3–4 and 2 for mode 5. The
        // 5-tick duration is renewed every tick, so the effect ends shortly after casting stops.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, amplifier, false, false, false));
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Nothing to do per tick
    }

    /**
     * Called every tick while holding right-click after cast completes (server only).
     * - Mode 1 (Missile): Sends multiple missiles
     * - Mode 4 (Beam): Keeps the beam following the player's aim
     */
    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        if (modeIndex == MODE_MISSILE) {
            // Black Magic Missile - fires missiles while holding
            SkillInstance inst = SpiderCapability.getSpiderData(player)
                    .map(data -> data.getSkillInstance("black_magic"))
                    .orElse(null);
            if (inst == null) return;

            int skillLevel = inst.getLevel();

            // Check shot limit
            int shotCount = MISSILE_COUNTER.getOrDefault(player.m_20148_(), 0);
            // The cap is checked before the MP drain, so no MP is taken once 10 missiles are out.
            // onHoldEnd removes the counter entry, so the next hold starts from 0.
            if (shotCount >= 10) {
                inst.clearCasting();
                onHoldEnd(player, level, modeIndex);
                return;
            }

            // Check MP - continuous drain while holding
            int mpCost = getBlackMissileMpCostPerTick(skillLevel);
            PlayerSpiderData playerData = SpiderCapability.get(player);
            int currentMagic = playerData != null ? playerData.getMagic() : 0;

            // Out of MP: stop casting
            final int finalMpCost = mpCost;
            // A one-element array lets the lambda report failure. If no spider data is present,
            // the flag stays false, so the hold goes on with no MP taken this tick.
            final boolean[] mpFailed = {false};
            SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
                if (!spiderData.consumeMP(finalMpCost)) {
                    mpFailed[0] = true;
                }
            });
            if (mpFailed[0]) {
                player.m_5661_(Component.m_237113_("§cNot enough MP to maintain Black Magic Missile!"), true);
                // Force clear casting state
                inst.clearCasting();
                onHoldEnd(player, level, modeIndex);
                return;
            }

            // Fire missile every 5 ticks (4 per second)
            if (player.f_19797_ % 5 == 0) {
                // Track shot count
                MISSILE_COUNTER.put(player.m_20148_(), shotCount + 1);

                // Homing target: raycast first, then nearest living entity within 30 blocks
                float baseDamage = 500 + (skillLevel * 30);
                // Apply charge damage if available - use unified system
                float chargeDamage = inst.getChargedTotalDamage();
                // Charged damage replaces the base value; it is not added to it. Zero or less
                // falls back to the base. Level 10 base: 500 + 300 = 800.
                float damage = chargeDamage > 0 ? chargeDamage : baseDamage;

                // Aim along the player's view
                Vec3 eyePos = player.m_20299_(1.0f);
                Vec3 lookVec = player.m_20252_(1.0f);

                // The target may be null. The missile is still spawned and fired straight along
                // the look direction.
                LivingEntity target = findMissileTarget(player, eyePos, lookVec, 30.0);

                // Create and fire the missile
                BlackMagicMissileEntity missile =
                        new BlackMagicMissileEntity(
                                player.m_9236_(), player, damage, 2.5f, target);
                
                // Spawn at eye level
                missile.m_146884_(eyePos);
                // Force exact forward direction
                Vec3 shootDir = lookVec;
                // Speed 2.5 along the look vector with zero spread, so the shot leaves exactly
                // where the player aims.
                missile.m_6686_(shootDir.f_82479_, shootDir.f_82480_, shootDir.f_82481_, 2.5f, 0.0f); // Velocity 2.5f with 0 inaccuracy
                
                player.m_9236_().m_7967_(missile);
            }

            // Keep the caster slowed while holding
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 0, false, false, false));

            // Add experience
            if (inst != null) {
                inst.addExperience(1, player);
            }
        } else if (modeIndex == MODE_BEAM) {
            // Black Beam - Server-side beam damage
            // Get skill instance
            SkillInstance inst = SpiderCapability.getSpiderData(player)
                    .map(data -> data.getSkillInstance("black_magic"))
                    .orElse(null);

            if (inst == null) {
                // No skill instance - stop cannon
                DarkWorldSkillData.stopCannon(player.m_20148_());
                syncToNearby(player);
                return;
            }

            // Check MP for beam
            PlayerSpiderData beamData = SpiderCapability.get(player);
            int currentBeamMagic = beamData != null ? beamData.getMagic() : 0;

            // Consume 1/20 of the mode's MP cost every tick
            int mpCost = getMpCost(inst, modeIndex);
            float mpPerTick = mpCost / 20.0f;

            final boolean[] beamMpFailed = {false};
            SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
                // The per-tick cost is truncated to int, with a floor of 1. Level 10: getMpCost =
                // 500 + 600 = 1100, and 1100 / 20 = 55 MP per tick. Level 1: 560 / 20 = 28.
                if (!spiderData.consumeMP((int) Math.max(1, mpPerTick))) {
                    beamMpFailed[0] = true;
                }
            });
            if (beamMpFailed[0]) {
                player.m_5661_(Component.m_237113_("§cNot enough MP to maintain Black Beam!"), true);
                DarkWorldSkillData.stopCannon(player.m_20148_());
                syncToNearby(player);
                return;
            }

            // Calculate beam direction from player's look
            Vec3 eyePos = player.m_146892_();
            Vec3 lookVec = player.m_20154_();

            // Calculate damage - apply charge damage if available
            int skillLevel = inst.getLevel();
            float baseDamage = 600 + (skillLevel * 40);
            // Use unified charge damage system
            float chargeDamage = inst.getChargedTotalDamage();
            // Level 10 base: 600 + 400 = 1000, used whenever the charged total is not positive.
            float damage = chargeDamage > 0 ? chargeDamage : baseDamage;

            // Update the beam position/direction each tick for smooth following
            DarkWorldSkillData.updateCannon(player.m_20148_(), eyePos, lookVec, damage);
            syncToNearby(player);

            // Sub-mode 1: Break Block — destroy blocks along the beam path
            int subMode = inst.getSubModeIndex();
            // Sub-mode index 1 is "Break Block", the second sub-mode registered for mode 4. Index
            // 0 is "None".
            if (subMode == 1 && player.m_9236_() instanceof ServerLevel serverLevel) {
                // Only break blocks every 3 ticks to avoid unnecessary iteration
                if (player.f_19797_ % 3 == 0) {
                    // Block breaking runs only every third tick, over 80 blocks of length and a
                    // radius of 2.
                    breakBlocksInBeam(serverLevel, eyePos, lookVec, 80.0, 2.0);
                }
            }

            // Add experience for beam usage
            if (inst != null) {
                inst.addExperience(1, player);
            }

            // Keep the caster slowed while beaming
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 1, false, false, false));
        }
    }

    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        // Clear shot counter
        MISSILE_COUNTER.remove(player.m_20148_());

        // Stop cannon if this was beam mode
        if (!player.m_9236_().f_46443_) {
            // The counter is cleared on both sides for any mode. The cannon is stopped only on the
            // server and only for the beam.
            if (modeIndex == MODE_BEAM) {
                DarkWorldSkillData.stopCannon(player.m_20148_());
                syncToNearby(player);
            }
        }
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        if (player == null || player.m_9236_().m_5776_()) {
            return false;
        }

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        Level level = player.m_9236_();
        int skillLevel = instance != null ? instance.getLevel() : 1;

        // Mode 1 (Missile) and Mode 4 (Beam) handle MP consumption in onHoldTick — skip one-time consumption
        if (modeIndex != MODE_MISSILE && modeIndex != MODE_BEAM) {
            if (!super.consumeResources(player, instance, modeIndex)) {
                return false;
            }
        }

        switch (modeIndex) {
            case MODE_MISSILE -> {
                // Missile mode - missiles are fired in onHoldTick, MP cost deducted per-tick there
                return true;
            }
            case MODE_SPEAR -> {
                // Black Spear (Tier 3)
                executeBlackSpear(player, level, skillLevel, instance);
                syncToNearby(player);
                return true;
            }
            case MODE_BLADE -> {
                // Black Blade - cutting wave (Tier 3)
                executeBlackBlade(player, level, skillLevel, instance);
                syncToNearby(player);
                return true;
            }
            case MODE_BEAM -> {
                // Beam mode - start continuous beam
                Vec3 eyePos = player.m_146892_();
                Vec3 lookVec = player.m_20154_();

                PlayerSpiderData playerData = SpiderCapability.get(player);
                int magic = playerData != null ? playerData.getMagic() : 0;
                float baseDamage = 600 + (skillLevel * 40);

                // Start black beam using the game logic system
                DarkWorldSkillData.startCannon(player.m_20148_(), eyePos, lookVec, 60, baseDamage);

                // Sync to all nearby players
                syncToNearby(player);

                return true;
            }
            case MODE_WORLD -> {
                // Black World - domain expansion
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
     * Mode 2: Black Spear
     * Spear projectile launched in the looked direction.
     * Damage: 1500 + (Level x 50)
     */
    private void executeBlackSpear(Player player, Level level, int skillLevel, SkillInstance instance) {
        PlayerSpiderData data = SpiderCapability.get(player);
        int magic = data != null ? data.getMagic() : 0;

        // Calculate damage - Tier 3 skill
        float baseDamage = 1500 + (skillLevel * 50);
        // Use unified charge damage system
        float chargeDamage = instance != null ? instance.getChargedTotalDamage() : 0;
        float damage = chargeDamage > 0 ? chargeDamage : baseDamage;

        // Calculate exact forward direction from player's look
        Vec3 eyePos = player.m_20299_(1.0f);
        Vec3 lookVec = player.m_20252_(1.0f);
        
        // Create spear entity
        BlackSpearEntity spear = 
                new BlackSpearEntity(
                        level, player, damage, 2.5f); // Spear velocity 2.5f (same as missile)
        
        // Spawn at eye level
        spear.m_146884_(eyePos);
        // Force forward trajectory
        spear.m_6686_(lookVec.f_82479_, lookVec.f_82480_, lookVec.f_82481_, 2.5f, 0.0f);
        // Both angles come from the look vector in degrees: atan2(-x, z) and asin(-y). Looking
        // along +Z gives 0 for the first. Looking straight down (y = -1) gives 90 for the second.
        spear.m_146922_((float)(Math.atan2(-lookVec.f_82479_, lookVec.f_82481_) * (180D / Math.PI)));
        spear.m_146926_((float)(Math.asin(-lookVec.f_82480_) * (180D / Math.PI)));
        
        level.m_7967_(spear);

        // Award EXP and show message
        int expGain = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(MODE_SPEAR)), player);
        if (instance != null) {
            instance.addExperience(expGain, player);
        }

        player.m_5661_(Component.m_237113_("§8Black Spear launched!").m_130940_(ChatFormatting.DARK_PURPLE), true);
    }

    /**
     * Mode 3: Black Blade
     * Massive dark cutting wave.
     * Damage: 2500 + (Level x 100)
     * Uses DarkSlashEntity
     */
    private void executeBlackBlade(Player player, Level level, int skillLevel, SkillInstance instance) {
        PlayerSpiderData data = SpiderCapability.get(player);
        int magic = data != null ? data.getMagic() : 0;

        // Calculate damage - Tier 3 skill
        float baseDamage = 2500 + (skillLevel * 100);
        // Use unified charge damage system
        float chargeDamage = instance != null ? instance.getChargedTotalDamage() : 0;
        float damage = chargeDamage > 0 ? chargeDamage : baseDamage;

        // Aim along the player's view
        Vec3 eyePos = player.m_20299_(1.0f);
        Vec3 lookVec = player.m_20252_(1.0f);
        
        // Create dark slash entity
        DarkSlashEntity slash =
                new DarkSlashEntity(
                        level, player, damage, lookVec);
        level.m_7967_(slash);

        // Award EXP and show message
        int expGain = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(MODE_BLADE)), player);
        if (instance != null) {
            instance.addExperience(expGain, player);
        }

        player.m_5661_(Component.m_237113_("§8Black Blade slashes forward!").m_130940_(ChatFormatting.DARK_PURPLE), true);
    }

    /**
     * Mode 5: Black World
     * Area of Effect ability with large range.
     * Range: 50 block radius
     * Damage: Dark magic damage
     */
    private void executeBlackWorld(Player player, Level level, int skillLevel, SkillInstance instance) {
        PlayerSpiderData data = SpiderCapability.get(player);
        int magic = data != null ? data.getMagic() : 0;

        // Calculate area damage - Tier 3 skill
        float baseDamage = 200 + (skillLevel * 15);
        // Use unified charge damage system
        float chargeDamage = instance != null ? instance.getChargedTotalDamage() : 0;
        float damage = chargeDamage > 0 ? chargeDamage : baseDamage;

        // Domain radius
        int radius = 50;

        // Domain duration (base + skill * 30)
        int durationTicks = 300 + (skillLevel * 30);

        // Add the dark field to game logic handler
        DarkWorldSkillData.addField(
                player.m_20148_(),
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                radius,
                durationTicks,
                damage,
                player.m_9236_().m_46472_()
        );

        // Award EXP and show message
        int expGain = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(MODE_WORLD)), player);
        if (instance != null) {
            instance.addExperience(expGain, player);
        }

        player.m_5661_(Component.m_237113_("§8Black World engulfs the area!").m_130940_(ChatFormatting.DARK_PURPLE), true);
    }

    /**
     * Removes all blocks within a beam path from the player.
     * Iterates along the beam vector at 0.8-block intervals, collecting blocks within a sphere around each point.
     * Blocks with a block entity are destroyed with drops; others are simply replaced with air.
     */
    private void breakBlocksInBeam(ServerLevel level, Vec3 origin, Vec3 direction, double range, double radius) {
        // Spheres around sample points 0.8 apart overlap heavily. The set keeps each position
        // once, so no block is looked up or broken twice.
        Set<BlockPos> blocksToBreak = new HashSet<>();
        double radiusSq = radius * radius;
        double step = 0.8;

        // Sampling starts at t = 1.0, but a radius-2 sphere there still reaches 1 block behind the
        // origin. With range 80 and step 0.8 there are about 99 sample points. t is in blocks only
        // if direction has unit length.
        for (double t = 1.0; t < range; t += step) {
            Vec3 center = origin.m_82549_(direction.m_82490_(t));
            // The floor/ceil box is only a bound. The sphere test below decides inclusion using
            // block centres (+0.5).
            int minX = (int) Math.floor(center.f_82479_ - radius);
            int maxX = (int) Math.ceil(center.f_82479_ + radius);
            int minY = (int) Math.floor(center.f_82480_ - radius);
            int maxY = (int) Math.ceil(center.f_82480_ + radius);
            int minZ = (int) Math.floor(center.f_82481_ - radius);
            int maxZ = (int) Math.ceil(center.f_82481_ + radius);

            for (int bx = minX; bx <= maxX; bx++) {
                for (int by = minY; by <= maxY; by++) {
                    for (int bz = minZ; bz <= maxZ; bz++) {
                        double dx = bx + 0.5 - center.f_82479_;
                        double dy = by + 0.5 - center.f_82480_;
                        double dz = bz + 0.5 - center.f_82481_;
                        // Squared comparison avoids a square root. Radius 2 gives radiusSq 4.
                        if (dx * dx + dy * dy + dz * dz <= radiusSq) {
                            blocksToBreak.add(new BlockPos(bx, by, bz));
                        }
                    }
                }
            }
        }

        // Break blocks — destroyBlock for blocks with a block entity, setBlock to air otherwise
        BlockState airState = Blocks.f_50016_.m_49966_();
        for (BlockPos pos : blocksToBreak) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) continue;
            // Skip bedrock, barrier, labyrinth blocks
            if (state.m_60713_(Blocks.f_50752_)
                    || state.m_60713_(BlockRegistry.ELROE_LABYRINTH_ENTRANCE.get())
                    || state.m_60713_(BlockRegistry.ELROE_LABYRINTH_EXIT.get())
                    || state.m_60713_(Blocks.f_50375_)) {
                continue;
            }
            // Skip unbreakable blocks (negative hardness)
            if (state.m_60800_(level, pos) < 0) {
                continue;
            }
            if (state.m_155947_()) {
                level.m_46961_(pos, true); // drops items for storage blocks
            } else {
                // Flag 3 is 1 | 2, neighbour update plus client notification.
                level.m_7731_(pos, airState, 3);
            }
        }
    }

    /**
     * Synchronizes the current dark magic state to all players within 64 blocks.
     * This ensures that beam and domain effects are visible to everyone nearby.
     */
    private void syncToNearby(Player player) {
        if (player.m_9236_().m_5776_()) return;
        DarkMagicSyncPacket packet = new DarkMagicSyncPacket();
        ServerPlayer sp = (ServerPlayer) player;
        // One packet is built and sent to every player strictly under 64 blocks away, the caster
        // included.
        for (ServerPlayer target : sp.m_20194_().m_6846_().m_11314_()) {
            if (target.m_9236_() == player.m_9236_() && target.m_20270_(player) < 64.0) {
                NetworkManager.sendToPlayer(target, packet);
            }
        }
    }

    /**
     * Finds the target for a black magic missile.
     * First does a raycast along the line of sight to find entities directly in front.
     * If no entity is directly hit, searches for the nearest living entity within the given radius.
     */
    private static LivingEntity findMissileTarget(Player player, Vec3 eyePos, Vec3 lookVec, double radius) {
        Level level = player.m_9236_();

        // 1. Raycast along the line of sight to find directly targeted entity
        HitResult hitResult = level.m_45547_(new ClipContext(
                eyePos,
                eyePos.m_82549_(lookVec.m_82490_(radius)),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        Vec3 clipEnd = hitResult.m_82450_();
        EntityHitResult aimedHit = ProjectileUtil.m_37287_(player, eyePos, clipEnd,
                player.m_20191_().m_82369_(lookVec.m_82490_(radius)).m_82400_(1.0),
                e -> e instanceof LivingEntity && e != player, eyePos.m_82557_(clipEnd));
        if (aimedHit != null) {
            hitResult = aimedHit;
        }

        // The ray ends on the first living entity before any block, else on a block or nothing.
        // Only an entity hit that is alive and not the caster is returned. Otherwise the search
        // falls through to the nearest-entity scan.
        if (hitResult.m_6662_() == HitResult.Type.ENTITY && hitResult instanceof EntityHitResult entityHit) {
            if (entityHit.m_82443_() instanceof LivingEntity living) {
                if (living.m_6084_() && !living.m_21224_() && living != player) {
                    return living;
                }
            }
        }

        // 2. If no direct hit, find the nearest living entity within the radius
        AABB searchBox = player.m_20191_().m_82400_(radius);
        List<LivingEntity> entities = level.m_6443_(
                LivingEntity.class,
                searchBox,
                e -> e.m_6084_() && !e.m_21224_() && e != player
        );

        LivingEntity nearest = null;
        // Starting at radius squared means only entities strictly closer than the radius are
        // chosen. The inflated box reaches about √3 × 30 at its corners, and those far corners are
        // filtered out here.
        double minDistSq = radius * radius;

        // Distance is measured from the player, not from the eye or the ray.
        for (LivingEntity entity : entities) {
            double distSq = player.m_20280_(entity);
            // Strict less-than means a tie keeps the entity that came first in the list.
            if (distSq < minDistSq) {
                minDistSq = distSq;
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
        return List.of(
                "Black magic skill with 5 modes (Tier 3)",
                "  • Requires: Precise Magic Power Operation + Magic Perception (or Detection)",
                "  • Evolution of Dark Magic",
                "",
                "Mode 1 - Black Magic Missile: Rapid-fire homing dark projectiles (Hold to cast)",
                "  • MP Cost: (" + getBlackMissileMpCostPerTick(1) + "-" + (5 + 10) + " per tick)",
                "  • Damage: (500 + level * 30) per missile (Dark)",
                "  • Fires every 5 ticks, max 10 missiles",
                "  • Missiles home toward target (raycast or nearest enemy in 30 blocks)",
                "  • Casting time: 120 ticks (6s)",
                "",
                "Mode 2 - Black Spear: Ground spike under target",
                "  • MP Cost: (400 + level * 50)",
                "  • Casting time: 120 ticks (6s)",
                "  • Damage: (1500 + level * 50) (Piercing)",
                "  • Range: 20 blocks",
                "  • Level required: 3",
                "",
                "Mode 3 - Black Blade: Massive dark cutting wave",
                "  • MP Cost: (450 + level * 50)",
                "  • Casting time: 100 ticks (5s)",
                "  • Damage: (2500 + level * 100) (Cutting)",
                "  • Level required: 4",
                "",
                "Mode 4 - Black Beam: Destruction beam (Hold to cast)",
                "  • MP Cost: ((500 + level * 60)) / 20 per tick",
                "  • Damage: (600 + level * 40) per tick (Dark)",
                "  • Range: 80 blocks, 8 block radius",
                "  • Casting time: 240 ticks (12s)",
                "  • Sub-modes: None (default), Break Block (destroys blocks)",
                "  • Level required: 6",
                "",
                "Mode 5 - Black World: Domain expansion",
                "  • MP Cost: (600 + level * 60)",
                "  • Casting time: 360 ticks (18s)",
                "  • Damage: (200 + level * 15) per tick (Dark)",
                "  • Radius: 50 blocks (100m diameter)",
                "  • Duration: 300 + level * 30 ticks",
                "  • Applies Darkness + Blindness + Slowness III",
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

    // ===== UNIFIED CHARGE DAMAGE SYSTEM OVERRIDES =====

    @Override
    public boolean supportsCharging() {
        return true; // Tier 3 skill - charging enabled
    }

    @Override
    public float getBaseDamageForCharge(SkillInstance instance, int modeIndex) {
        int skillLevel = instance != null ? instance.getLevel() : 1;
        return switch (modeIndex) {
            // These formulas repeat the inline base damage in onHoldTick and the execute methods.
            // Change both places together. Level 10 gives missile 800, spear 2000, blade 3500,
            // beam 1000 and world 350.
            case MODE_MISSILE -> 500.0f + (skillLevel * 30.0f);
            case MODE_SPEAR -> 1500.0f + (skillLevel * 50.0f);
            case MODE_BLADE -> 2500.0f + (skillLevel * 100.0f);
            case MODE_BEAM -> 600.0f + (skillLevel * 40.0f);
            case MODE_WORLD -> 200.0f + (skillLevel * 15.0f);
            default -> 500.0f + (skillLevel * 30.0f);
        };
    }

    @Override
    public int getBaseMpCostForCharge(SkillInstance instance, int modeIndex) {
        int skillLevel = instance != null ? instance.getLevel() : 1;
        return switch (modeIndex) {
            // Same formula as getBlackMissileMpCostPerTick.
            case MODE_MISSILE -> 5 + skillLevel;
            // This matches the beam's per-tick charge in onHoldTick: level 10 gives 55, and the
            // floor is 1.
            case MODE_BEAM -> Math.max(1, (int) ((500 + skillLevel * 60) / 20.0f));
            default -> getMpCost(instance, modeIndex);
        };
    }
}
