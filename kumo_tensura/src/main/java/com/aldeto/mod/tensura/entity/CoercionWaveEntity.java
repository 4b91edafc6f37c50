/*
 * Holds a stationary tube-shaped wave: a direction plus a fixed range and radius that other code
 * reads through the getters, and a tick limit after which the server removes it. The direction is
 * set by the server-side constructor, sent to clients once in the spawn data, and kept in the save
 * tag along with the limit. The spawn packet from NetworkHooks is what carries that extra data.
 * Every read of the direction normalizes it again.
 */
package com.aldeto.mod.tensura.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

/**
 * 强制波：沿施放朝向的管状波。
 *
 * <p>实体本身不移动、无重力、无物理，对外提供管轴向、量程 {@value #TUBE_RANGE}、
 * 半径 {@value #TUBE_RADIUS} 与剩余寿命比例。
 *
 * <p>存活 {@value #LIFETIME} tick 后在服务端自我移除。
 */
public class CoercionWaveEntity extends Entity implements IEntityAdditionalSpawnData {

    private static final int    LIFETIME    = 30;
    private static final double TUBE_RANGE  = 20.0;
    private static final double TUBE_RADIUS = 1.5;

    /**
     * Defaults to LIFETIME; the load method replaces it with the saved value, and both the removal
     * check and getLifeProgress compare or divide against it.
     */
    private int lifetime = LIFETIME;
    /** 管轴向（单位向量） */
    private Vec3 direction = Vec3.f_82478_;

    public CoercionWaveEntity(EntityType<? extends CoercionWaveEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;   // 无物理：不与方块碰撞
        this.m_20242_(true);    // 无重力
    }

    /**
     * Server-side constructor for a new wave; dir is normalized here, so callers may pass a
     * non-unit vector.
     */
    public CoercionWaveEntity(EntityType<? extends CoercionWaveEntity> type, ServerLevel level,
                              Vec3 spawnPos, Vec3 dir) {
        this(type, level);
        this.direction = dir.m_82541_();
        this.m_146884_(spawnPos);
        this.lifetime = LIFETIME;
    }

    /**
     * Nothing is registered here; the direction reaches clients through the spawn data instead.
     */
    @Override
    protected void m_8097_() { }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Removal happens only on the server; with LIFETIME 30 the wave goes on the tick its tick
        // count reaches 30, and getLifeProgress over the same count falls from 1 at tick 0 to 0.5
        // at 15 and 0 at 30.
        if (!this.m_9236_().f_46443_ && this.f_19797_ >= this.lifetime)
            this.m_146870_();
    }

    /** 管轴向（单位向量）。 */
    public Vec3 getWaveDirection() { return this.direction; }

    /** 管的量程。 */
    public double getTubeRange() { return TUBE_RANGE; }

    /** 管半径。 */
    public double getTubeRadius() { return TUBE_RADIUS; }

    /** 剩余寿命比例：1 → 0。 */
    public float getLifeProgress() { return 1f - (float) this.f_19797_ / this.lifetime; }

    /**
     * A cube of half-size TUBE_RANGE around the entity, shifted 10 blocks along direction: for
     * direction (1,0,0) at the origin it spans x −10 to 30, so the 20-block tube ahead stays
     * inside.
     */
    @Override
    public AABB m_6921_() {
        return new AABB(this.m_20185_() - TUBE_RANGE, this.m_20186_() - TUBE_RANGE,
                        this.m_20189_() - TUBE_RANGE, this.m_20185_() + TUBE_RANGE,
                        this.m_20186_() + TUBE_RANGE, this.m_20189_() + TUBE_RANGE)
                .m_82383_(this.direction.m_82490_(10.0));
    }

    // ── 渲染与交互 ──────────────────────────────────────────────────────────
    @Override public boolean m_6783_(double dist) { return dist < 64.0 * 64.0; }
    @Override public boolean m_6087_()     { return false; }
    @Override public boolean m_6097_()           { return false; }
    @Override public boolean m_20068_()    { return true; }   // 无重力
    @Override public boolean m_6051_()   { return false; }

    // ── 生成数据（朝向随生成包同步一次） ──────────────────
    @Override
    public void writeSpawnData(FriendlyByteBuf buf) {
        // The order x, y, z must match readSpawnData exactly, because the buffer carries no field
        // names.
        buf.writeDouble(this.direction.f_82479_);
        buf.writeDouble(this.direction.f_82480_);
        buf.writeDouble(this.direction.f_82481_);
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buf) {
        // Normalizing again on the client keeps the getter returning a unit vector.
        this.direction = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())
                .m_82541_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // This saves the tick limit, not the ticks already lived.
        tag.m_128405_("Lifetime", this.lifetime);
        tag.m_128347_("DirX", this.direction.f_82479_);
        tag.m_128347_("DirY", this.direction.f_82480_);
        tag.m_128347_("DirZ", this.direction.f_82481_);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.lifetime = tag.m_128451_("Lifetime");
        this.direction = new Vec3(tag.m_128459_("DirX"), tag.m_128459_("DirY"),
                tag.m_128459_("DirZ")).m_82541_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge's spawning packet is the one that carries writeSpawnData to clients; without it
        // the client direction would never be set.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
