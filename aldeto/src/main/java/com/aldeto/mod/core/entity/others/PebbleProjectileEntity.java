/*
 * Flies a pebble on the server that falls under gravity and steps along its velocity each tick. It
 * damages each living entity it touches once and passes through them rather than stopping. Flight
 * ends when the ray to the next position meets a block or when the age limit passes. Both endings
 * award experience from the hit and kill counters and then remove the entity. Those counters and
 * the hit set are filled during ticks and read only by awardSkillExp.
 */
package com.aldeto.mod.core.entity.others;

import com.aldeto.mod.core.entity.StatManagerBypass;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.data.MobRegistry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

// Pebble Projectile - fired by Earth Wyrm skill
/**
 * Pebble Projectile — fired by the Earth Wyrm skill.
 */
public class PebbleProjectileEntity extends Projectile {

    private float damage = 1.0F;
    /**
     * The bounding box is grown by this amount on every side when searching for targets, so a
     * bigger pebble hits from farther away. Half of it sets the particle spread.
     */
    private float pebbleSize = 0.3F; // size for particles and hit box
    /**
     * At 20 ticks per second, 120 is six seconds. Removal happens on the first tick where the age
     * exceeds the limit, which is tick 121.
     */
    private int maxTicks = 120; // removed after 6 seconds
    /**
     * UUIDs already damaged; the target filter skips them, so an entity the pebble passes through
     * is struck only once.
     */
    private final Set<UUID> hitEntities = new HashSet<>();

    // ── Skill exp tracking ─────────────────────────────────────────────
    private boolean hitEntity = false;   // at least one entity was hit
    private int     hitCount  = 0;       // number of entities hit
    /**
     * Counted when a target is dead or at zero health right after the damage call; each kill is
     * worth 12 experience.
     */
    private int     killCount = 0;       // number of entities killed

    // ── Constructors ───────────────────────────────────────────────────

    public PebbleProjectileEntity(EntityType<? extends PebbleProjectileEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Create a Pebble Projectile from a caster.
     * @param level        the world
     * @param shooter      the entity who fired this
     * @param damage       damage on hit
     * @param pebbleSize   size of the pebble
     */
    public PebbleProjectileEntity(Level level, Entity shooter, float damage, float pebbleSize) {
        super(MobRegistry.PEBBLE_PROJECTILE.get(), level);
        this.m_5602_(shooter);
        this.damage = damage;
        this.pebbleSize = pebbleSize;
    }

    // ── Required Overrides ─────────────────────────────────────────────

    @Override
    protected void m_8097_() {}

    // ── Behaviour ──────────────────────────────────────────────────────

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Remove if too old
        if (this.f_19797_ > maxTicks) {
            // Experience is awarded here because the pebble never ticks again once it is
            // discarded.
            awardSkillExp();
            this.m_146870_();
            return;
        }

        // Apply gravity
        Vec3 motion = this.m_20184_();
        // Subtracting 0.02 from vertical velocity every tick means that after 10 ticks the pebble
        // falls 0.2 blocks per tick faster than it was launched.
        this.m_20334_(motion.f_82479_, motion.f_82480_ - 0.02, motion.f_82481_);

        // Move
        Vec3 startPos = this.m_20182_();
        Vec3 newPos = startPos.m_82549_(this.m_20184_());
        // The whole segment to the next position is traced against block colliders, ignoring
        // fluids, so a fast pebble cannot skip through a thin wall between ticks.
        BlockHitResult blockHit = this.m_9236_().m_45547_(new ClipContext(startPos, newPos,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            this.m_8060_(blockHit);
            // Returns without moving, so the pebble never enters the block; on the server the hit
            // handler has already discarded it.
            return;
        }
        this.m_6034_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);

        // Spawn particles
        if (!this.m_9236_().f_46443_ && this.f_19797_ % 3 == 0 && this.m_9236_() instanceof ServerLevel serverLevel) {
            // Trail particles are sent from the server every third tick.
            serverLevel.m_8767_(
                    ParticleTypes.f_123762_,
                    this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    2, pebbleSize * 0.5, pebbleSize * 0.5, pebbleSize * 0.5, 0);
        }

        // Check for entity collisions
        if (!this.m_9236_().f_46443_) {
            AABB box = this.m_20191_().m_82400_(pebbleSize);
            List<LivingEntity> entities = this.m_9236_().m_6443_(
                    LivingEntity.class, box,
                    e -> e != this.m_19749_() && e.m_6084_() && !hitEntities.contains(e.m_20148_()));
            
            // The sound and burst play once for each tick in which any new target is found, not
            // once per target.
            if (!entities.isEmpty()) {
                // Play hit sound on entity hit
                this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        SoundEvents.f_12446_,
                        SoundSource.NEUTRAL, 1.0F, 1.2F);
                // Spawn hit particles
                if (this.m_9236_() instanceof ServerLevel serverLevel) {
                    serverLevel.m_8767_(ParticleTypes.f_123755_,
                            this.m_20185_(), this.m_20186_(), this.m_20189_(),
                            5, 0.2, 0.2, 0.2, 0);
                }
            }
            
            // The pebble is not removed here, so it keeps flying and can strike other entities on
            // later ticks.
            for (LivingEntity target : entities) {
                hitEntities.add(target.m_20148_());
                DamageSource source = this.m_9236_().m_269111_().m_269104_(this, this.m_19749_());
                
                // Use stat system bypass with the earth element
                StatManagerBypass.dealDamage(target, this.m_19749_(), damage, source, 
                        DamageElement.EARTH);
                
                hitEntity = true;
                hitCount++;
                // Track kills - check health after damage applied
                if (!target.m_6084_() || target.m_21223_() <= 0) {
                    killCount++;
                }
            }
        }
    }

    // ── Collision ──────────────────────────────────────────────────────

    @Override
    protected void m_8060_(BlockHitResult result) {
        // Base projectile handling runs on both sides; only the server plays effects, awards
        // experience and discards.
        super.m_8060_(result);

        if (!this.m_9236_().f_46443_) {
            // Play hit sound on block hit
            this.m_9236_().m_6263_(null, result.m_82450_().f_82479_, result.m_82450_().f_82480_, result.m_82450_().f_82481_,
                    SoundEvents.f_12442_,
                    SoundSource.BLOCKS, 1.0F, 1.0F);
            // Spawn hit particles
            if (this.m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(ParticleTypes.f_123755_,
                        result.m_82450_().f_82479_, result.m_82450_().f_82480_, result.m_82450_().f_82481_,
                        8, pebbleSize * 0.5, pebbleSize * 0.5, pebbleSize * 0.5, 0.05);
            }
            // Award exp when the pebble hits a block
            awardSkillExp();
            this.m_146870_();
        }
    }

    // ── Skill exp helper ───────────────────────────────────────────────

    private void awardSkillExp() {
        if (this.m_9236_().f_46443_) return;
        Entity owner = this.m_19749_();
        if (!(owner instanceof ServerPlayer player)) return;

        // Nothing is awarded when the player has no spider data or lacks the earth_wyrm skill.
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance skill = data.getSkillInstance("earth_wyrm");
            if (skill == null) return;

            // 4 exp per entity hit, 12 exp per kill
            int baseExp = hitEntity ? (hitCount * 4 + killCount * 12) : 1;

            // For example, three hits with one kill give 3*4 + 1*12 = 24, and a pebble that hit
            // nothing still gives 1.
            skill.addExperience(baseExp, player);
        });
    }

    // ── Persistence ────────────────────────────────────────────────────

    @Override
    public void m_7380_(CompoundTag tag) {
        // The hit set and counters are not saved, so a reloaded pebble counts from zero and can
        // strike entities it already hit.
        super.m_7380_(tag);
        tag.m_128350_("Damage", damage);
        tag.m_128350_("PebbleSize", pebbleSize);
        tag.m_128405_("MaxTicks", maxTicks);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        damage = tag.m_128457_("Damage");
        pebbleSize = tag.m_128457_("PebbleSize");
        maxTicks = tag.m_128451_("MaxTicks");
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
