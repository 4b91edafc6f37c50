/*
 * A projectile that flies on the motion its caller gives it and, on the server, damages each
 * living entity near its path once, then gives it a short effect. m_8119_ drives it each update in
 * this order: the timeout check, the move, the block-contact check, and then particles and a
 * target sweep. The target sweep adds to hitCount and killCount. awardSkillExp turns those
 * counters into experience for the owner's "dark_magic" skill and is called just before removal.
 * That means the counters have to be final before the bullet disappears.
 */
package com.aldeto.mod.core.entity.others;

import com.aldeto.mod.core.entity.multipart.MultipartMonsterBody;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.data.DamageTypeRegistry;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public class DarkBulletEntity extends Projectile {
    /** 伤害 */
    private float damage = 1.0f;
    /** 速度 */
    private float speed = 1.5f;
    /** 飞行tick上限 */
    private int maxTicks = 80; // 20 * 4

    /** 已击中的实体列表，防止穿透时重复命中 */
    private final Set<UUID> hitEntities = new HashSet<>();
    /**
     * 是否击中过实体
     */
    private boolean hitEntity = false;
    /**
     * 击中的实体数量
     */
    private int hitCount = 0;
    /**
     * 杀死的实体数量
     */
    private int killCount = 0;

    public DarkBulletEntity(EntityType<? extends DarkBulletEntity> type, Level level) {
        super(type, level);
    }

    /**
     * The owner is set through m_5602_, but no motion is assigned here, so the caller must set the
     * velocity that m_8119_ later reads as motion. The stored speed is not applied to that motion
     * in this class.
     */
    public DarkBulletEntity(Level level, Entity shooter, float damage, float speed) {
        super(MobRegistry.DARK_BULLET.get(), level);
        this.m_5602_(shooter);
        this.damage = damage;
        this.speed = speed;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // The timeout comes before any movement, so with the default maxTicks of 80 the bullet is
        // removed on the first update where f_19797_ is 81. It still awards experience then, which
        // gives 1 point when nothing was hit.
        if (this.f_19797_ > maxTicks) {
            awardSkillExp();
            this.m_146870_();
            return;
        }

        Vec3 motion = this.m_20184_();
        this.m_6478_(MoverType.SELF, motion);

        // 碰到方块消失
        if (this.m_20096_() || this.f_19862_ || this.f_19863_) {
            // The client also removes its own copy on contact, but experience is awarded only by
            // the server, so it is counted once.
            if (!this.m_9236_().f_46443_) {
                awardSkillExp();
            }
            this.m_146870_();
            return;
        }

        // 服务端检测实体碰撞
        if (!this.m_9236_().f_46443_) {
            // 粒子
            if (this.f_19797_ % 3 == 0 && this.m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(ParticleTypes.f_123755_,
                        this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        3, 0.15, 0.15, 0.15, 0.0);
            }

            // The search box is the bullet's own box grown by 0.5 on every side, so a target half
            // a block away from the bullet's box is still hit.
            AABB box = this.m_20191_().m_82400_(0.5);
            // The filter skips the owner, entities that fail m_6084_ or pass m_21224_, and any
            // entity whose resolved id is already in hitEntities. A body part whose head was hit
            // earlier is therefore skipped too.
            List<LivingEntity> entities = this.m_9236_().m_6443_(
                    LivingEntity.class, box,
                    e -> e != this.m_19749_() && e.m_6084_() && !e.m_21224_()
                            && !hitEntities.contains(resolveHitUuid(e)));

            for (LivingEntity target : entities) {
                UUID hitUuid = resolveHitUuid(target);
                // Two parts of one multipart monster can both be in this list and resolve to the
                // same head id. The first part claims it, add returns false for the rest, and the
                // monster is damaged once per bullet.
                if (!hitEntities.add(hitUuid)) continue;
                // The owner is passed as attacker only if it is a LivingEntity, otherwise null,
                // and the bullet itself is the second argument.
                target.m_6469_(DamageTypeRegistry.dark(
                        this.m_19749_() instanceof LivingEntity le ? le : null, this), damage);
                // 短暂的黑暗效果
                target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 60, 0, false, false));
                hitEntity = true;
                hitCount++;
                // A kill is counted when the target is no longer alive or has no health left right
                // after this bullet's damage.
                if (!target.m_6084_() || target.m_21223_() <= 0.0f) {
                    killCount++;
                }
            }
        }
    }

    /** 将命中实体解析为唯一ID：MultipartMonsterBody 映射到其头部实体的 UUID */
    private static UUID resolveHitUuid(LivingEntity entity) {
        // Falls back to the entity's own UUID when it is not a body part or its head is null.
        if (entity instanceof MultipartMonsterBody body) {
            Entity head = body.getHeadEntity();
            if (head != null) return head.m_20148_();
        }
        return entity.m_20148_();
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        super.m_8060_(result);
        // The client only runs super. The sound, the 8-particle burst at the hit point, the
        // experience and the removal all happen on the server.
        if (!this.m_9236_().f_46443_) {
            this.m_9236_().m_6263_(null, result.m_82450_().f_82479_, result.m_82450_().f_82480_, result.m_82450_().f_82481_,
                    SoundEvents.f_12556_, SoundSource.HOSTILE, 0.5f, 0.5f);
            if (this.m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(ParticleTypes.f_123755_,
                        result.m_82450_().f_82479_, result.m_82450_().f_82480_, result.m_82450_().f_82481_,
                        8, 0.2, 0.2, 0.2, 0.05);
            }
            awardSkillExp();
            this.m_146870_();
        }
    }

    /**
     * 给主动使用暗魔法的玩家提升熟练度
     */
    private void awardSkillExp() {
        if (this.m_9236_().f_46443_) return;
        if (this.m_19749_() instanceof ServerPlayer player) {
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                SkillInstance skill = data.getSkillInstance("dark_magic");
                if (skill == null) return;
                int baseExp;
                if (this.hitEntity){
                    // Each hit is worth 4 and each kill another 12, so 2 hits with 1 kill give 2*4
                    // + 1*12 = 20. Any miss gives a flat 1.
                    baseExp = hitCount * 4 + killCount * 12;
                } else {
                    baseExp = 1; // 即使没击中也给少量经验
                }
                skill.addExperience(baseExp, player);
            });
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // hitEntities and the hit and kill counters are not written, so a reloaded bullet starts
        // its counts at zero and can damage earlier targets again.
        super.m_7380_(tag);
        tag.m_128350_("Damage", damage);
        tag.m_128350_("Speed", speed);
        tag.m_128405_("MaxTicks", maxTicks);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        damage = tag.m_128457_("Damage");
        speed = tag.m_128457_("Speed");
        maxTicks = tag.m_128451_("MaxTicks");
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge's spawn packet lets clients build this modded entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
