package com.aldeto.mod.core.skill.impl.magic;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Petrifying Evil Eye - Hold-to-cast magic skill
 * 
 * A single-mode skill that channels a continuous petrification gaze.
 * While held, all entities within the player's field of view take ongoing petrification damage.
 * Supports magic charging with "Magic Power Operation" mastery.
 * 
 * MP Cost: 0.1 MP/s base (scales with level)
 * Damage: 0.2/s base (scales with level)
 * Cooldown: 5 seconds
 * Range: 20 blocks within a 70 degree cone
 * 
 * Damage is dealt each server tick while channeling is active, not just once on completion.
 */
public class PetrifyingEvilEyeSkill extends Skill {
    
    private static final float BASE_MP_PER_SECOND = 0.1f;
    private static final float BASE_DAMAGE_PER_SECOND = 0.2f;
    private static final float FOV_CONE_ANGLE = 70.0f; // degrees
    private static final float RANGE = 20.0f; // blocks
    private static final float SEARCH_RADIUS = 20.0f; // blocks - area to scan for entities
    
    // Fractional MP owed per player while channeling, carried between ticks
    private final Map<UUID, Float> mpDebt = new HashMap<>();
    
    public PetrifyingEvilEyeSkill() {
        super(
            "petrifying_evil_eye",
            "Petrifying Evil Eye",
            new ResourceLocation("aldeto", "textures/gui/skills/petrifying_evil_eye.png"),
            SkillType.ACTIVE,
            false,
            "Magic"
        );
    }

    @Override
    public boolean execute(Player player, SkillInstance instance, int modeIndex) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null)
            return false;

        // Cooldown is checked on the player's own stored instance
        SkillInstance thisInstance = data.getSkillInstance("petrifying_evil_eye");
        
        // Cooldown is read from the player's stored instance, not the instance passed in.
        if (thisInstance != null && thisInstance.isOnCooldown(modeIndex)) {
            player.m_5661_(Component.m_237113_("Petrifying Evil Eye is on cooldown!")
                .m_130940_(net.minecraft.ChatFormatting.RED), true);
            return false;
        }

        boolean result = super.execute(player, instance, modeIndex);
        // Charging is only started on the server side and only after the base execution succeeds.
        if (result && player instanceof ServerPlayer sp) {
            startMagicCharge(sp, instance, modeIndex);
        }
        return result;
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Only the server starts channeling. A null player or the client side gives false.
        if (player == null || player.m_9236_().m_5776_())
            return false;

        // Only mode 1 exists. Any other mode index fails.
        switch (modeIndex) {
            case 1 -> {
                // Start channeling - the actual damage is handled in onHoldTick
                instance.startChanneling(1);
                return true;
            }
            default -> {
                return false;
            }
        }
    }
    
    @Override
    public boolean hasCustomActionBar() {
        return true;
    }
    
    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().m_5776_()) return;
        
        // Only mode 1 is a hold-to-cast continuous effect
        if (modeIndex != 1) return;
        
        PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
        if (data == null) return;
        
        SkillInstance instance = data.getSkillInstance("petrifying_evil_eye");
        // Ticks do nothing until completeExecution has started channeling for mode 1.
        if (instance == null || !instance.isChannelingActive()) return;
        
        // MP is consumed per tick (MP cost is per second, so divide by 20 for per-tick)
        float mpCostPerSecond = getMpCostPerSecond(level);
        // At level 10 this is 1.0 / 20 = 0.05. The fraction is carried between ticks and whole
        // MP is taken once it has built up.
        float mpCostPerTick = mpCostPerSecond / 20.0f;
        
        // Consume MP each tick
        float mpOwed = mpDebt.getOrDefault(player.m_20148_(), 0.0f) + mpCostPerTick;
        int mpToConsume = (int) mpOwed;
        mpDebt.put(player.m_20148_(), mpOwed - mpToConsume);
        if (mpToConsume > 0 && !data.consumeMP(mpToConsume)) {
            mpDebt.remove(player.m_20148_());
            // Not enough MP - stop channeling
            player.m_5661_(Component.m_237113_(
                "§cNot enough MP to maintain Petrifying Evil Eye!"
            ), true);
            // Running dry ends the channel the same way as releasing it: cooldown first, then
            // channeling is cleared so later ticks return at the channeling check.
            instance.startCooldown(getCooldown(modeIndex, level), modeIndex);
            instance.clearChanneling();
            return;
        }
        
        // Find and damage entities in the FOV cone
        net.minecraft.world.level.Level levelWorld = player.m_9236_();
        net.minecraft.world.phys.Vec3 eyePos = player.m_20299_(1.0f);
        net.minecraft.world.phys.Vec3 lookVec = player.m_20252_(1.0f).m_82541_();
        
        net.minecraft.world.phys.AABB searchArea = player.m_20191_().m_82400_(SEARCH_RADIUS);
        List<net.minecraft.world.entity.LivingEntity> targets = levelWorld.m_6443_(
            net.minecraft.world.entity.LivingEntity.class,
            searchArea,
            entity -> entity != player && entity.m_6084_() && entity.m_6087_()
        );
        
        // Calculate per-tick damage
        float damagePerSecond = getDamagePerSecond(level);
        // At level 1, 0.38 damage/s gives 0.019 per tick. At level 10, 2.0 damage/s gives 0.1 per
        // tick.
        float damagePerTick = damagePerSecond / 20.0f;
        
        // If charged, use charged total boosted damage directly (mastery multipliers already applied during charge)
        float chargedBonus = instance.getChargedTotalDamage();
        // A charged total replaces the level-based damage rather than adding to it, and is spread
        // evenly over 20 ticks.
        if (chargedBonus > 0.0f) {
            // Divide by 20 (ticks per second) to get per-tick damage
            damagePerTick = chargedBonus / 20.0f;
        }
        
        int hitCount = 0;
        // The 70 degree cone is measured as 35 degrees either side of the look vector.
        double maxAngleRadians = Math.toRadians(FOV_CONE_ANGLE / 2.0);
        
        for (net.minecraft.world.entity.LivingEntity target : targets) {
            net.minecraft.world.phys.Vec3 targetPos = target.m_20299_(1.0f);
            net.minecraft.world.phys.Vec3 toTarget = targetPos.m_82546_(eyePos);
            double distanceSq = toTarget.m_82556_();
            
            // The search box is a cube, so its corners reach past 20 blocks; this trims hits to a
            // 20-block sphere (400 squared). Near-zero offsets are skipped because they cannot be
            // normalized into a direction.
            if (distanceSq > RANGE * RANGE || distanceSq < 0.0001) continue;
            
            net.minecraft.world.phys.Vec3 dirToTarget = toTarget.m_82541_();
            // Rounding can push the dot product of two unit vectors just outside [-1, 1], where
            // acos returns NaN; the clamp keeps the angle a real number.
            double angleToTarget = Math.acos(Math.max(-1.0, Math.min(1.0, lookVec.m_82526_(dirToTarget))));
            
            if (angleToTarget > maxAngleRadians) continue;
            
            // Check line of sight
            net.minecraft.world.phys.BlockHitResult rayTrace = levelWorld.m_45547_(
                new net.minecraft.world.level.ClipContext(
                    eyePos,
                    targetPos,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE,
                    player
                )
            );
            
            // MISS means no block collider lies between the two eye positions. Fluids are ignored
            // and entities do not block the gaze.
            if (rayTrace.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS) {
                // Apply petrification damage for this tick
                net.minecraft.world.damagesource.DamageSource source = 
                    com.aldeto.mod.data.DamageTypeRegistry.fromElement(
                        com.aldeto.mod.core.logic.DamageElement.PETRIFICATION, 
                        player, 
                        null
                    );
                // Damage is applied every tick to each visible target, so a target takes the full
                // per-second amount only if it stays in the cone for 20 ticks.
                target.m_6469_(source, damagePerTick);
                hitCount++;
            }
        }
        
        // Gain experience per target hit this tick
        if (instance != null && hitCount > 0) {
            // Experience is one per target hit per tick, so it grows with both target count and
            // channel time.
            instance.addExperience(hitCount, player);
        }
        
        // Show action bar message (overwrites previous)
        if (hitCount > 0) {
            player.m_5661_(Component.m_237113_(
                "§8[Petrifying Evil Eye] §fGazing at §e" + hitCount + " §ftargets..."
            ), true);
        }
    }
    
    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        // Server-side only
        if (player.m_9236_().m_5776_()) return;
        
        // Only mode 1 handles hold end
        if (modeIndex != 1) return;
        
        mpDebt.remove(player.m_20148_());
        
        PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
        if (data == null) return;
        
        SkillInstance instance = data.getSkillInstance("petrifying_evil_eye");
        if (instance != null) {
            // Just start cooldown - the per-tick damage was already dealt
            instance.startCooldown(getCooldown(modeIndex, level), modeIndex);
            // Clearing channeling stops onHoldTick from dealing further damage.
            instance.clearChanneling();
        }
    }
    
    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // MP cost is per second for this skill
        int level = instance != null ? instance.getLevel() : 1;
        // Level 1 gives 0.19 and level 10 gives 1.0; the floor and the int cast make the cost 1
        // for all levels up to 10.
        float mpPerSecond = BASE_MP_PER_SECOND * (1.0f + level * 0.9f);
        return (int) Math.max(1.0f, mpPerSecond);
    }

    @Override
    public int getCooldown(int modeIndex) {
        // 100 ticks at 20 ticks per second is 5 seconds.
        return 100; // 5 seconds
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public float getBaseGain() {
        return 8.0f;
    }

    @Override
    public int getBaseCost() {
        return 100;
    }
    
    @Override
    public boolean isHoldToCast(int modeIndex) {
        // Only mode 1 is hold-to-cast
        return modeIndex == 1;
    }
    
    @Override
    public boolean supportsCharging() {
        return true;
    }
    
    /**
     * Charging works from the per-second damage. onHoldTick divides the charged total by 20 to get
     * a per-tick amount.
     */
    @Override
    public float getBaseDamageForCharge(SkillInstance instance, int modeIndex) {
        // Damage is per-second for this skill, not per-charge
        // But we return the per-second damage for charging calculations
        return getDamagePerSecond(instance != null ? instance.getLevel() : 1);
    }
    
    @Override
    public int getBaseMpCostForCharge(SkillInstance instance, int modeIndex) {
        return getMpCost(instance, modeIndex);
    }
    
    /**
     * Get damage per second for continuous channeling.
     */
    public float getDamagePerSecond(int level) {
        // Level 1 gives 0.2 × 1.9 = 0.38 damage/s, and level 10 gives 0.2 × 10 = 2.0 damage/s.
        return BASE_DAMAGE_PER_SECOND * (1.0f + level * 0.9f);
    }
    
    /**
     * Get MP cost per second for continuous channeling.
     * MP accrues each tick (1/20 of this value) and is consumed in whole points.
     */
    public float getMpCostPerSecond(int level) {
        // Reaches 1.0 MP/s at level 10
        return BASE_MP_PER_SECOND * (1.0f + level * 0.9f);
    }

    @Override
    public String getDescription() {
        return "A cursed evil eye that petrifies all entities within your field of view. " +
               "Hold to channel a continuous gaze of petrification damage.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Petrification magic skill with 1 mode",
            "  • Hold to channel a continuous petrification gaze",
            "  • MP Cost: 0.1 MP/s + 0.09/s per level",
            "  • Damage: 0.2 dmg/s + 0.18/s per level",
            "  • Range: 20 blocks, 70 degree FOV cone",
            "  • Cooldown: 5 seconds",
            "",
            "Petrification Field:",
            "  • Taking petrification damage increases petrification field",
            "  • Field decays when healing",
            "  • All effects scale continuously with field value",
            "",
            "Effects:",
            "  • Sinking in water/lava (progressive)",
            "  • Fall damage scaling",
            "  • Knockback reduction (30%+ = zero knockback)",
            "  • Jump suppression (20%+ = zero jump)",
            "  • Peripheral vision overlay (stone vignette)",
            "",
            "Charge System:",
            "  • Requires Magic Power Operation or Precise",
            "  • Pour MP for bonus damage"
        );
    }
}
