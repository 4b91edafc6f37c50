/*
 * Flies a straight energy bolt that damages each living entity once as it passes, and it can end
 * in an area blast. On each tick, m_8119_ first compares the lifetime with maxTicks. It then draws
 * trail particles on the client. On the server it traces the step against blocks and either hands
 * a hit to m_8060_, or moves the full motion and damages newly touched entities. Both the timeout
 * path and the block-hit path run explodeAtEnd when explosionRadius is positive, then
 * awardSkillExp, then discard. Experience is therefore based on the hit and kill counters gathered
 * over the whole flight. setExplosion has to be called before the ball times out or strikes a
 * block, or no blast happens.
 */
package com.aldeto.mod.core.entity.others;

import com.aldeto.mod.core.entity.StatManagerBypass;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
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
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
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

/**
 * 能量球实体——飞行能量弹。
 *
 * <p>3D 飞行 + AABB 碰撞检测。
 * 设置了爆炸半径时，在最大飞行时间结束或命中方块时触发范围爆炸。</p>
 */
public class EnergyBallEntity extends Projectile {

    /**
     * The flag is synced so the client-side trail in m_8119_ can pick its particle type, while the
     * server keeps its own copy in the isSuper field.
     */
    private static final EntityDataAccessor<Boolean> DATA_IS_SUPER =
            SynchedEntityData.m_135353_(EnergyBallEntity.class, EntityDataSerializers.f_135035_);

    private float damage = 1.0f;
    private int maxTicks = 80;
    private boolean isSuper = false;
    /**
     * Zero means no blast; both explosion values stay zero unless setExplosion is called.
     */
    private float explosionRadius = 0.0f;
    private float explosionDamageRatio = 0.0f;

    /**
     * These per-flight tallies are read by awardSkillExp; hitEntity switches the formula from the
     * flat 2 to the hit and kill formula.
     */
    private int hitCount = 0;
    private int killCount = 0;
    private boolean hitEntity = false;
    /**
     * Holds the UUIDs of entities already damaged in flight, so an entity that overlaps the box
     * for several ticks is damaged only once; explodeAtEnd does not consult this set.
     */
    private final Set<UUID> hitEntities = new HashSet<>();

    public EnergyBallEntity(EntityType<? extends EnergyBallEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Sets the owner, the stats and the synced flag; motion and position are left to the caller.
     */
    public EnergyBallEntity(Level level, LivingEntity shooter, float damage, int maxTicks, boolean isSuper) {
        super(MobRegistry.ENERGY_BALL.get(), level);
        this.m_5602_(shooter);
        this.damage = damage;
        this.maxTicks = maxTicks;
        this.isSuper = isSuper;
        this.f_19804_.m_135381_(DATA_IS_SUPER, isSuper);
    }

    /**
     * Reads the synced value, so the result is correct on the client, unlike the isSuper field,
     * which only the constructor and loading set.
     */
    public boolean isSuper() {
        return this.f_19804_.m_135370_(DATA_IS_SUPER);
    }

    /**
     * Example: setExplosion(3, 0.5) on a ball with damage 10 deals 5 to each living entity in its
     * box grown by 3 when the flight ends.
     */
    public void setExplosion(float radius, float damageRatio) {
        this.explosionRadius = radius;
        this.explosionDamageRatio = damageRatio;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_IS_SUPER, false);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Expiry is checked before moving, so the ball is removed on the first tick where f_19797_
        // exceeds maxTicks, for example at 81 when maxTicks is 80.
        if (this.f_19797_ > maxTicks) {
            if (!this.m_9236_().f_46443_ && explosionRadius > 0) {
                explodeAtEnd();
            }
            // awardSkillExp returns at once on the client, so only the server grants experience
            // here.
            awardSkillExp();
            this.m_146870_();
            return;
        }

        if (this.m_9236_().f_46443_) {
            // Three particles per tick land within ±0.15 of the centre and drift opposite to the
            // motion at a tenth of its speed.
            for (int i = 0; i < 3; i++) {
                double ox = (this.f_19796_.m_188500_() - 0.5) * 0.3;
                double oy = (this.f_19796_.m_188500_() - 0.5) * 0.3;
                double oz = (this.f_19796_.m_188500_() - 0.5) * 0.3;
                this.m_9236_().m_7106_(
                        isSuper() ? ParticleTypes.f_123810_ : ParticleTypes.f_123797_,
                        this.m_20185_() + ox, this.m_20186_() + oy, this.m_20189_() + oz,
                        -this.m_20184_().f_82479_ * 0.1,
                        -this.m_20184_().f_82480_ * 0.1,
                        -this.m_20184_().f_82481_ * 0.1);
            }
        }

        // Position advances by the full motion every tick unless a block is in the way. Nothing
        // here changes motion, so the path stays a straight line.
        Vec3 motion = this.m_20184_();
        Vec3 newPos = this.m_20182_().m_82549_(motion);
        if (!this.m_9236_().f_46443_) {
            // Only the server traces against blocks; the client simply moves along the motion.
            BlockHitResult blockHit = this.m_9236_().m_45547_(new ClipContext(
                    this.m_20182_(), newPos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (blockHit.m_6662_() != HitResult.Type.MISS) {
                // m_8060_ handles the blast, the experience and the removal; returning here skips
                // the move and the entity checks for this tick.
                this.m_8060_(blockHit);
                return;
            }
        }
        this.m_6034_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);

        if (!this.m_9236_().f_46443_) {
            // The search box is the current bounding box stretched along this tick's motion and
            // grown by 0.5 on each side.
            AABB box = this.m_20191_().m_82369_(motion).m_82400_(0.5);
            List<LivingEntity> entities = this.m_9236_().m_6443_(
                    LivingEntity.class, box,
                    e -> e != this.m_19749_() && e.m_6084_() && !hitEntities.contains(e.m_20148_()));
            for (LivingEntity target : entities) {
                hitEntities.add(target.m_20148_());
                DamageSource source = this.m_9236_().m_269111_().m_269104_(this, this.m_19749_());
                // Damage goes through StatManagerBypass.dealEnergyDamage, with the ball as the
                // direct source and the owner as the cause.
                StatManagerBypass.dealEnergyDamage(target, this.m_19749_(), damage, source);
                hitEntity = true;
                hitCount++;
                // A kill is counted when the target is dead, or at zero health, right after the
                // damage.
                if (!target.m_6084_() || target.m_21223_() <= 0) {
                    killCount++;
                }
            }
        }
    }

    private void explodeAtEnd() {
        // This guard repeats the callers' check, so a call with no radius does nothing.
        if (explosionRadius <= 0) return;
        // Example: damage 8 and ratio 0.25 give 2 damage per blast target.
        float aoeDamage = damage * explosionDamageRatio;
        List<LivingEntity> targets = this.m_9236_().m_6443_(
                LivingEntity.class,
                this.m_20191_().m_82400_(explosionRadius),
                e -> e != this.m_19749_() && e.m_6084_());
        for (LivingEntity target : targets) {
            DamageSource source = this.m_9236_().m_269111_().m_269104_(this, this.m_19749_());
            StatManagerBypass.dealEnergyDamage(target, this.m_19749_(), aoeDamage, source);
            hitEntity = true;
            hitCount++;
            if (!target.m_6084_() || target.m_21223_() <= 0) {
                killCount++;
            }
        }
        // 爆炸粒子
        for (int i = 0; i < 20; i++) {
            // The offsets span ±radius/2, so the 20 particles fill a cube of side explosionRadius
            // centred on the ball; they are only sent when the level is a ServerLevel.
            double ox = (this.f_19796_.m_188500_() - 0.5) * explosionRadius;
            double oy = (this.f_19796_.m_188500_() - 0.5) * explosionRadius;
            double oz = (this.f_19796_.m_188500_() - 0.5) * explosionRadius;
            if (this.m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(ParticleTypes.f_123810_,
                        this.m_20185_() + ox, this.m_20186_() + oy, this.m_20189_() + oz,
                        0, 0, 0.05, 0, 1.0);
            }
        }
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        // Super runs first; the blast, the experience and the removal then happen only on the
        // server.
        super.m_8060_(result);
        if (!this.m_9236_().f_46443_) {
            if (explosionRadius > 0) {
                explodeAtEnd();
            }
            awardSkillExp();
            this.m_146870_();
        }
    }

    private void awardSkillExp() {
        if (this.m_9236_().f_46443_) return;

        if (this.m_19749_() instanceof ServerPlayer player) {
            SpiderCapability.getSpiderData(player).ifPresent((PlayerSpiderData data) -> {
                // The trained skill depends on the isSuper field, which the server has from the
                // constructor or from loading.
                String skillId = isSuper ? "energy_super_attack" : "energy_attack";
                SkillInstance skill = data.getSkillInstance(skillId);
                // An owner without this skill gets no experience.
                if (skill == null) return;

                int baseExp;
                if (hitEntity) {
                    // Example: 3 hits with 1 kill give 3*5 + 15 = 30; a flight with no hits gives
                    // 2.
                    baseExp = hitCount * 5 + killCount * 15;
                } else {
                    baseExp = 2;
                }
                skill.addExperience(baseExp, player);
            });
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only the stats are saved; hitEntities and the counters are not, so a reloaded ball
        // starts with an empty tally and an empty hit set.
        tag.m_128350_("Damage", damage);
        tag.m_128405_("MaxTicks", maxTicks);
        tag.m_128379_("IsSuper", isSuper);
        tag.m_128350_("ExplosionRadius", explosionRadius);
        tag.m_128350_("ExplosionDamageRatio", explosionDamageRatio);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        damage = tag.m_128457_("Damage");
        maxTicks = tag.m_128451_("MaxTicks");
        isSuper = tag.m_128471_("IsSuper");
        // The synced flag is restored as well, so clients show the right trail after loading.
        this.f_19804_.m_135381_(DATA_IS_SUPER, isSuper);
        explosionRadius = tag.m_128457_("ExplosionRadius");
        explosionDamageRatio = tag.m_128457_("ExplosionDamageRatio");
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
