/*
 * An earth-element projectile that, on each update, stops at the first block on its path and
 * otherwise moves. On the server it then damages each living entity in a slightly enlarged box
 * once per ball. Damage is routed through StatManagerBypass.dealDamage with DamageElement.EARTH,
 * not applied to the target directly. The hit and kill counts feed awardSkillExp, which rewards
 * the owner's "earth_magic" skill when the ball times out or meets a block. Damage, speed,
 * knockback and the tick limit are saved and loaded with the entity.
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
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * 土魔法土球实体
 * <p>
 * 土属性投射物：直线飞行，可穿透命中的实体，
 * 碰到方块时消失。
 */
public class EarthBallProjectileEntity extends Projectile {
    /** 伤害 */
    private float damage = 1.0f;
    /** 速度 */
    private float speed = 1.2f;
    /** 击退强度 */
    private float knockback = 0.3f;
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

    public EarthBallProjectileEntity(EntityType<? extends EarthBallProjectileEntity> type, Level level) {
        super(type, level);
    }

    /**
     * No motion is assigned here, so the caller must set the velocity that m_8119_ reads.
     * Knockback is stored and saved but not applied to targets in this class.
     */
    public EarthBallProjectileEntity(Level level, Entity shooter, float damage, float speed, float knockback) {
        super(MobRegistry.EARTH_BALL_PROJECTILE.get(), level);
        this.m_5602_(shooter);
        this.damage = damage;
        this.speed = speed;
        this.knockback = knockback;
    }

    @Override
    protected void m_8097_() {
        // 无需同步数据
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // With maxTicks at 80, removal comes on the update where f_19797_ is 81, and experience is
        // awarded first.
        if (this.f_19797_ > maxTicks) {
            awardSkillExp();
            this.m_146870_();
            return;
        }

        // 移动
        Vec3 motion = this.m_20184_();
        // A block in this tick's path ends the ball through m_8060_ before it moves.
        BlockHitResult blockHit = this.m_9236_().m_45547_(new ClipContext(this.m_20182_(),
                this.m_20182_().m_82549_(motion), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // The ray runs from the current position to that position plus motion and ignores fluids,
        // so water does not stop the ball. On the client, m_8060_ removes nothing, but the return
        // still skips this update's move.
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            this.m_8060_(blockHit);
            return;
        }
        // The move is reached only when the ray missed, so the full motion is applied.
        this.m_6478_(MoverType.SELF, motion);

        // 服务端检测实体碰撞
        if (!this.m_9236_().f_46443_) {
            // 粒子
            if (this.f_19797_ % 3 == 0 && this.m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(ParticleTypes.f_123755_,
                        this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        3, 0.15, 0.15, 0.15, 0.0);
            }

            // The box is grown by 0.3, a smaller reach than the dark bullet's 0.5.
            AABB box = this.m_20191_().m_82400_(0.3);
            // The filter uses each entity's own UUID without resolving multipart heads and does
            // not check m_21224_, so separate parts of one body count as separate targets.
            List<LivingEntity> entities = this.m_9236_().m_6443_(
                    LivingEntity.class, box,
                    e -> e != this.m_19749_() && e.m_6084_() && !hitEntities.contains(e.m_20148_()));

            for (LivingEntity target : entities) {
                hitEntities.add(target.m_20148_());
                // 伤害
                DamageSource source = this.m_9236_().m_269111_().m_269104_(this, this.m_19749_());
                StatManagerBypass.dealDamage(target, this.m_19749_(), damage,
                        source, DamageElement.EARTH);

                hitEntity = true;
                hitCount++;
                // Kills are judged right after dealDamage returns, by the target no longer being
                // alive or having no health left.
                if (!target.m_6084_() || target.m_21223_() <= 0.0f) {
                    killCount++;
                }
            }
        }
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        super.m_8060_(result);
        // Only the server plays the sound, shows the 8-particle burst, awards experience and
        // removes the ball. The client does nothing beyond super.
        if (!this.m_9236_().f_46443_) {
            this.m_9236_().m_6263_(null, result.m_82450_().f_82479_, result.m_82450_().f_82480_, result.m_82450_().f_82481_,
                    SoundEvents.f_12442_, SoundSource.BLOCKS, 1.0f, 1.0f);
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
     * 给主动使用土魔法的玩家提升熟练度
     */
    private void awardSkillExp() {
        if (this.m_9236_().f_46443_) return;
        if (this.m_19749_() instanceof ServerPlayer player) {
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                SkillInstance skill = data.getSkillInstance("earth_magic");
                if (skill == null) return;
                int baseExp;
                if (this.hitEntity){
                    // For example, 3 hits and 0 kills give 3*4 = 12, while a ball that hit nothing
                    // gives 1.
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
        // hitEntities and the counters are not saved, so a reloaded ball can hit earlier targets
        // again and starts counting from zero.
        super.m_7380_(tag);
        tag.m_128350_("Damage", damage);
        tag.m_128350_("Speed", speed);
        tag.m_128350_("Knockback", knockback);
        tag.m_128405_("MaxTicks", maxTicks);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        damage = tag.m_128457_("Damage");
        speed = tag.m_128457_("Speed");
        knockback = tag.m_128457_("Knockback");
        maxTicks = tag.m_128451_("MaxTicks");
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge's spawn packet lets clients build this modded entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
