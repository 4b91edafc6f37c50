/*
 * Defines a web-like block that slows living entities standing on it. It has a full-cube shape
 * from m_5939_ but an empty shape from m_5909_. Each time m_141947_ runs for an entity,
 * isImmuneToSlowdown decides whether that entity's horizontal velocity is cut, so spider-race
 * players and spider-race mod mobs move at full speed. The block drops nothing and is destroyed
 * rather than moved when a piston pushes it.
 */
package com.aldeto.mod.core.block;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Solid Thread 方块：蜘蛛凝固丝
 * 
 * - 完整方块碰撞箱，视觉形状为空
 * - 减速效果：踩在上面的非蜘蛛生物水平速度降低
 * - 不掉落物品，被活塞推动时破坏
 */
public class SolidThreadBlock extends Block {
    
    public SolidThreadBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283808_)
                .m_60913_(0.5f, 0.5f)
                .m_60918_(SoundType.f_56745_)
                .m_60911_(0.98f)
                .m_60955_()
                .m_60960_((state, level, pos) -> false)
                .m_60971_((state, level, pos) -> false)
                .m_222994_());
    }
    
    /**
     * 检查实体是否免疫减速效果
     * 实体免疫减速的条件：蜘蛛种族的玩家，或种族为 spider 的 mod 生物
     */
    public static boolean isImmuneToSlowdown(Entity entity) {
        // Players are checked through their capability data, and a player with no data attached is
        // treated as not immune.
        if (entity instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            return data != null && data.isSpiderRace();
        } else if (entity instanceof AldetoMob mob) {
            // The race id match ignores case, so "Spider" and "SPIDER" also count.
            return mob.getMobRaceId().equalsIgnoreCase("spider");
        }
        // Any entity that is neither a Player nor an AldetoMob is never immune.
        return false;
    }
    
    @Override
    public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {
        // 对所有不免疫的生物应用减速（蜘蛛类除外）
        if (entity instanceof LivingEntity && !isImmuneToSlowdown(entity)) {
            // 减速逻辑：水平速度降低，Y方向速度保持
            Vec3 motion = entity.m_20184_();
            // X and Z are multiplied by 0.3 while Y is kept, so falling and jumping speed is
            // unchanged. For example, velocity (0.5, -0.1, 0.2) becomes (0.15, -0.1, 0.06). The
            // cut compounds on each call, so two calls in a row take 0.5 down to 0.045.
            entity.m_20334_(motion.f_82479_ * 0.3, motion.f_82480_, motion.f_82481_ * 0.3);
        }
        // The base handler still runs for every entity, whether immune or not.
        super.m_141947_(level, pos, state, entity);
    }
    
    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }
    
    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        return Collections.emptyList();
    }
    
    @Override
    public VoxelShape m_5909_(BlockState state, BlockGetter reader, BlockPos pos, CollisionContext ctx) {
        return Shapes.m_83040_();  // 空的视觉形状
    }
    
    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter reader, BlockPos pos, CollisionContext ctx) {
        return Shapes.m_83144_();  // 蛛丝总是有碰撞
    }
    
    @Override
    public float m_7749_(BlockState state, BlockGetter world, BlockPos pos) {
        return 0.5f;
    }
    
    /**
     * 活塞试图移动蛛丝时，蛛丝会被摧毁（DESTROY）。
     */
    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.DESTROY;
    }
}
