/*
 * Defines a dinosaur-race monster that lives in packs tied together by a shared pack UUID. The
 * spawn-setup override gives the new mob a fresh pack id, adds two lower-level packmates next to
 * it and rolls its own level. Packmates counted within 12 blocks feed getCooperationBonus and
 * PackStayGoal, which walks a straggler toward its nearest packmate. The server-side tick counts
 * down skill cooldowns and the attack animation timer, and it resets the DATA_ANIMATION value that
 * the animation predicate reads. Level and pack data are written to and read back from NBT.
 */
package com.aldeto.mod.core.entity.dinosaurs;

import com.aldeto.mod.core.entity.GenericAldetoMonster;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution;
import com.aldeto.mod.data.MobRegistry;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

public class ElroeRandanel extends GenericAldetoMonster {

    /**
     * Plays once; the predicate picks it while DATA_ANIMATION holds 1.
     */
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack.claw");

    public static final float RENDER_SCALE = 1.5f;

    // Pack system fields
    private UUID packId;
    /**
     * Stored and saved but not read by the packmate counting, which looks only at packId.
     */
    private int packMemberCount = 0;

    public ElroeRandanel(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 15; // xpReward
        this.m_6210_(); // refreshDimensions
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_() // baseMonsterAttributes
                .m_22268_(Attributes.f_22276_, 125.0) // MAX_HEALTH
                .m_22268_(Attributes.f_22281_, 7.8) // ATTACK_DAMAGE
                .m_22268_(Attributes.f_22279_, 0.22) // MOVEMENT_SPEED
                .m_22268_(Attributes.f_22277_, 16.0) // FOLLOW_RANGE
                .m_22268_(Attributes.f_22284_, 6.5) // ARMOR
                .m_22268_(Attributes.f_22278_, 0.0); // KNOCKBACK_RESISTANCE
    }

    @Override public int getMaxLevel()         { return 10; }
    @Override public int getSkillPointsPerLevel() { return 20; }
    @Override public int getMaxSkillPointsCap() { return 150; }

    @Override
    public String getMobEvolutionId() {
        return RandanelEvolution.ELROE_RANDANEL.getId();
    }

    @Override
    public String getMobRaceId() {
        return "dinosaur";
    }

    /** Randanel level accessor */
    public int getRandanelLevel() {
        return getMobLevel();
    }
    public void setRandanelLevel(int level) {
        // Besides setting the level, this refreshes the entity's dimensions, which a bare
        // setMobLevel call does not do.
        setMobLevel(level);
        this.m_6210_(); // refresh dimensions
    }

    // Pack system getters/setters
    public UUID getPackId() {
        return packId;
    }

    public void setPackId(UUID packId) {
        this.packId = packId;
    }

    public int getPackMemberCount() {
        return packMemberCount;
    }

    public void setPackMemberCount(int count) {
        this.packMemberCount = count;
    }

    /**
     * Worked values: 0 nearby packmates give 0; 1 gives 0.1 + 0.1 = 0.2; 2 gives 0.3; 3 or more
     * give 0.1 + 0.3 = 0.4, the highest possible result.
     */
    public float getCooperationBonus() {
        int nearbyPackmates = countNearbyPackmates();
        float baseBonus = nearbyPackmates > 0 ? 0.1f : 0.0f;
        // +10% per pack member, cap at +30%
        float skillBonus = 0.10f * Math.min(nearbyPackmates, 3);
        return baseBonus + skillBonus;
    }

    /**
     * Returns 0 when the mob has no pack; otherwise counts other Randanels sharing packId inside
     * the bounding box grown by 12 on every side, so the search area is a box rather than a sphere
     * and the mob itself is excluded.
     */
    private int countNearbyPackmates() {
        if (packId == null) return 0;

        int count = 0;
        double checkRadius = 12.0;
        List<ElroeRandanel> nearby = this.m_9236_().m_45976_(
                ElroeRandanel.class,
                this.m_20191_().m_82400_(checkRadius)
        );

        for (ElroeRandanel other : nearby) {
            if (other != this && packId.equals(other.getPackId())) {
                count++;
            }
        }

        return count;
    }

    @Override
    protected void onSpawned(ServerLevelAccessor level) {}

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                MobSpawnType spawnType, @Nullable SpawnGroupData groupData, @Nullable CompoundTag dataTag) {
        // The parent runs first and its group data is passed on unchanged; the pack fields and
        // level are then set over whatever the parent did.
        groupData = super.m_6518_(level, difficulty, spawnType, groupData, dataTag);

        // Each spawn setup starts a new pack, and packMemberCount 3 matches the leader plus the
        // two packmates spawned next.
        packId = UUID.randomUUID();
        packMemberCount = 3;

        spawnPackmates(level);

        // The bounded random draw returns 0 to 8, so the leader's level falls between 1 and 9.
        int randomLevel = 1 + level.m_213780_().m_188503_(9);
        setMobLevel(randomLevel);
        randomizeSkillPoints(randomLevel, level.m_213780_());
        loadMobSkillsFromConfig();

        return groupData;
    }

    /**
     * Adds two packmates sharing this mob's packId, placed facing the same way as the leader. They
     * are created and added directly rather than through the spawn-setup override, so they do not
     * start packs of their own.
     */
    private void spawnPackmates(ServerLevelAccessor level) {
        for (int i = 0; i < 2; i++) {
            // The offset ranges from -2 up to but not including 2, and the int cast truncates
            // toward zero, so each axis moves by -1, 0 or 1 block: a draw of 0.9 gives (0.9 - 0.5)
            // * 4 = 1.6, which becomes 1.
            double offsetX = (this.f_19796_.m_188500_() - 0.5) * 4.0;
            double offsetY = 0.0;
            double offsetZ = (this.f_19796_.m_188500_() - 0.5) * 4.0;

            BlockPos spawnPos = this.m_20183_().m_7918_(
                    (int)offsetX,
                    (int)offsetY,
                    (int)offsetZ
            );

            ElroeRandanel packmate = MobRegistry.ELROE_RANDANEL.get().m_20615_(this.m_9236_());
            if (packmate != null) {
                packmate.m_20035_(spawnPos, this.m_146908_(), this.m_146909_());
                packmate.setPackId(this.packId);
                packmate.setPackMemberCount(3);

                // Packmates roll level 1 to 3, lower than the leader's range, and get
                // applyLevelStats as well as random skill points.
                int packmateLevel = 1 + this.f_19796_.m_188503_(3);
                packmate.setMobLevel(packmateLevel);
                packmate.applyLevelStats(packmateLevel);
                packmate.randomizeSkillPoints(packmateLevel, this.f_19796_);

                this.m_9236_().m_7967_(packmate);
            }
        }
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new GenericMasterSkillGoal(this));
        // PackStayGoal outranks melee and strolling, and it claims MOVE, so the mob regroups while
        // fewer than two packmates are within 12 blocks and the nearest one is out of reach.
        this.f_21345_.m_25352_(3, new PackStayGoal(this));
        this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }


    @Override
    public void m_8119_() {
        // Parent tick first; the countdowns below run only on the server side.
        super.m_8119_();
        if (!this.m_9236_().f_46443_) {
            // Each skill cooldown drops by one per tick and stops at 0.
            for (Map.Entry<String, Integer> e : skillCooldowns.entrySet()) {
                if (e.getValue() > 0) e.setValue(e.getValue() - 1);
            }
            // When the timer reaches 0 the synced animation value returns to 0, so the predicate
            // leaves ATTACK; a timer set to 10 clears it on the tenth tick.
            if (attackAnimTicks > 0) {
                attackAnimTicks--;
                if (attackAnimTicks <= 0) {
                    this.f_19804_.m_135381_(DATA_ANIMATION, 0);
                }
            }
        }
    }

    // ── NBT ───────────────────────────────────────────────────
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("RandanelLevel", getMobLevel());
        // The pack id is written only when one exists, and the load side checks for the key before
        // reading it.
        if (packId != null) tag.m_128362_("PackId", packId);
        tag.m_128405_("PackMemberCount", packMemberCount);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("RandanelLevel")) setMobLevel(tag.m_128451_("RandanelLevel"));
        if (tag.m_128403_("PackId")) packId = tag.m_128342_("PackId");
        // Read without a presence check, so a tag without this key gives 0.
        packMemberCount = tag.m_128451_("PackMemberCount");
        // After every load, the loaded level, the evolution id and the race are copied into
        // persistent data under these keys.
        this.getPersistentData().m_128405_("KumoLevel", getMobLevel());
        this.getPersistentData().m_128359_("KumoEvolution", RandanelEvolution.ELROE_RANDANEL.getId());
        this.getPersistentData().m_128359_("KumoRace", "dinosaur");
    }

    // ── GeckoLib ──────────────────────────────────────────────
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "controller", 3, this::predicate));
    }

    private PlayState predicate(AnimationState<ElroeRandanel> state) {
        // An attack value of 1 takes priority; otherwise a small limb swing above 0.01 also counts
        // as walking, even when the entity is not flagged as moving.
        if (this.f_19804_.m_135370_(DATA_ANIMATION) == 1) return state.setAndContinue(ATTACK);
        if (state.isMoving() || state.getLimbSwingAmount() > 0.01f) return state.setAndContinue(WALK);
        return state.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override protected SoundEvent m_7515_()  { return SoundEvents.f_11944_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_11915_; }
    @Override protected SoundEvent m_5592_()      { return SoundEvents.f_11910_; }
    @Override protected void m_7355_(BlockPos pos, BlockState block) { this.m_5496_(SoundEvents.f_11992_, 0.15f, 1.0f); }

    // ════════════════════════════════════════════════════════
    //  INNER GOAL: keep pack together
    // ════════════════════════════════════════════════════════
    static class PackStayGoal extends Goal {
        /**
         * Keeps one Randanel close to its pack by pathing toward the nearest packmate.
         */
        private final ElroeRandanel mob;
        /**
         * Distance in blocks beyond which the nearest packmate counts as out of reach.
         */
        private double desiredDistance = 4.0;

        public PackStayGoal(ElroeRandanel mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        /**
         * Example: a mob whose only packmate stands 15 blocks away counts 0 within the 12-block
         * box but still finds it in the 20-block search, and 15 > 4, so the goal starts.
         */
        @Override
        public boolean m_8036_() {
            if (mob.getPackId() == null) return false;
            if (countNearbyPackmates() >= 2) return false;
            ElroeRandanel nearest = findNearestPackmate();
            return nearest != null && mob.m_20270_(nearest) > desiredDistance;
        }

        /**
         * Same count as the outer countNearbyPackmates: other mobs with the same pack id inside
         * the box grown by 12.
         */
        private int countNearbyPackmates() {
            if (mob.getPackId() == null) return 0;
            int count = 0;
            List<ElroeRandanel> nearby = mob.m_9236_().m_45976_(
                    ElroeRandanel.class, mob.m_20191_().m_82400_(12.0));
            for (ElroeRandanel other : nearby) {
                if (other != mob && mob.getPackId().equals(other.getPackId())) count++;
            }
            return count;
        }

        @Override
        public boolean m_8045_() {
            // Uses the same test as the start check, so the goal ends as soon as two packmates are
            // close or the nearest one is within 4 blocks.
            return m_8036_();
        }

        @Override
        public void m_8037_() {
            // Looks up the nearest packmate again on every tick, so the path follows a moving
            // packmate; it does nothing if none is found.
            ElroeRandanel nearest = findNearestPackmate();
            if (nearest != null) {
                double dist = mob.m_20270_(nearest);
                if (dist > desiredDistance) {
                    // Sends the mob toward the packmate at normal speed, replacing its current
                    // path on each call.
                    mob.m_21573_().m_5624_(nearest, 1.0);
                }
            }
        }

        /**
         * Searches a box grown by 20, wider than the 12 used for counting, and picks the smallest
         * straight-line distance; returns null with no pack or no packmate in range.
         */
        private ElroeRandanel findNearestPackmate() {
            if (mob.getPackId() == null) return null;
            ElroeRandanel nearest = null;
            double nearestDist = Double.MAX_VALUE;
            List<ElroeRandanel> nearby = mob.m_9236_().m_45976_(
                    ElroeRandanel.class, mob.m_20191_().m_82400_(20.0));
            for (ElroeRandanel other : nearby) {
                if (other != mob && mob.getPackId().equals(other.getPackId())) {
                    double dist = mob.m_20270_(other);
                    if (dist < nearestDist) {
                        nearestDist = dist;
                        nearest = other;
                    }
                }
            }
            return nearest;
        }
    }
}
