/*
 * A straight-flying piercing spear that never steers: it moves on its existing motion and ends on
 * timeout or block contact. On the server, each tick it damages every living entity within 0.5 of
 * its box, at most once per target. Multipart bodies are keyed by their head's UUID, so all parts
 * of one body count as a single target. The hit and kill counters feed awardSkillExp, which always
 * credits the "black_magic" skill.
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
 * 黑魔法长矛弹射物实体。
 * 高速直冲，可穿透多个实体（每个实体只命中一次），对命中对象造成穿刺伤害。
 */
public class BlackSpearEntity extends Projectile
{
    private float damage = 1;
    private float speed = 2.5f;
    private int maxTicks = 80;
    /**
     * Holds the UUIDs already damaged, with head UUIDs standing in for multipart parts. It only
     * grows during the spear's life and is not written to the tag.
     */
    private final Set<UUID> hitEntities = new HashSet<>();

    /** 是否命中过实体（用于计算 skill exp） */
    private boolean hitEntity = false;

    /** 命中实体数量 */
    private int hitCount = 0;

    /** 击杀实体数量 */
    private int killCount = 0;

    public BlackSpearEntity(EntityType<? extends BlackSpearEntity> type, Level level)
    {
        super(type, level);
    }

    /**
     * Sets the owner, damage and speed; there is no target, and the tick never changes the motion.
     */
    public BlackSpearEntity(Level level, Entity shooter, float damage, float speed)
    {
        super(MobRegistry.BLACK_SPEAR.get(), level);
        this.m_5602_(shooter);
        this.damage = damage;
        this.speed = speed;
    }

    @Override
    protected void m_8097_() {}

    @Override
    public void m_8119_()
    {
        super.m_8119_();

        // Unlike a hit, reaching the timeout ends the spear; at the default 80 it lasts until the
        // tick count exceeds 80.
        if (this.f_19797_ > maxTicks)
        {
            awardSkillExp();
            this.m_146870_();
            return;
        }

        // 沿运动方向直冲
        Vec3 motion = this.m_20184_();
        // The spear keeps flying on whatever motion it already holds, since the motion is never
        // reassigned here.
        this.m_6478_(MoverType.SELF, motion);

        // 碰撞检测
        if (this.m_20096_() || this.f_19862_ || this.f_19863_)
        {
            // This runs on both sides; awardSkillExp returns at once on the client.
            this.awardSkillExp();
            this.m_146870_();
            return;
        }

        // Particles appear every third tick: 3 per burst with a 0.15 spread.
        if (!this.m_9236_().f_46443_ && this.f_19797_ % 3 == 0)
        {
            if (this.m_9236_() instanceof ServerLevel serverLevel)
                serverLevel.m_8767_(
                        ParticleTypes.f_123755_,
                        this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        3, 0.15, 0.15, 0.15, 0.0
                );
        }

        if (!this.m_9236_().f_46443_)
        {
            AABB box = this.m_20191_().m_82400_(0.5);
            // The filter already leaves out targets whose head UUID is in the set, so earlier
            // ticks' victims are skipped.
            List<LivingEntity> entities = this.m_9236_().m_6443_(
                    LivingEntity.class, box,
                    e -> e != this.m_19749_() && e.m_6084_()
                            && !e.m_21224_()
                            && !hitEntities.contains(resolveHitUuid(e))
            );

            for (LivingEntity target : entities)
            {
                // 使用实体头部 UUID（多段式实体会走这里）
                UUID hitUuid = resolveHitUuid(target);
                // add returns false for a repeat within the same tick, so when two parts of one
                // body are both in range, only the first is damaged.
                if (!hitEntities.add(hitUuid)) continue;

                target.m_6469_(
                    DamageTypeRegistry.piercing(this.m_19749_() instanceof LivingEntity le ? le : null, this),
                    damage
                );

                // 记录命中和击杀
                hitEntity = true;
                hitCount++;
                // Every entity hit in a tick is counted. Example: three hits with one kill gives
                // 3*4 + 1*12 = 24 experience.
                if (!target.m_6084_() || target.m_21223_() <= 0.0f)
                    killCount++;
            }
        }
    }

    /** 获取实体的有效命中UUID（多段式实体返回头部UUID） */
    private static UUID resolveHitUuid(LivingEntity entity)
    {
        // For a multipart body with a head, the head's UUID is returned; otherwise the entity's
        // own UUID is used.
        if (entity instanceof MultipartMonsterBody body)
        {
            Entity head = body.getHeadEntity();
            if (head != null) return head.m_20148_();
        }
        return entity.m_20148_();
    }

    @Override
    protected void m_8060_(BlockHitResult result)
    {
        super.m_8060_(result);
        // Server-only block-hit effects: a sound at volume 0.5 and 8 particles, then the reward
        // and removal.
        if (!this.m_9236_().f_46443_)
        {
            this.m_9236_().m_6263_(
                    null,
                    result.m_82450_().f_82479_, result.m_82450_().f_82480_, result.m_82450_().f_82481_,
                    SoundEvents.f_12556_, SoundSource.HOSTILE,
                    0.5F, 0.5F
            );

            if (this.m_9236_() instanceof ServerLevel serverLevel)
            {
                serverLevel.m_8767_(
                        ParticleTypes.f_123755_,
                        result.m_82450_().f_82479_,
                        result.m_82450_().f_82480_,
                        result.m_82450_().f_82481_,
                        8, 0.2, 0.2, 0.2, 0.05
                );
            }

            // 命中方块：给予技能经验
            awardSkillExp();
            this.m_146870_();
        }
    }

    /** 长矛消散or命中时调用，给予技能经验奖励 */
    private void awardSkillExp()
    {
        if (this.m_9236_().f_46443_) return;
        if (!(this.m_19749_() instanceof ServerPlayer player)) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // The skill id is fixed, unlike the missile's configurable one; if the player lacks
            // the skill, nothing is added.
            SkillInstance skill = data.getSkillInstance("black_magic");
            if (skill == null) return;
            // 命中敌人：使用命中/击杀经验；否则给少量基础奖励
            int baseExp = hitEntity ? (hitCount * 4 + killCount * 12) : 1;
            skill.addExperience(baseExp, player);
        });
    }

    @Override
    public void m_7380_(CompoundTag tag)
    {
        // Only damage, speed and lifetime are saved; the hit set and counters start empty again
        // after loading.
        super.m_7380_(tag);
        tag.m_128350_("Damage", damage);
        tag.m_128350_("Speed", speed);
        tag.m_128405_("MaxTicks", maxTicks);
    }

    @Override
    public void m_7378_(CompoundTag tag)
    {
        super.m_7378_(tag);
        this.damage = tag.m_128457_("Damage");
        this.speed = tag.m_128457_("Speed");
        this.maxTicks = tag.m_128451_("MaxTicks");
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_()
    {
        // Uses Forge's NetworkHooks to build the spawn packet for clients.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
