/*
 * A homing missile that steers toward one living target and ends on the first of timeout, block
 * contact or touching a living entity. Each server tick it finds the target by stored UUID if
 * needed, aims its motion at the target's mid-height, moves, and then checks for contact. Every
 * path that ends it calls awardSkillExp first, which turns the hit and kill counters into
 * experience for the shooter's skill. Damage, speed, lifetime, skill id and target UUID go into
 * the saved tag; the cached target reference does not.
 */
package com.aldeto.mod.core.entity.others;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.data.DamageTypeRegistry;
import com.aldeto.mod.data.MobRegistry;

import java.util.Iterator;
import java.util.List;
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

/**
 * 黑魔法飞弹弹射物实体。
 * 追踪指定目标飞行，命中首个实体时造成黑暗伤害并附加3秒状态效果，随后消散。
 */
public class BlackMagicMissileEntity extends Projectile
{
    /** 伤害值 */
    private float damage = 1;

    /** 直冲速度（格/tick） */
    private float speed = 2;

    /** 最大存在时间（tick） */
    private int maxTicks = 80;

    /** 目标实体UUID（用于在飞弹追踪阶段锁定目标） */
    private UUID targetUuid;

    /** 目标实体引用（transient，不序列化） */
    private transient LivingEntity cachedTarget;

    /** 是否曾经命中过实体（用于计算 skill exp） */
    private boolean hitEntity = false;

    /** 命中实体数量 */
    private int hitCount = 0;

    /** 击杀实体数量 */
    private int killCount = 0;

    /** 发射者技能 ID（用于经验奖励定向） */
    private String ownerSkillId = "black_magic";

    /**
     * Keeps the field defaults: damage 1, speed 2, an 80-tick lifetime and no target, so the
     * missile never steers.
     */
    public BlackMagicMissileEntity(EntityType<? extends BlackMagicMissileEntity> type, Level level)
    {
        super(type, level);
    }

    /**
     * 发射时调用
     * @param level  世界
     * @param shooter 发射者
     * @param damage  伤害
     * @param speed   直冲速度
     * @param target  目标实体（可为null）
     */
    public BlackMagicMissileEntity(Level level, Entity shooter, float damage,
                                   float speed, LivingEntity target)
    {
        // A null target leaves both targetUuid and cachedTarget null, so the steering step is
        // skipped and the missile keeps whatever motion it already has.
        super(MobRegistry.BLACK_MAGIC_MISSILE.get(), level);
        this.m_5602_(shooter);
        this.damage = damage;
        this.speed = speed;
        // Only the UUID is written to the tag, so after loading, the tick search below rebuilds
        // cachedTarget from it.
        this.targetUuid = target != null ? target.m_20148_() : null;
        this.cachedTarget = target;
    }

    /** 设置发射者技能ID（在发射前调用）*/
    public void setOwnerSkillId(String skillId) { this.ownerSkillId = skillId; }

    @Override
    protected void m_8097_() {}

    // -------------------------------------------------------------------------
    // Tick 逻辑
    // -------------------------------------------------------------------------

    @Override
    public void m_8119_()
    {
        super.m_8119_();

        // 超时自动消散（给予一点技能经验）
        if (this.f_19797_ > maxTicks)
        {
            // The timeout path runs before any hit, so it grants the no-hit reward of 1 unless a
            // hit was already recorded.
            awardSkillExp();
            this.m_146870_();
            return;
        }

        // 如果目标UUID存在但cachedTarget未设置，在服务端寻找目标
        if (cachedTarget == null && targetUuid != null && !this.m_9236_().f_46443_)
        {
            // Runs on the server only while the cache is empty; it grows the box by 100 on each
            // side. If the target is outside that box, the search repeats every tick.
            AABB searchBox = this.m_20191_().m_82400_(100.0);
            Iterator<LivingEntity> it = this.m_9236_().m_6443_(
                    LivingEntity.class,
                    searchBox,
                    e -> e.m_6084_() && !e.m_21224_() && e.m_20148_().equals(targetUuid)
            ).iterator();

            if (it.hasNext())
            {
                LivingEntity le = it.next();
                // The first living match is taken; matching is by UUID only.
                cachedTarget = le;
            }
        }

        // 服务端：目标存在时朝目标更新方向，目标不存在时保持当前方向
        if (!this.m_9236_().f_46443_)
        {
            // When the cached target dies, the reference is kept but this check fails, so the
            // missile flies on its last motion.
            if (cachedTarget != null && cachedTarget.m_6084_())
            {
                Vec3 current = this.m_20182_();
                // Aims at half the target's height above its position, so the missile heads for
                // the body rather than the feet.
                Vec3 targetPos = cachedTarget.m_20182_().m_82520_(0,
                        cachedTarget.m_20206_() * 0.5, 0);
                Vec3 direction = targetPos.m_82546_(current);
                double dist = direction.m_82553_();

                // Within 0.5 blocks the direction is left alone, so a near-zero vector is never
                // normalised; the previous motion carries the missile into contact.
                if (dist > 0.5)
                {
                    // Normalising and then scaling by speed sets the step length to exactly speed.
                    // For example, a target 10 blocks due +Z at speed 2 gives motion (0, 0, 2),
                    // which closes the gap in 5 ticks.
                    direction = direction.m_82541_();
                    // 使用动量赋值维持速度，避免直接操作坐标导致瞬移
                    Vec3 newMotion = new Vec3(
                            direction.f_82479_ * speed,
                            direction.f_82480_ * speed,
                            direction.f_82481_ * speed
                    );
                    this.m_20256_(newMotion);
                }
            }
        }

        // 移动弹体（碰撞检测）
        Vec3 motion = this.m_20184_();
        // Steering happens only on the server, so on the client this move uses whatever motion it
        // already holds.
        this.m_6478_(MoverType.SELF, motion);

        // 面朝运动方向
        if (motion.m_82556_() > 1e-7)
        {
            // The length guard keeps asin from dividing by zero. For example, motion (0, 0, 2)
            // gives yaw atan2(0, 2) = 0 and pitch asin(0) = 0.
            float yaw = (float)(Math.atan2(-motion.f_82479_, motion.f_82481_) * (180.0 / Math.PI));
            float pitch = (float)(Math.asin(motion.f_82480_ / motion.m_82553_()) * (180.0 / Math.PI));
            this.m_146922_(yaw);
            this.m_146926_(pitch);
        }

        // 碰撞检测（命中方块）
        if (this.m_20096_() || this.f_19862_ || this.f_19863_)
        {
            // Experience is granted only on the server, but removal runs on both sides.
            if (!this.m_9236_().f_46443_)
                this.awardSkillExp();
            this.m_146870_();
            return;
        }

        // 生成服务端粒子
        if (!this.m_9236_().f_46443_ && this.f_19797_ % 2 == 0)
        {
            // Particles appear on even tick counts only: 2 per burst with a 0.1 spread.
            if (this.m_9236_() instanceof ServerLevel serverLevel)
            {
                serverLevel.m_8767_(
                        ParticleTypes.f_123755_,
                        this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        2, 0.1, 0.1, 0.1, 0.0
                );
            }
        }

        // 碰撞检测（仅服务端处理伤害，命中首个实体后消散）
        if (!this.m_9236_().f_46443_)
        {
            // Grows the box by 0.5, leaving out the owner and dead or dying entities.
            AABB box = this.m_20191_().m_82400_(0.5);
            List<LivingEntity> entities = this.m_9236_().m_6443_(
                    LivingEntity.class, box,
                    e -> e != this.m_19749_() && e.m_6084_() && !e.m_21224_()
            );

            for (LivingEntity target : entities)
            {
                // The damage source credits the owner only when it is a LivingEntity; otherwise
                // null is passed as the attacker.
                target.m_6469_(
                    DamageTypeRegistry.dark(this.m_19749_() instanceof LivingEntity le ? le : null, this),
                    damage
                );
                // 附加3秒状态效果
                target.m_7292_(new MobEffectInstance(
                        MobEffects.f_216964_,
                        60, 0, false, false
                ));
                // 记录命中和击杀
                hitEntity = true;
                // The effect added above lasts 60 ticks (3 s) at amplifier 0.
                hitCount++;
                // The kill check runs after the damage, counting the target if it is no longer
                // alive or its health is at or below 0.
                if (!target.m_6084_() || target.m_21223_() <= 0.0f)
                    killCount++;
                // Returning inside the loop means only the first listed entity is hit, so hitCount
                // is at most 1 and one missile earns at most 4 + 12 = 16.
                awardSkillExp();
                this.m_146870_();
                return;
            }
        }
    }

    @Override
    protected void m_8060_(BlockHitResult result)
    {
        super.m_8060_(result);

        // Server-only block-hit effects: a sound at the hit point, 6 particles with a 0.2 spread,
        // then the reward and removal.
        if (!this.m_9236_().f_46443_)
        {
            this.m_9236_().m_6263_(
                    null,
                    result.m_82450_().f_82479_, result.m_82450_().f_82480_, result.m_82450_().f_82481_,
                    SoundEvents.f_12556_, SoundSource.HOSTILE,
                    0.4F, 0.5F
            );

            if (this.m_9236_() instanceof ServerLevel serverLevel)
            {
                serverLevel.m_8767_(
                        ParticleTypes.f_123755_,
                        result.m_82450_().f_82479_,
                        result.m_82450_().f_82480_,
                        result.m_82450_().f_82481_,
                        6, 0.2, 0.2, 0.2, 0.05
                );
            }

            // 命中方块：给予技能经验
            awardSkillExp();
            this.m_146870_();
        }
    }

    /** 飞弹消散or命中时调用，给予技能经验奖励 */
    private void awardSkillExp()
    {
        if (this.m_9236_().f_46443_) return;
        // Only a ServerPlayer owner gets experience; any other owner, or none, ends here.
        if (!(this.m_19749_() instanceof ServerPlayer player)) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // The skill is looked up by ownerSkillId; if the player lacks that skill, no
            // experience is given.
            SkillInstance skill = data.getSkillInstance(ownerSkillId);
            if (skill == null) return;
            // 命中敌人：使用命中/击杀经验；否则给少量基础奖励
            int baseExp = hitEntity ? (hitCount * 4 + killCount * 12) : 1;
            skill.addExperience(baseExp, player);
        });
    }

    @Override
    public void m_7380_(CompoundTag tag)
    {
        super.m_7380_(tag);
        tag.m_128350_("Damage", damage);
        tag.m_128350_("Speed", speed);
        tag.m_128405_("MaxTicks", maxTicks);
        tag.m_128359_("OwnerSkillId", ownerSkillId);
        // The TargetUUID key is omitted when there is no target, and the read side only sets the
        // field when the key is present.
        if (targetUuid != null)
            tag.m_128362_("TargetUUID", targetUuid);
    }

    @Override
    public void m_7378_(CompoundTag tag)
    {
        super.m_7378_(tag);
        this.damage = tag.m_128457_("Damage");
        this.speed = tag.m_128457_("Speed");
        this.maxTicks = tag.m_128451_("MaxTicks");
        // An absent OwnerSkillId falls back to "black_magic", the same value as the field's
        // default.
        this.ownerSkillId = tag.m_128441_("OwnerSkillId") ? tag.m_128461_("OwnerSkillId") : "black_magic";
        if (tag.m_128403_("TargetUUID"))
            this.targetUuid = tag.m_128342_("TargetUUID");
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_()
    {
        // Uses Forge's NetworkHooks to build the spawn packet, so clients receive this entity.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
