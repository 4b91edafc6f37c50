/*
 * Holds the per-position settings of a poison fluid block: impact damage, a poison-over-time
 * switch with its duration and rate, a paralysis switch, and damage per second.
 * PoisonFluidBlock.m_6807_ fills them through setConfig from a bucket's tag, and m_7892_ reads
 * them back through the getters. m_183515_ writes six keys and m_142466_ reads the same six back.
 * m_5995_ and handleUpdateTag reuse these two methods, so the update tag carries exactly the saved
 * fields.
 */
package com.aldeto.mod.core.block;

import com.aldeto.mod.data.BlockEntityRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 毒液流体方块实体。
 *
 * <p>存储毒液块的自定义配置参数（冲击伤害、DOT 配置、麻痹开关、每秒伤害）。
 * 通过 {@link ClientboundBlockEntityDataPacket} 同步到客户端。</p>
 *
 * <h2>配置来源</h2>
 * <ol>
 *   <li>玩家使用毒液桶 → 桶中的 NBT 配置写入方块的 BlockEntity</li>
 *   <li>没有配置的毒液块 → BlockEntity 保持默认值（dpsPerSecond 为 1.0）</li>
 * </ol>
 *
 * @see PoisonFluidBlock
 * @see com.aldeto.mod.core.item.PoisonFluidBucketItem
 */
public class PoisonFluidBlockEntity extends BlockEntity {

    /**
     * 冲击伤害。
     */
    private float impactDamage = 2.0f;

    /**
     * 是否触发 DOT（持续伤害）。
     */
    private boolean dotEnabled = false;

    /**
     * 中毒效果持续时间（游戏刻）。
     */
    private int dotDurationTicks = 60;

    /**
     * DOT 伤害（每秒）。
     */
    private float dotDps = 1.0f;

    /**
     * 是否触发麻痹。
     */
    private boolean paralysisEnabled = false;

    /**
     * 每秒伤害。
     */
    private float dpsPerSecond = 1.0f;

    public PoisonFluidBlockEntity(BlockPos pos, BlockState state) {
        // PoisonFluidBlock.m_142194_ creates one instance for each poison fluid block position,
        // typed with the entry registered as POISON_FLUID.
        super((BlockEntityType) BlockEntityRegistry.POISON_FLUID.get(), pos, state);
    }

    // ==================== Getter ====================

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

    /**
     * PoisonFluidBlock uses this value both as the damage dealt each second and as its only test
     * of whether the block is configured. Exactly 1.0 counts as unconfigured, so a bucket set to
     * 1.0 acts like a plain block, and nearby configured source blocks or the built-in defaults
     * are used instead.
     */
    public float getDpsPerSecond() {
        return dpsPerSecond;
    }

    // ==================== Setter ====================

    public void setConfig(float impactDamage, boolean dotEnabled,
                          int dotDurationTicks, float dotDps,
                          boolean paralysisEnabled, float dpsPerSecond) {
        // Values are stored as given with no range check; PoisonFluidBlock.m_6807_ reads them from
        // a bucket tag using the same key names as m_183515_.
        this.impactDamage = impactDamage;
        this.dotEnabled = dotEnabled;
        this.dotDurationTicks = dotDurationTicks;
        this.dotDps = dotDps;
        this.paralysisEnabled = paralysisEnabled;
        this.dpsPerSecond = dpsPerSecond;
        this.m_6596_();
    }

    // ==================== NBT 序列化 ====================

    @Override
    protected void m_183515_(CompoundTag tag) {
        // Base data is written first. These key strings must stay identical to those read in
        // m_142466_ and to the bucket tag keys read in PoisonFluidBlock.m_6807_.
        super.m_183515_(tag);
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

    // ==================== 网络同步 ====================

    /**
     * 获取更新数据包（用于同步到客户端）。
     */
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /**
     * 获取更新时发送的标签。
     */
    @Override
    public CompoundTag m_5995_() {
        // A fresh tag filled by m_183515_, so the update payload carries the same six fields as
        // the saved data.
        CompoundTag tag = new CompoundTag();
        this.m_183515_(tag);
        return tag;
    }

    /**
     * 处理更新标签（客户端接收）。
     */
    public void handleUpdateTag(CompoundTag tag) {
        // Applies a received tag through m_142466_, the reverse of m_5995_.
        this.m_142466_(tag);
    }

    /**
     * 获取更新数据包。
     */
    public Packet m_58483_() {
        return getUpdatePacket();
    }
}
