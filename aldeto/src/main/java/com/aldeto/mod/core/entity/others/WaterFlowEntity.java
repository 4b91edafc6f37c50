/*
 * Defines a projectile entity shaped as a flat wall of water that drifts along its motion vector
 * and damages living things inside it at intervals. A shooter, damage and lifetime come in through
 * the second constructor, and damage and lifetime are also written to and read back from tags.
 * Each call of the m_8119_ override checks the lifetime, spawns particles on the client, moves the
 * entity, rebuilds its box at the new position, and then, on the server, deals pulse damage to
 * what that box contains.
 */
package com.aldeto.mod.core.entity.others;

import com.aldeto.mod.core.entity.StatManagerBypass;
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public class WaterFlowEntity extends Projectile {

    private float damage = 1.0f;
    private int maxTicks = 100;
    private final Set<UUID> hitEntities = new HashSet<>();

    public WaterFlowEntity(EntityType<? extends WaterFlowEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Constructor for spawning from a shooter; the other constructor keeps the defaults of 1.0
     * damage and 100 maxTicks unless m_7378_ later overwrites them from a tag.
     */
    public WaterFlowEntity(Level level, LivingEntity shooter, float damage, int maxTicks) {
        super(MobRegistry.WATER_FLOW.get(), level);
        this.m_5602_(shooter);
        this.damage = damage;
        this.maxTicks = maxTicks;
    }

    @Override
    protected void m_8097_() {

    }

    /**
     * AABB：
     * halfW = 2.0（X方向）
     * halfD = 0.7（Z方向）
     * y: [m_20186_(), m_20186_() + H]
     */
    private void updateWallBounds() {
        // The box is axis-aligned, so the wide side always lies along X whatever the motion
        // direction; at x=10, y=64, z=5 it spans X 8 to 12, Y 64 to 66.5 and Z 4.3 to 5.7.
        float halfW = 2.0f;   // 水墙宽度（X）
        float H     = 2.5f;   // 水墙高度
        float halfD = 0.7f;   // 水墙厚度（Z）

        double x = this.m_20185_();
        double y = this.m_20186_();
        double z = this.m_20189_();

        this.m_20011_(new AABB(
                x - halfW, y,     z - halfD,
                x + halfW, y + H, z + halfD
        ));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Checked first, so an expired wall neither moves nor deals damage; the return skips the
        // rest of this call.
        if (this.f_19797_ > maxTicks) {
            m_146870_();
            return;
        }

        // 客户端粒子
        if (this.m_9236_().f_46443_) {
            for (int i = 0; i < 5; i++) {
                double ox = (this.f_19796_.m_188500_() - 0.5) * 2.0; // X 左右扩散 [-1, 1]
                double oy = (this.f_19796_.m_188500_() - 0.3) * 0.5; // 少量上下扩散 ~[-0.15,0.35]
                double oz = (this.f_19796_.m_188500_() - 0.5) * 2.0; // Z 深度方向扩散 [-1, 1]
                this.m_9236_().m_7106_(
                        ParticleTypes.f_123769_,
                        this.m_20185_() + ox,
                        this.m_20186_() + oy,
                        this.m_20189_() + oz,
                        0.0, 0.05, 0.0
                );
            }
        }

        // 推进位置
        Vec3 motion = this.m_20184_();
        Vec3 newPos = this.m_20182_().m_82549_(motion);
        this.m_6034_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);

        // Rebuilt after moving so the damage query below searches at the new position rather than
        // the old one.
        updateWallBounds();

        // Damage is applied only on the server, when f_19797_ is a multiple of 5, and each pulse
        // deals a quarter of damage to every live entity in the box other than m_19749_; with
        // damage 8 that is 2 per pulse.
        if (!this.m_9236_().f_46443_ && (this.f_19797_ % 5 == 0)) {
            AABB box = this.m_20191_();
            List<LivingEntity> entities = this.m_9236_().m_6443_(LivingEntity.class, box,
                    e -> e != this.m_19749_() && e.m_6084_());
            for (LivingEntity target : entities) {
                DamageSource source = DamageTypeRegistry.water((LivingEntity) m_19749_(),this);
                StatManagerBypass.dealEnergyDamage(
                        target,
                        this.m_19749_(),
                        this.damage * 0.25f,
                        source
                );
            }
        }
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        // 无命中阻挡效果
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // These keys must match the ones read back in m_7378_.
        tag.m_128350_("Damage", this.damage);
        tag.m_128405_("MaxTicks", this.maxTicks);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.damage = tag.m_128457_("Damage");
        this.maxTicks = tag.m_128451_("MaxTicks");
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
