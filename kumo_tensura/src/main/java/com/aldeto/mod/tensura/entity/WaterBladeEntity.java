package com.aldeto.mod.tensura.entity;

import com.aldeto.mod.core.entity.StatManagerBypass;
import com.aldeto.mod.core.entity.multipart.MultipartMonsterBody;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.data.DamageTypeRegistry;
import com.aldeto.mod.tensura.KumoAddonTensura;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * A water blade projectile: launched straight, it flies until it hits terrain
 * or the timeout — no gravity, no descent — and damages every enemy it crosses
 * with Water damage.
 *
 * <p>Ticks: hit-scan the block segment, then damage every entity whose box it
 * passed through that tick (AABB union of the segment, skipping the owner and
 * friendlies) — the sweep means it doesn't need to be pixel-exact.
 */
public class WaterBladeEntity extends Entity {
    public static final float SPEED = 1.8f;
    public static final float HIT_RADIUS = 1.6f;   // slash-box half-extent
    /** Forward offset of the blade centre so it doesn't clip the owner. */
    private static final double START_OFFSET = 1.0;
    private static final boolean STOP_ON_BLOCKS = true;

    private float damage = 1f;
    private int maxTicks = 40;
    private UUID ownerId;
    /** Entities already struck — each takes the slash once. */
    private final Set<UUID> hitEntities = new HashSet<>();

    public WaterBladeEntity(EntityType<? extends WaterBladeEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        m_20242_(true);
    }

    /** Server-side spawn: travels in {@code direction} from the shooter's eyes. */
    public WaterBladeEntity(Level level, LivingEntity shooter, float damage,
                            Vec3 direction, int maxTicks) {
        this(KumoAddonTensura.WATER_BLADE.get(), level);
        // Normalized so that SPEED alone sets the step length, whatever the length of the given
        // direction.
        Vec3 dir = direction.m_82541_();
        this.damage = damage;
        this.maxTicks = maxTicks;
        this.ownerId = shooter.m_20148_();
        // Travels straight along the given direction (no gravity), starting
        // slightly ahead of and just below the shooter's eyes.
        m_146884_(shooter.m_146892_()
                .m_82549_(dir.m_82490_(START_OFFSET))
                .m_82492_(0, 0.1, 0));
        m_20256_(dir.m_82490_(SPEED));
    }

    @Override
    protected void m_8097_() {}

    @Override
    public void m_8119_() {
        super.m_8119_();
        Vec3 start = m_20182_();
        Vec3 vel = m_20184_();
        Vec3 end = start.m_82549_(vel);

        // Only the side where f_46443_ is false checks the timeout and blocks; the other side just
        // moves and draws particles.
        if (!m_9236_().f_46443_) {
            // Strictly greater, so with maxTicks 40 the blade still steps on the tick where
            // f_19797_ equals 40 and fizzles on the next one.
            if (f_19797_ > maxTicks) { fizzle(); return; }
            if (STOP_ON_BLOCKS) {
                BlockHitResult bh = m_9236_().m_45547_(new ClipContext(start, end,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                // This returns before damageEntitiesAlongPath, so no entity is struck on the
                // segment that meets a block, even one standing in front of it.
                if (bh.m_6662_() != HitResult.Type.MISS) {
                    m_146884_(bh.m_82450_());
                    fizzle();
                    return;
                }
            }
        }

        // Advance one step along the velocity.
        m_146884_(end);

        if (m_9236_().f_46443_) {
            spawnTrailParticles(vel);
        } else {
            damageEntitiesAlongPath(start, end);
        }
    }

    private void damageEntitiesAlongPath(Vec3 start, Vec3 end) {
        LivingEntity owner = getOwner();
        // The union of the two cubes covers the whole step. Moving 1.8 along x with HIT_RADIUS
        // 1.6, the box spans 1.8 + 3.2 = 5.0 blocks in x and 3.2 in y and z.
        AABB sweep = boxAt(start).m_82367_(boxAt(end));
        // The owner is always excluded. Allies found by m_7307_ are skipped only when the owner
        // resolves; a null owner disables just that check.
        List<LivingEntity> hit = m_9236_().m_6443_(LivingEntity.class, sweep,
                e -> e.m_6084_() && !e.m_5833_() && e != owner
                        && !(owner != null && e.m_7307_(owner))
                        && !hitEntities.contains(resolveHitUuid(e)));
        // No sound or particles on a tick that strikes nobody.
        if (hit.isEmpty()) return;

        if (m_9236_() instanceof ServerLevel sl) {
            sl.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12317_,
                    SoundSource.NEUTRAL, 1f, 1.3f);
            sl.m_8767_(ParticleTypes.f_123769_, m_20185_(), m_20186_(), m_20189_(),
                    12, 0.3, 0.3, 0.3, 0.05);
            sl.m_8767_(ParticleTypes.f_123804_, m_20185_(), m_20186_(), m_20189_(),
                    8, 0.2, 0.2, 0.2, 0.02);
        }
        for (LivingEntity target : hit) {
            // The UUID is recorded before damage, so it stays marked even when no damage source is
            // available.
            hitEntities.add(resolveHitUuid(target));
            DamageSource src = DamageTypeRegistry.water(owner, null);
            // A null source skips the damage silently.
            if (src != null) StatManagerBypass.dealDamage(target, owner, damage, src, DamageElement.WATER);
        }
    }

    private void spawnTrailParticles(Vec3 vel) {
        // The trail is drawn only on even tick counts, four particles per burst.
        if (f_19797_ % 2 != 0) return;
        for (int i = 0; i < 4; i++) {
            // Offsets lie within ±0.5 × HIT_RADIUS × 1.6, about ±1.28 blocks, so the trail fills
            // most of the hit cube.
            double ox = (f_19796_.m_188500_() - 0.5) * HIT_RADIUS * 1.6;
            double oy = (f_19796_.m_188500_() - 0.5) * HIT_RADIUS * 1.6;
            double oz = (f_19796_.m_188500_() - 0.5) * HIT_RADIUS * 1.6;
            // Particles drift backward at 5% of the horizontal velocity, with no vertical drift.
            m_9236_().m_7106_(i % 2 == 0 ? ParticleTypes.f_123769_ : ParticleTypes.f_123804_,
                    m_20185_() + ox, m_20186_() + oy, m_20189_() + oz,
                    -vel.f_82479_ * 0.05, 0, -vel.f_82481_ * 0.05);
        }
    }

    private void fizzle() {
        if (m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123769_, m_20185_(), m_20186_(), m_20189_(),
                    10, 0.4, 0.4, 0.4, 0.03);
        }
        m_146870_();
    }

    private static AABB boxAt(Vec3 c) {
        return new AABB(c.f_82479_ - HIT_RADIUS, c.f_82480_ - HIT_RADIUS, c.f_82481_ - HIT_RADIUS,
                c.f_82479_ + HIT_RADIUS, c.f_82480_ + HIT_RADIUS, c.f_82481_ + HIT_RADIUS);
    }

    /** Redirect a multipart body hit to the monster head so the blade only
     *  ever lands once per creature. */
    private static UUID resolveHitUuid(LivingEntity e) {
        if ((Object) e instanceof MultipartMonsterBody body) {
            Entity head = body.getHeadEntity();
            // A body with no head falls back to its own UUID.
            if (head != null) return head.m_20148_();
        }
        return e.m_20148_();
    }

    private LivingEntity getOwner() {
        if (ownerId == null || !(m_9236_() instanceof ServerLevel sl)) return null;
        // The owner is looked up by UUID on every call. An unloaded or non-living owner gives
        // null, and the damage source is then built with null.
        return sl.m_8791_(ownerId) instanceof LivingEntity le ? le : null;
    }

    /** Unit travel direction, or zero when the blade isn't moving. */
    public Vec3 getBladeDirection() {
        Vec3 d = m_20184_();
        // A squared length below 1.0E-6 (speed under 0.001) returns zero instead of normalizing a
        // near-zero vector.
        return d.m_82556_() < 1.0E-6 ? Vec3.f_82478_ : d.m_82541_();
    }

    /** Water damage each struck target takes. */
    public float getDamage() { return damage; }

    // ─── Entity plumbing ──────────────────────────────────────────────────

    @Override
    public AABB m_6921_() {
        // The hit cube grown by 0.5 on every side, 4.2 blocks wide.
        return boxAt(m_20182_()).m_82400_(0.5);
    }

    @Override
    public boolean m_6783_(double distSqr) {
        // The distance is compared squared, so the cutoff is 128 blocks.
        return distSqr < 128.0 * 128.0;
    }

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6097_() { return false; }

    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128350_("Damage", damage);
        tag.m_128405_("MaxTicks", maxTicks);
        if (ownerId != null) tag.m_128362_("OwnerId", ownerId);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        damage = tag.m_128457_("Damage");
        maxTicks = tag.m_128451_("MaxTicks");
        if (tag.m_128403_("OwnerId")) ownerId = tag.m_128342_("OwnerId");
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
