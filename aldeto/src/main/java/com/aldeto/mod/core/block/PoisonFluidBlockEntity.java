/*
 * Holds one poison fluid block's damage settings: an impact damage, a damage-over-time switch with
 * its duration in ticks and rate, a paralysis switch, and a per-second damage value. setConfig
 * replaces all six at once and then calls m_6596_. m_183515_ writes the six values under fixed
 * keys and m_142466_ reads the same keys back. m_5995_ and the update packet reuse m_183515_, and
 * handleUpdateTag reuses m_142466_, so saved data, the sync tag and the client copy share one
 * field layout.
 */
package com.aldeto.mod.core.block;

import com.aldeto.mod.data.BlockEntityRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 毒液方块实体：存储毒液的伤害与效果配置数据。
 * <p>
 * 配置写入 NBT，并通过更新标签/数据包同步到客户端。
 * </p>
 */
public class PoisonFluidBlockEntity extends BlockEntity {
    // 命中瞬间的伤害值
    private float impactDamage = 2.0F;
    /**
     * These defaults hold until setConfig or m_142466_ overwrites them, so a fresh entity reports
     * impact 2.0, DoT off, 60 ticks at 1.0, and paralysis off.
     */
    private boolean dotEnabled = false;
    /**
     * Counted in ticks, not seconds: 60 ticks is three seconds at the standard 20 ticks per
     * second.
     */
    private int dotDurationTicks = 60;
    private float dotDps = 1.0F;
    // Paralysis effect toggle
    private boolean paralysisEnabled = false;
    private float dpsPerSecond = 1.0F;  // damage per second

    public PoisonFluidBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityRegistry.POISON_FLUID.get(), pos, state);
    }

    public float getImpactDamage() {
        return impactDamage;
    }

    public boolean isDotEnabled() {
        return dotEnabled;
    }

    public int getDotDurationTicks() {
        return dotDurationTicks;
    }

    public float getDotDps() {
        return dotDps;
    }

    public boolean isParalysisEnabled() {
        return paralysisEnabled;
    }

    public float getDpsPerSecond() {
        return dpsPerSecond;
    }

    /**
     * All six values are replaced together, so a caller changing one must pass the current values
     * of the others, for example read from the getters above.
     */
    public void setConfig(float impactDamage, boolean dotEnabled, int dotDurationTicks, float dotDps,
                          boolean paralysisEnabled, float dpsPerSecond) {
        this.impactDamage = impactDamage;
        this.dotEnabled = dotEnabled;
        this.dotDurationTicks = dotDurationTicks;
        this.dotDps = dotDps;
        this.paralysisEnabled = paralysisEnabled;
        this.dpsPerSecond = dpsPerSecond;
        this.m_6596_();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Each key here must match the one read in m_142466_ exactly; renaming a key on only one
        // side loses that value on load.
        tag.m_128350_("ImpactDamage", impactDamage);
        tag.m_128379_("DotEnabled", dotEnabled);
        tag.m_128405_("DotDurationTicks", dotDurationTicks);
        tag.m_128350_("DotDps", dotDps);
        tag.m_128379_("ParalysisEnabled", paralysisEnabled);
        tag.m_128350_("DpsPerSecond", dpsPerSecond);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.impactDamage = tag.m_128457_("ImpactDamage");
        this.dotEnabled = tag.m_128471_("DotEnabled");
        this.dotDurationTicks = tag.m_128451_("DotDurationTicks");
        this.dotDps = tag.m_128457_("DotDps");
        this.paralysisEnabled = tag.m_128471_("ParalysisEnabled");
        this.dpsPerSecond = tag.m_128457_("DpsPerSecond");
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public CompoundTag m_5995_() {
        // Starts from a new empty tag rather than a base-class tag, so the sync tag carries only
        // what m_183515_ writes.
        CompoundTag tag = new CompoundTag();
        this.m_183515_(tag);
        return tag;
    }

    /**
     * Applies a received tag through the same read path used for loading, so the client copy ends
     * up with the same six values.
     */
    @Override
    public void handleUpdateTag(CompoundTag tag) { this.m_142466_(tag); }

    /**
     * Returns the same packet as getUpdatePacket, so both paths send identical data.
     */
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return getUpdatePacket();
    }
}
