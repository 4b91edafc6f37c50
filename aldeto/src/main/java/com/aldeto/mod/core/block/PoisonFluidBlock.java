package com.aldeto.mod.core.block;

import com.aldeto.mod.core.item.PoisonFluidBucketItem;
import com.aldeto.mod.core.logic.effect.EffectSourceManager;
import com.aldeto.mod.data.DamageTypeRegistry;
import com.aldeto.mod.data.EffectRegistry;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;

/**
 * 毒液流体方块
 *
 * <p>毒液流体通过此方块表示。生物进入毒液后会受到毒性伤害。</p>
 *
 * <h2>方块特性</h2>
 * <ul>
 *   <li><b>伤害机制</b> - 生物处于毒液中时持续受到伤害，伤害量由 PoisonFluidBlockEntity 配置决定，默认 3.0/s</li>
 *   <li><b>DOT 毒性效果</b> - 可配置是否同时施加 SpiderPoison 效果，默认开启，持续时间与 DPS 由 BlockEntity 配置决定</li>
 *   <li><b>麻痹效果</b> - 可配置是否同时施加 Paralysis 效果（随机 1-3 秒），默认开启</li>
 *   <li><b>不接收随机刻</b> - {@link #m_6724_} 返回 false</li>
 *   <li><b>干涸机制</b> - 源方块每隔 200-299 游戏刻检查一次，有 10% 概率干涸成空气</li>
 * </ul>
 *
 * <h2>实体交互</h2>
 * <p>当生物处于毒液中时触发 {@link #m_7892_} 方法：</p>
 * <ul>
 *   <li>从当前或附近的 {@link PoisonFluidBlockEntity} 读取配置</li>
 *   <li>使用 {@link DamageTypeRegistry#poison} 对实体产生伤害</li>
 *   <li>如果实体尚未中毒，使用 {@link EffectSourceManager} 注册来源追踪后施加 SpiderPoison 效果</li>
 *   <li>如果实体尚未麻痹且 paralysisEnabled 为 true，随机施加 1-3 秒的 Paralysis 1 级</li>
 * </ul>
 *
 * <h2>与 BlockEntity 的协作</h2>
 * <p>通过 BlockEntity 存储桶中的自定义配置（impactDamage、dpsPerSecond、dotEnabled、dotDurationTicks、dotDps、paralysisEnabled）。
 * 玩家使用桶放置毒液块时，{@link #m_6807_} 方法通过 {@link PoisonFluidBucketItem#consumePendingConfig}
 * 获取待应用配置并写入 BlockEntity。{@link #m_7892_} 在 dpsPerSecond 不为默认值（1）时直接使用 BlockEntity 的配置；
 * 否则在周围 4 格内查找已配置的源方块并使用其配置。</p>
 *
 * <h2>相关类</h2>
 * <ul>
 *   <li>{@link PoisonFluidBlockEntity} - 存储自定义配置的 BlockEntity</li>
 *   <li>{@link PoisonFluidBucketItem} - 携带自定义配置的毒液桶</li>
 *   <li>{@link DamageTypeRegistry#poison} - 毒伤伤害来源</li>
 *   <li>{@link EffectSourceManager} - 来源追踪</li>
 * </ul>
 */
public class PoisonFluidBlock extends LiquidBlock implements EntityBlock {

    /**
     * 默认每秒伤害。
     */
    private static final float DEFAULT_DPS = 3.0f;

    // ==================== DOT 默认值 ====================

    /**
     * 默认 DOT 持续时间（游戏刻，20 游戏刻 = 1 秒）。
     */
    private static final int DEFAULT_DOT_DURATION = 100;
    /**
     * 默认 DOT 每秒伤害。
     */
    private static final float DEFAULT_DOT_DPS = 2.0f;

    /**
     * 干涸概率（10%）。
     */
    private static final float EVAPORATION_CHANCE = 0.1f;

    /**
     * 干涸检查的基础间隔（200 tick）。
     */
    private static final int EVAPORATION_INTERVAL = 200;

    /**
     * 构造毒液流体方块。
     *
     * @param fluid      流体供应商
     * @param properties 方块属性
     */
    public PoisonFluidBlock(Supplier<? extends FlowingFluid> fluid, BlockBehaviour.Properties properties) {
        super(fluid, properties);
    }

    // ==================== BlockEntity 方法 ====================

    /**
     * 创建新的 BlockEntity 实例。
     *
     * <p>每个毒液块位置对应一个 PoisonFluidBlockEntity，用于存储自定义参数。</p>
     *
     * @param blockPos  方块位置
     * @param blockState 方块状态
     * @return 新的 PoisonFluidBlockEntity 实例
     */
    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos blockPos, BlockState blockState) {
        return new PoisonFluidBlockEntity(blockPos, blockState);
    }

    // ==================== 实体交互 ====================

    /**
     * 当实体处于毒液块内时触发。
     *
     * <p>每秒（实体每 20 tick）按 dpsPerSecond 对实体造成一次毒性伤害，并根据
     * dotEnabled / paralysisEnabled 控制是否施加持续效果。</p>
     *
     * <p>首先检查实体是否为 {@link LivingEntity}，然后：</p>
     * <ol>
     *   <li>从当前或附近的 {@link PoisonFluidBlockEntity} 读取配置</li>
     *   <li>使用 {@link DamageTypeRegistry#poison} 创建伤害源并施加伤害</li>
     *   <li>如果 dotEnabled 为 true 且实体尚未中毒，使用 {@link EffectSourceManager} 注册来源后施加 SpiderPoison</li>
     *   <li>如果 paralysisEnabled 为 true 且实体尚未麻痹，随机施加 1-3 秒的 Paralysis 1</li>
     * </ol>
     *
     * @param blockState 当前方块状态
     * @param level      世界对象
     * @param pos        当前位置
     * @param entity     在方块内的实体
     */
    @Override
    public void m_7892_(BlockState blockState, Level level, BlockPos pos, Entity entity) {
        // 仅在服务端处理 LivingEntity
        if (level.f_46443_ || !(entity instanceof LivingEntity living)) return;

        // 默认配置
        float dps = DEFAULT_DPS;
        // These fallbacks differ from the block entity's own field defaults, which have DOT and
        // paralysis off. They apply when neither this block nor a nearby source holds a
        // non-default dpsPerSecond.
        boolean dotEnabled = true;
        int dotDurationTicks = DEFAULT_DOT_DURATION;
        float dotDps = DEFAULT_DOT_DPS;
        boolean paralysisEnabled = true;

        // 优先直接读取当前方块的 BlockEntity 配置（存储桶中的配置已写入此处）
        BlockEntity be = level.m_7702_(pos);
        // A dpsPerSecond of exactly 1.0 marks an unconfigured block entity, so a bucket that sets
        // 1.0 is treated as unconfigured and the nearby search runs instead.
        if (be instanceof PoisonFluidBlockEntity poisonBE && poisonBE.getDpsPerSecond() != 1.0f) {
            dps = poisonBE.getDpsPerSecond();
            dotEnabled = poisonBE.isDotEnabled();
            dotDurationTicks = poisonBE.getDotDurationTicks();
            dotDps = poisonBE.getDotDps();
            paralysisEnabled = poisonBE.isParalysisEnabled();
        } else {
            // 当前方块没有配置，从附近的源方块查找
            PoisonFluidBlockEntity sourceBE = findSourceBlockEntity(level, pos);
            // A block with default config borrows from the nearest configured source within 4; if
            // none is found, the defaults above stay.
            if (sourceBE != null) {
                dps = sourceBE.getDpsPerSecond();
                dotEnabled = sourceBE.isDotEnabled();
                dotDurationTicks = sourceBE.getDotDurationTicks();
                dotDps = sourceBE.getDotDps();
                paralysisEnabled = sourceBE.isParalysisEnabled();
            }
        }

        // 施加伤害（每秒一次，按秒伤）
        DamageSource source = DamageTypeRegistry.poison(living, null);
        // When the poison source is unavailable, damage still lands through a fallback from the
        // entity's own damage sources instead of being skipped.
        if (source == null) {
            source = living.m_269291_().m_269425_();
        }
        // Called once per tick while inside, but the hurt cooldown would stop nine in ten equal
        // hits, so the whole per-second damage lands once every 20 of the entity's ticks: the
        // default 3.0 gives 3.0 a second.
        if (living.f_19797_ % 20 == 0) entity.m_6469_(source, dps);

        // 施加 DOT 毒，等级字段携带每 tick 伤害的浮点位表示
        // 使用 EffectSourceManager 注册来源后施加效果
        if (dotEnabled && dotDps > 0 && !living.m_21023_(EffectRegistry.SPIDER_POISON.get())) {
            // The effect is only applied when absent, so its duration is not refreshed while it
            // runs. The entity is registered as its own source before the effect is added.
            EffectSourceManager.setSource(living, EffectRegistry.SPIDER_POISON.get(), living);
            // The amplifier holds the raw bits of the per-tick float, not a level number: dotDps
            // 2.0 is stored as the bits of 0.1, and Float.intBitsToFloat recovers 0.1 from it.
            living.m_7292_(new MobEffectInstance(
                    EffectRegistry.SPIDER_POISON.get(),
                    dotDurationTicks,
                    Float.floatToIntBits(dotDps / 20.0f),
                    false, false, true
            ));
        }

        // 施加麻痹（使用 EffectSourceManager 注册来源后施加，随机 1-3 秒）
        if (paralysisEnabled && !living.m_21023_(EffectRegistry.PARALYSIS.get())) {
            EffectSourceManager.setSource(living, EffectRegistry.PARALYSIS.get(), living);
            // Both ends are inclusive, since the random offset runs from 0 to 40.
            int duration = 20 + level.f_46441_.m_188503_(41); // 20-60 ticks = 1-3 秒
            living.m_7292_(new MobEffectInstance(
                    EffectRegistry.PARALYSIS.get(),
                    duration,
                    0,
                    false, false, true
            ));
        }
    }

    // ==================== 方块生命周期 ====================

    /**
     * 方块放置时初始化 BlockEntity 配置并调度首次干涸检查。
     *
     * <p>玩家使用毒液桶放置时，存储桶中的自定义配置
     * 会被写入此方块的 BlockEntity。没有待应用配置时保持默认配置。</p>
     */
    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.m_6807_(state, level, pos, oldState, moving);
        if (level.f_46443_) return;

        // 从 10 格内的玩家的待应用配置中获取存储桶配置
        CompoundTag fluidTag = null;
        // The first player within 10 blocks with a pending config supplies it. The loop stops
        // there, so other nearby players' pending configs are untouched by this placement.
        for (Player player : level.m_6907_()) {
            if (player.m_20183_().m_123314_(pos, 10.0)) {
                fluidTag = PoisonFluidBucketItem.consumePendingConfig(player.m_20148_());
                if (fluidTag != null) break;
            }
        }

        if (fluidTag != null) {
            // 将存储桶配置写入 BlockEntity
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof PoisonFluidBlockEntity poisonBE) {
                // Arguments must follow setConfig's order, with dpsPerSecond last. A key missing
                // from the tag reads as 0 or false, so a tag without DpsPerSecond leaves 0, which
                // counts as configured.
                poisonBE.setConfig(
                        fluidTag.m_128457_("ImpactDamage"),
                        fluidTag.m_128471_("DotEnabled"),
                        fluidTag.m_128451_("DotDurationTicks"),
                        fluidTag.m_128457_("DotDps"),
                        fluidTag.m_128471_("ParalysisEnabled"),
                        fluidTag.m_128457_("DpsPerSecond")
                );
            }
        }
        // 没有待应用配置时，BlockEntity 保持默认配置（dpsPerSecond 为 1.0f）

        // 调度首次干涸检查（仅源方块）
        if (state.m_60819_().m_76170_()) {
            // Only source blocks start the evaporation chain; the first check lands 200 to 299
            // ticks after placement.
            level.m_186460_(pos, this, EVAPORATION_INTERVAL + level.f_46441_.m_188503_(100));
        }
    }

    /**
     * 在周围查找最近的已配置 {@link PoisonFluidBlockEntity}。
     *
     * <p>只考虑同类的源方块。从内向外逐层搜索（最大半径 4），优先找到附近的有效配置。</p>
     *
     * @param level  世界对象
     * @param fromPos 起始位置
     * @return 最近的 PoisonFluidBlockEntity，未找到则返回 null
     */
    @Nullable
    private PoisonFluidBlockEntity findSourceBlockEntity(Level level, BlockPos fromPos) {
        // 从内向外搜索，找到第一个 dpsPerSecond != 1.0f（非默认值）的 BlockEntity
        for (int radius = 1; radius <= 4; radius++) {
            // Each radius visits only the outer shell of a cube: radius 1 checks 26 positions,
            // radius 4 checks 386, and all four together check 728. Ties within a shell go to the
            // first hit in dx, dy, dz order.
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        // 只检查表面方块，避免重复检查内部
                        if (Math.abs(dx) != radius && Math.abs(dy) != radius && Math.abs(dz) != radius) continue;
                        BlockPos checkPos = fromPos.m_7918_(dx, dy, dz);
                        BlockState checkState = level.m_8055_(checkPos);
                        // Only source blocks of this same block are considered, so flowing blocks
                        // never serve as a config source.
                        if (checkState.m_60734_() == this && checkState.m_60819_().m_76170_()) {
                            BlockEntity be = level.m_7702_(checkPos);
                            if (be instanceof PoisonFluidBlockEntity poisonBE && poisonBE.getDpsPerSecond() != 1.0f) {
                                return poisonBE;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    // ==================== 随机刻 ====================

    /**
     * 此方块不接收随机刻，干涸由计划刻驱动。
     */
    @Override
    public boolean m_6724_(BlockState state) {
        return false;
    }

    // ==================== 干涸机制 ====================

    /**
     * 计划刻，用于干涸处理。
     *
     * <p>源方块有 10% 概率干涸成空气，否则重新调度下一次检查。</p>
     */
    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A block that is no longer a source ends the chain here without rescheduling.
        if (!state.m_60819_().m_76170_()) return;

        // Each check has a 10% chance, so a source lasts about 10 checks on average, roughly 2500
        // ticks at the mean interval of 249.5.
        if (random.m_188501_() < EVAPORATION_CHANCE) {
            // 10% 概率干涸成空气
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        } else {
            // Nothing else requeues the chain, since random ticks are off.
            level.m_186460_(pos, this, EVAPORATION_INTERVAL + random.m_188503_(100));
        }
    }
}
