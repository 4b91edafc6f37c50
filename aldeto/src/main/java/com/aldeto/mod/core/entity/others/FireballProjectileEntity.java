/*
 * Flies a fireball that sinks slightly each tick, damages and sets alight each living entity it
 * touches once, and ends on hitting a block or after maxTicks. On every tick m_8119_ adds 0.01 of
 * downward speed and traces the step against blocks. On a hit it hands off to m_8060_, which plays
 * the impact effects on the server, awards experience and removes the fireball; otherwise the
 * fireball moves the full step. On the server, fireballSize sets the trail spread, the hit-box
 * margin and the impact spread. The hits and kills gathered over the flight feed the fire_wyrm
 * skill experience when the fireball ends.
 */
package com.aldeto.mod.core.entity.others;

import com.aldeto.mod.core.entity.StatManagerBypass;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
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

/**
 * 火球投射物实体。
 *
 * <p>直线飞行（受轻微重力下坠）。
 * 命中实体时造成火焰伤害并点燃目标，命中方块时消失。</p>
 */
public class FireballProjectileEntity extends Projectile {

    /**
     * Damage per hit, passed to StatManagerBypass.dealDamage with the FIRE element.
     */
    private float damage = 1.0f;
    /**
     * The hit-box margin and the particle spread all scale with this value.
     */
    private float fireballSize = 0.3f;
    /**
     * Stays at 120 with both constructors; only loading changes it.
     */
    private int maxTicks = 120;

    /**
     * Holds the UUIDs hit so far; the entity filter skips them, so each entity is hit at most once
     * per flight.
     */
    private final Set<UUID> hitEntities = new HashSet<>();
    private boolean hitEntity = false;
    private int hitCount = 0;
    private int killCount = 0;

    public FireballProjectileEntity(EntityType<? extends FireballProjectileEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Accepts any Entity as the shooter; damage and size are stored, and motion and position are
     * left to the caller.
     */
    public FireballProjectileEntity(Level level, Entity shooter, float damage, float fireballSize) {
        super(MobRegistry.FIREBALL_PROJECTILE.get(), level);
        this.m_5602_(shooter);
        this.damage = damage;
        this.fireballSize = fireballSize;
    }

    @Override
    protected void m_8097_() {}

    @Override
    public void m_8119_() {
        super.m_8119_();

        // On timeout, experience is granted and the fireball is removed, with no impact sound or
        // particles.
        if (this.f_19797_ > maxTicks) {
            awardSkillExp();
            this.m_146870_();
            return;
        }

        // 轻微重力下坠
        Vec3 motion = this.m_20184_();
        // The sink accumulates: starting from level flight, the vertical speed is −0.1 per tick
        // after 10 ticks.
        this.m_20334_(motion.f_82479_, motion.f_82480_ - 0.01, motion.f_82481_);

        Vec3 startPos = this.m_20182_();
        Vec3 newPos = startPos.m_82549_(this.m_20184_());
        // This trace runs on both client and server, so both sides stop at the block; m_8060_ does
        // its work only on the server.
        BlockHitResult blockHit = this.m_9236_().m_45547_(new ClipContext(startPos, newPos,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            this.m_8060_(blockHit);
            return;
        }
        this.m_6034_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);

        // 火焰粒子拖尾
        if (!this.m_9236_().f_46443_ && this.f_19797_ % 2 == 0 && this.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123744_,
                    this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    2, fireballSize * 0.5, fireballSize * 0.5, fireballSize * 0.5, 0.02);
            serverLevel.m_8767_(ParticleTypes.f_123762_,
                    this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    1, fireballSize * 0.3, fireballSize * 0.3, fireballSize * 0.3, 0.01);
        }

        // 碰撞检测
        if (!this.m_9236_().f_46443_) {
            // The box is grown by fireballSize on each side, so a larger fireball reaches further,
            // for example 0.3 beyond its box at the default size.
            AABB box = this.m_20191_().m_82400_(fireballSize);
            List<LivingEntity> entities = this.m_9236_().m_6443_(
                    LivingEntity.class, box,
                    e -> e != this.m_19749_() && e.m_6084_() && !hitEntities.contains(e.m_20148_()));

            // The impact sound and burst play once per tick, however many targets are hit in that
            // tick.
            if (!entities.isEmpty()) {
                this.m_9236_().m_6263_(null,
                        this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        SoundEvents.f_11928_, SoundSource.NEUTRAL, 1.0F, 1.2F);
                if (this.m_9236_() instanceof ServerLevel serverLevel) {
                    serverLevel.m_8767_(ParticleTypes.f_123744_,
                            this.m_20185_(), this.m_20186_(), this.m_20189_(),
                            8, 0.3, 0.3, 0.3, 0.05);
                    serverLevel.m_8767_(ParticleTypes.f_123755_,
                            this.m_20185_(), this.m_20186_(), this.m_20189_(),
                            4, 0.2, 0.2, 0.2, 0.02);
                }
            }

            for (LivingEntity target : entities) {
                hitEntities.add(target.m_20148_());
                DamageSource source = this.m_9236_().m_269111_().m_269104_(this, this.m_19749_());
                // The FIRE element is passed along with the damage, the fireball as the direct
                // source and the owner as the cause.
                StatManagerBypass.dealDamage(target, this.m_19749_(), damage, source, DamageElement.FIRE);
                // The target is set alight with m_20254_(3) after the damage is dealt.
                target.m_20254_(3);
                hitEntity = true;
                hitCount++;
                // A kill is counted when the target is dead, or at zero health, right after the
                // damage and ignition.
                if (!target.m_6084_() || target.m_21223_() <= 0) {
                    killCount++;
                }
            }
        }
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        super.m_8060_(result);
        if (!this.m_9236_().f_46443_) {
            // The sound and particles are placed at the hit point reported by the result, not at
            // the fireball's position.
            this.m_9236_().m_6263_(null,
                    result.m_82450_().f_82479_, result.m_82450_().f_82480_, result.m_82450_().f_82481_,
                    SoundEvents.f_11928_, SoundSource.BLOCKS, 1.0F, 1.0F);
            if (this.m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(ParticleTypes.f_123744_,
                        result.m_82450_().f_82479_, result.m_82450_().f_82480_, result.m_82450_().f_82481_,
                        12, fireballSize * 0.5, fireballSize * 0.5, fireballSize * 0.5, 0.08);
                serverLevel.m_8767_(ParticleTypes.f_123755_,
                        result.m_82450_().f_82479_, result.m_82450_().f_82480_, result.m_82450_().f_82481_,
                        6, fireballSize * 0.3, fireballSize * 0.3, fireballSize * 0.3, 0.03);
            }
            // Experience uses whatever hits the fireball scored before reaching the block.
            awardSkillExp();
            this.m_146870_();
        }
    }

    private void awardSkillExp() {
        if (this.m_9236_().f_46443_) return;
        if (this.m_19749_() instanceof ServerPlayer player) {
            SpiderCapability.getSpiderData(player).ifPresent((PlayerSpiderData data) -> {
                SkillInstance skill = data.getSkillInstance("fire_wyrm");
                // An owner without the fire_wyrm skill gets no experience.
                if (skill == null) return;
                int baseExp;
                if (hitEntity) {
                    // Example: two targets with one killed give 2*5 + 15 = 25; a flight with no
                    // hits gives 2.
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
        // Only the stats are saved; the hit set and the counters start empty after a reload.
        tag.m_128350_("Damage", damage);
        tag.m_128350_("FireballSize", fireballSize);
        tag.m_128405_("MaxTicks", maxTicks);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        damage = tag.m_128457_("Damage");
        fireballSize = tag.m_128457_("FireballSize");
        maxTicks = tag.m_128451_("MaxTicks");
    }

    /** 获取火球大小。 */
    public float getFireballSize() {
        return fireballSize;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
