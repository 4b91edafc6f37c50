package com.aldeto.mod.core.skill.impl.magic;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.data.DamageTypeRegistry;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Petrifying Demon Eye - Magic skill that grants a continuous petrification gaze.
 * 
 * Mechanics:
 * - Active skill
 * - Mode 1 is hold-to-channel: a continuous gaze that damages all living entities in view
 * - MP Cost: 0.1 MP/second + 0.09 MP per level/second (continuous while held)
 * - Damage: 0.2 damage/second + 0.18 damage per level/second
 * - Range: 20 blocks, in a 70-degree FOV cone, with line of sight
 * - Cooldown starts on release or when MP runs out
 * 
 * XP: 1 per target hit each tick.
 */
public class PetrifyingDemonEyeSkill extends Skill {

    // Base values for level 1
    private static final float BASE_MP_PER_SECOND = 0.1f;
    private static final float BASE_DAMAGE_PER_SECOND = 0.2f;
    private static final float FOV_CONE_ANGLE = 70.0f;
    /**
     * RANGE limits the eye-to-eye distance. SEARCH_RADIUS only sizes the entity query box.
     */
    private static final float RANGE = 20.0f;
    private static final float SEARCH_RADIUS = 20.0f;

    /**
     * The id must match the "petrifying_demon_eye" literal used for every instance lookup in this
     * class.
     */
    public PetrifyingDemonEyeSkill() {
        super(
            "petrifying_demon_eye",
            "Petrifying Demon Eye",
            new ResourceLocation("aldeto", "textures/gui/skills/petrifying_demon_eye.png"),
            SkillType.ACTIVE,
            false,
            "Magic"
        );
    }

    @Override
    public boolean execute(Player player, SkillInstance instance, int modeIndex) {
        // Early cooldown rejection
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;
        
        SkillInstance thisInstance = data.getSkillInstance("petrifying_demon_eye");
        // The instance is read by id from the player data instead of using the one passed in.
        // Cooldown is tracked per mode.
        if (thisInstance != null && thisInstance.isOnCooldown(modeIndex)) {
            player.m_5661_(
                Component.m_237113_("Petrifying Demon Eye is on cooldown!")
                    .m_130940_(ChatFormatting.RED),
                true
            );
            return false;
        }
        
        // Run base class execute, then start the magic charge
        boolean result = super.execute(player, instance, modeIndex);
        // The charge starts only when the base execute succeeded, and only for a ServerPlayer.
        if (result && player instanceof ServerPlayer sp) {
            startMagicCharge(sp, instance, modeIndex);
        }
        return result;
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Channeling state is set only on the server and only for mode 1. Other modes report
        // failure.
        if (player == null || player.m_9236_().m_5776_()) return false;

        // Only mode 1 channels
        if (modeIndex != 1) return false;

        // Start channeling mode
        instance.startChanneling(1);

        return true;
    }

    @Override
    public boolean hasCustomActionBar() {
        return true;
    }

    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        // Server side and mode 1 only, matching isHoldToCast.
        if (player.m_9236_().f_46443_ || modeIndex != 1) return;

        PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
        if (data == null) return;

        SkillInstance instance = data.getSkillInstance("petrifying_demon_eye");
        // Without an instance, or with channeling not active (never started or already cleared),
        // no MP is spent and no damage is dealt.
        if (instance == null || !instance.isChannelingActive()) return;

        // Consume MP every tick
        float mpCostPerSecond = getMpCostPerSecond(level);
        float mpCostPerTick = mpCostPerSecond / 20.0f;
        // The fractional per-tick cost is accumulated over the player's tick count, so whole MP
        // is taken only on ticks where the running total crosses an integer.
        long tick = player.f_19797_;
        int mpToConsume = (int) (Math.floor((tick + 1) * (double) mpCostPerTick) - Math.floor(tick * (double) mpCostPerTick));

        if (mpToConsume > 0 && !data.consumeMP(mpToConsume)) {
            // Out of MP - stop channeling and start cooldown
            player.m_5661_(
                Component.m_237113_("§cNot enough MP to maintain Petrifying Demon Eye!"),
                true
            );
            // Running out of MP starts the cooldown and clears channeling here. Later hold ticks
            // then return at the channeling check.
            instance.startCooldown(getCooldown(modeIndex, level), modeIndex);
            instance.clearChanneling();
            return;
        }

        // Build FOV cone raycast
        Level level_world = player.m_9236_();
        Vec3 eyePos = player.m_20299_(1.0f);
        Vec3 lookVec = player.m_20252_(1.0f).m_82541_();
        double maxDistance = RANGE;

        // Get all living entities in range
        AABB searchArea = player.m_20191_().m_82400_(SEARCH_RADIUS);
        // The box extends 20 blocks from the bounding box, so its corners reach past RANGE. The
        // squared-distance test below trims them. The caster is excluded.
        List<LivingEntity> targets = level_world.m_6443_(
            LivingEntity.class,
            searchArea,
            entity -> entity != player && entity.m_6084_() && entity.m_6087_()
        );

        float damagePerSecond = getDamagePerSecond(level);
        float damagePerTick = damagePerSecond / 20.0f;

        // Use charged damage if > 0, otherwise base damage
        float chargedBonus = instance.getChargedTotalDamage();
        if (chargedBonus > 0) {
            // A positive charged total replaces the base damage instead of adding to it. It is
            // divided by 20 like the base rate: a total of 10 deals 0.5 each tick, or 10 per
            // second of channeling.
            damagePerTick = chargedBonus / 20.0f;
        }

        int hitCount = 0;
        // FOV_CONE_ANGLE is the full width, so targets are accepted up to 35 degrees either side
        // of the look direction.
        double maxAngleRadians = Math.toRadians(FOV_CONE_ANGLE / 2.0f);

        for (LivingEntity target : targets) {
            // Vector to target
            Vec3 targetPos = target.m_20299_(1.0f);
            Vec3 toTarget = targetPos.m_82546_(eyePos);
            // This is the squared length. It is compared with RANGE squared (400), and the 0.0001
            // floor is a distance of 0.01 blocks.
            double distance = toTarget.m_82556_();

            if (distance > maxDistance * maxDistance) continue;
            // This also keeps the normalize below away from a zero-length vector.
            if (distance < 0.0001) continue; // Too close

            // Check angle from center of cone
            Vec3 dirToTarget = toTarget.m_82541_();
            double dotProduct = lookVec.m_82526_(dirToTarget);
            // Clamped because rounding can push the dot product just past ±1, where acos returns
            // NaN. A NaN angle fails the > test, so the target would get through.
            double angleToTarget = Math.acos(Math.max(-1.0, Math.min(1.0, dotProduct)));

            if (angleToTarget > maxAngleRadians) continue;

            // Line-of-sight check (ray trace)
            BlockHitResult rayTrace = level_world.m_45547_(
                new ClipContext(
                    eyePos,
                    targetPos,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    player
                )
            );

            // If blocked, skip
            if (rayTrace.m_6662_() != HitResult.Type.MISS) continue;

            // Apply petrification damage
            DamageSource petrificationSource = DamageTypeRegistry.fromElement(
                DamageElement.PETRIFICATION,
                player,
                null
            );
            // Reached only when the ray from eye to target eye hit no block collider. Fluids and
            // other entities do not block the gaze.
            target.m_6469_(petrificationSource, damagePerTick);
            // Counted whether or not the hit actually dealt damage.
            hitCount++;
        }

        // Grant XP per target hit
        if (instance != null && hitCount > 0) {
            // XP is one per target per tick, so three targets held for one second give 60.
            instance.addExperience(hitCount, player);
        }

        // Visual feedback: display hit count
        if (hitCount > 0) {
            player.m_5661_(
                Component.m_237113_("§8[Petrifying Demon Eye] §fGazing at §e" + hitCount + " §ftargets..."),
                true
            );
        }
    }

    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_ || modeIndex != 1) return;

        PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
        if (data == null) return;

        SkillInstance instance = data.getSkillInstance("petrifying_demon_eye");
        // This does not check channeling state, so after an MP run-out, releasing calls
        // startCooldown a second time.
        if (instance != null) {
            // Start cooldown
            instance.startCooldown(getCooldown(modeIndex, level), modeIndex);

            // Clear channeling
            instance.clearChanneling();
        }
    }

    // ============ SKILL CONFIGURATION ============

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // MP cost of one second of channeling, at least 1
        int level = instance != null ? instance.getLevel() : 1;
        // Level 1 gives 0.19 and level 10 gives 1.0, so after the floor the upfront cost is 1 MP
        // at every level up to 10.
        float mpPerSecond = BASE_MP_PER_SECOND * (1.0f + (level * 0.9f));
        return (int) Math.max(1, mpPerSecond);
    }

    @Override
    public int getCooldown(int modeIndex) {
        return 100; // 5 seconds base cooldown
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
        return -1;
    }

    // ============ HOLD-TO-CAST CONFIGURATION ============

    @Override
    public boolean isHoldToCast(int modeIndex) {
        return modeIndex == 1; // Mode 1 is hold-to-channel
    }

    @Override
    public boolean supportsCharging() {
        return true;
    }

    @Override
    public float getBaseDamageForCharge(SkillInstance instance, int modeIndex) {
        // Total charge damage = damage per second at this level (1 second of channeling)
        int level = instance != null ? instance.getLevel() : 1;
        // One second of channeling at this level, e.g. 0.38 at level 1 and 2.0 at level 10.
        return getDamagePerSecond(level);
    }

    @Override
    public int getBaseMpCostForCharge(SkillInstance instance, int modeIndex) {
        // Total charge MP = MP cost per second at this level (1 second of channeling)
        return getMpCost(instance, modeIndex);
    }

    // ============ PROGRESSIVE SCALING ============

    /**
     * Get damage per second including level scaling.
     * Level 1: 0.38/s, Level 2: 0.56/s, Level 3: 0.74/s, ..., Level 10: 2.0/s
     */
    public float getDamagePerSecond(int level) {
        return BASE_DAMAGE_PER_SECOND * (1.0f + (level * 0.9f));
    }

    /**
     * Get MP cost per second including level scaling.
     * Level 1: 0.19/s, Level 2: 0.28/s, Level 3: 0.37/s, ..., Level 10: 1.0/s
     */
    public float getMpCostPerSecond(int level) {
        return BASE_MP_PER_SECOND * (1.0f + (level * 0.9f));
    }

    @Override
    public String getDescription() {
        return "A terrifying demon eye that petrifies all entities within your field of view. " +
               "Hold to channel a continuous gaze of petrification damage.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Petrification magic skill with 1 mode",
            "  \u2022 Hold to channel a continuous petrification gaze",
            "  \u2022 MP Cost: 0.1 MP/s + 0.09/s per level",
            "  \u2022 Damage: 0.2 dmg/s + 0.18/s per level",
            "  \u2022 Range: 20 blocks, 70 degree FOV cone",
            "  \u2022 Cooldown: 5 seconds",
            "",
            "Petrification Field:",
            "  \u2022 Taking petrification damage increases petrification field",
            "  \u2022 Field decays when healing",
            "  \u2022 All effects scale continuously with field value",
            "",
            "Effects:",
            "  \u2022 Sinking in water/lava (progressive)",
            "  \u2022 Fall damage scaling",
            "  \u2022 Knockback reduction (30%+ = zero knockback)",
            "  \u2022 Jump suppression (20%+ = zero jump)",
            "  \u2022 Peripheral vision overlay (stone vignette)",
            "",
            "Charge System:",
            "  \u2022 Requires Magic Power Operation or Precise",
            "  \u2022 Pour MP for bonus damage"
        );
    }
}
