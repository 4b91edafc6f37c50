/*
 * A wide slash that moves in a straight line without checking blocks, damages each living entity
 * inside its box, and is removed when a synced countdown reaches zero. The shooter constructor
 * normalizes the direction and writes damage, countdown, direction and speed into synced data.
 * m_8119_ reads only those synced values, so client and server move the slash the same way. Damage
 * is dealt only on the server, where hitEntities and resolveHitUuid keep a target from being hit
 * again on later updates. The plain fields damage, speed, maxTicks and ownerId are what gets saved
 * and loaded.
 */
package com.aldeto.mod.core.entity.others;

import com.aldeto.mod.core.entity.multipart.MultipartMonsterBody;
import com.aldeto.mod.data.DamageTypeRegistry;
import com.aldeto.mod.data.MobRegistry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public class DarkSlashEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_DAMAGE =
            SynchedEntityData.m_135353_(DarkSlashEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_REMAINING_TICKS =
            SynchedEntityData.m_135353_(DarkSlashEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_DIR_X =
            SynchedEntityData.m_135353_(DarkSlashEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_DIR_Y =
            SynchedEntityData.m_135353_(DarkSlashEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_DIR_Z =
            SynchedEntityData.m_135353_(DarkSlashEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_SPEED =
            SynchedEntityData.m_135353_(DarkSlashEntity.class, EntityDataSerializers.f_135029_);

    /** 额外伤害值 */
    private float damage = 1.0f;
    /** 移动速度 */
    private float speed = 2.0f;
    /** 存活刻数 */
    private int maxTicks = 40;
    /** 发射者UUID */
    private UUID ownerId;
    /** 已击中实体集合，防止重复伤害 */
    private final Set<UUID> hitEntities = new HashSet<>();

    /**
     * Only the box is set here, so the synced values keep the defaults from m_8097_. A remaining
     * count of 0 makes such an instance remove itself on its first m_8119_ unless synced values
     * arrive first. m_7378_ does not restore them.
     */
    public DarkSlashEntity(EntityType<? extends DarkSlashEntity> type, Level level) {
        super(type, level);
        // 3×2×3 的碰撞箱，以中心为原点
        this.m_20011_(new AABB(-1.5, -1.0, -1.5, 1.5, 1.0, 1.5));
    }

    public DarkSlashEntity(Level level, LivingEntity shooter, float damage, Vec3 direction) {
        super(MobRegistry.DARK_SLASH.get(), level);
        this.damage = damage;
        // Speed and lifetime are fixed here whatever the field defaults are. With a unit direction
        // the slash moves 1.5 on each of 40 updates, which is 60 blocks in total.
        this.speed = 1.5f;
        this.maxTicks = 40;
        // ownerId is used later to leave the shooter out of targeting and to look up the attacker
        // when damage is dealt.
        this.ownerId = shooter.m_20148_();
        this.m_146884_(shooter.m_146892_());
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_20011_(new AABB(-1.5, -1.0, -1.5, 1.5, 1.0, 1.5));

        // 沿给定方向移动，方向归一化后乘以速度
        Vec3 dir = direction.m_82541_();
        // This velocity is not what m_8119_ itself uses for its step; it computes the step from
        // the synced direction and speed.
        this.m_20256_(dir.m_82490_(speed));

        // 存入 SynchedEntityData 以供服务端（伤害检测）和客户端（渲染）读取
        this.f_19804_.m_135381_(DATA_DAMAGE, damage);
        this.f_19804_.m_135381_(DATA_REMAINING_TICKS, maxTicks);
        this.f_19804_.m_135381_(DATA_DIR_X, (float) dir.f_82479_);
        this.f_19804_.m_135381_(DATA_DIR_Y, (float) dir.f_82480_);
        this.f_19804_.m_135381_(DATA_DIR_Z, (float) dir.f_82481_);
        this.f_19804_.m_135381_(DATA_SPEED, speed);
    }

    @Override
    protected void m_8097_() {
        // The defaults are 0 damage, 0 remaining updates, direction (0, 0, 1) and speed 2.
        this.f_19804_.m_135372_(DATA_DAMAGE, 0.0f);
        this.f_19804_.m_135372_(DATA_REMAINING_TICKS, 0);
        this.f_19804_.m_135372_(DATA_DIR_X, 0.0f);
        this.f_19804_.m_135372_(DATA_DIR_Y, 0.0f);
        this.f_19804_.m_135372_(DATA_DIR_Z, 1.0f);
        this.f_19804_.m_135372_(DATA_SPEED, 2.0f);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // The countdown is decremented without any side check, so client and server each count
        // down their own copy. Starting from 40, the slash moves on 40 updates and is removed on
        // the 41st.
        int remaining = this.f_19804_.m_135370_(DATA_REMAINING_TICKS);
        if (remaining <= 0) {
            this.m_146870_();
            return;
        }
        this.f_19804_.m_135381_(DATA_REMAINING_TICKS, remaining - 1);

        float dx = this.f_19804_.m_135370_(DATA_DIR_X);
        float dy = this.f_19804_.m_135370_(DATA_DIR_Y);
        float dz = this.f_19804_.m_135370_(DATA_DIR_Z);
        // The position is advanced by direction times the synced speed, so clients move it as the
        // server does. Nothing in this method checks blocks, so terrain does not stop the slash.
        Vec3 motion = new Vec3(dx, dy, dz).m_82490_(this.f_19804_.m_135370_(DATA_SPEED));
        this.m_6034_(
                this.m_20185_() + motion.f_82479_,
                this.m_20186_() + motion.f_82480_,
                this.m_20189_() + motion.f_82481_);

        // 服务端伤害检测
        if (!this.m_9236_().f_46443_) {
            // Damage is read from synced data rather than from the damage field, which is the
            // value the constructor wrote there.
            float dmg = this.f_19804_.m_135370_(DATA_DAMAGE);
            // The filter keeps entities that pass m_6084_ and fail m_21224_, excludes the shooter
            // by UUID, and skips any resolved id already hit by this slash.
            List<LivingEntity> entities = this.m_9236_().m_6443_(
                    LivingEntity.class,
                    this.m_20191_(),
                    e -> e.m_6084_() && !e.m_21224_() && !e.m_20148_().equals(ownerId)
                            && !hitEntities.contains(resolveHitUuid(e)));

            LivingEntity owner = null;
            // owner stays null when ownerId is missing or the lookup finds nothing, and cutting
            // then receives a null attacker.
            if (ownerId != null && this.m_9236_().m_46003_(ownerId) != null) {
                owner = this.m_9236_().m_46003_(ownerId);
            }
            for (LivingEntity target : entities) {
                UUID hitUuid = resolveHitUuid(target);
                // The result of add is ignored here. Two parts of one multipart monster in the
                // same sweep both pass the filter, so both are damaged on that update; only later
                // updates skip the head id.
                hitEntities.add(hitUuid);
                DamageSource source = DamageTypeRegistry.cutting(owner, null);
                // If cutting returns null, the target takes no damage but is still marked as hit,
                // so this slash never damages it afterwards.
                if (source != null) {
                    target.m_6469_(source, dmg);
                }
            }
        }
    }

    /** 将命中实体解析为唯一ID：MultipartMonsterBody 映射到其头部实体的 UUID */
    private static UUID resolveHitUuid(LivingEntity entity) {
        if (entity instanceof MultipartMonsterBody body) {
            Entity head = body.getHeadEntity();
            if (head != null) return head.m_20148_();
        }
        return entity.m_20148_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Only the plain fields are written, without super. The synced countdown and direction are
        // not saved, so they cannot come back on load.
        tag.m_128350_("Damage", damage);
        tag.m_128350_("Speed", speed);
        tag.m_128405_("MaxTicks", maxTicks);
        if (ownerId != null) {
            tag.m_128362_("OwnerId", ownerId);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        damage = tag.m_128457_("Damage");
        speed = tag.m_128457_("Speed");
        maxTicks = tag.m_128451_("MaxTicks");
        // ownerId changes only when the key exists; otherwise it keeps its current value, which is
        // null on a fresh instance.
        if (tag.m_128403_("OwnerId")) {
            ownerId = tag.m_128342_("OwnerId");
        }
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * 获取斩击方向（供渲染使用）
     */
    public Vec3 getSlashDirection() {
        // The direction is read from synced data so that client rendering sees the server's
        // direction. Until the data arrives it is the default (0, 0, 1).
        return new Vec3(
                f_19804_.m_135370_(DATA_DIR_X),
                f_19804_.m_135370_(DATA_DIR_Y),
                f_19804_.m_135370_(DATA_DIR_Z));
    }
}
