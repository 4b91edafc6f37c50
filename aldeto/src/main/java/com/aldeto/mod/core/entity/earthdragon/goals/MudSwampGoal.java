/*
 * Turns the ground around the mob into a temporary swamp and slows whatever stands in it.
 * executeSkill scans a 7 by 7 grid of columns centred on the mob and replaces each eligible
 * surface block with the f_220864_ block, recording its prior state. It then hands that list, a
 * duration, the mob's m_20148_ value and the level's m_46472_ key to MudSwampHandler. Cost,
 * cooldown and range checks come from MobMagicGoal.
 */
package com.aldeto.mod.core.entity.earthdragon.goals;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.logic.MudSwampHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * 地龙中级土魔法 - 泥水沼泽 技能Goal
 */
public class MudSwampGoal extends MobMagicGoal {
    
    public MudSwampGoal(AldetoMob mob) {
        // Uses seismic_magic with required level 7, a 50-tick cooldown, 300 MP, no SP, range 0 to
        // 15, and mode 5 of the skill.
        super(mob, "seismic_magic", 7, 50, 300, 0, 0.0, 15.0, 5);
    }
    
    @Override
    protected boolean canUseSkill(LivingEntity target) {
        return true;
    }
    
    @Override
    protected void executeSkill(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;
        
        int skillLevel = mob.getMobSkills().getOrDefault("seismic_magic", 1);
        BlockPos centerPos = mob.asEntity().m_20183_();
        int swampRadius = 3;
        // Level 7 gives 136 ticks and level 10 gives 160; the same value times both the swamp and
        // the slowing effect.
        int duration = 80 + skillLevel * 8;
        
        List<MudSwampHandler.MudBlock> mudBlocks = new ArrayList<>();
        
        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            // 将地面转换为泥地
            for (int x = -swampRadius; x <= swampRadius; x++) {
                for (int z = -swampRadius; z <= swampRadius; z++) {
                    BlockPos pos = centerPos.m_7918_(x, 0, z);
                    BlockPos surfacePos = findSurface(serverLevel, pos);
                    
                    if (surfacePos != null) {
                        BlockState currentState = serverLevel.m_8055_(surfacePos);
                        // Blocks already of the replacement type are skipped, so an overlapping
                        // cast does not record the swamp block as the state to restore. The two
                        // other excluded types, and any position failing m_60838_, are also left
                        // untouched.
                        if (!currentState.m_60713_(Blocks.f_50752_) && !currentState.m_60713_(Blocks.f_220864_) 
                                && !currentState.m_60713_(Blocks.f_49990_)
                                && currentState.m_60838_(serverLevel, surfacePos)) {
                            mudBlocks.add(new MudSwampHandler.MudBlock(surfacePos, currentState));
                            // Each change is written through m_7731_ with flag 3.
                            serverLevel.m_7731_(surfacePos, Blocks.f_220864_.m_49966_(), 3);
                        }
                    }
                }
            }
            
            // No swamp is registered when no column had an eligible surface, but the slowing below
            // still applies.
            if (!mudBlocks.isEmpty()) {
                MudSwampHandler.addSwamp(mudBlocks, duration, mob.asEntity().m_20148_(), serverLevel.m_46472_());
            }
            
            // 对范围内实体施加减速
            AABB swampAABB = new AABB(centerPos)
                    .m_82377_(swampRadius, 2, swampRadius);
            for (LivingEntity entity : serverLevel.m_6443_(LivingEntity.class, swampAABB,
                    e -> e.m_6084_() && e != mob.asEntity())) {
                // Amplifier 2 for the full duration, on every living entity except the mob within
                // a box reaching 3 blocks sideways and 2 vertically from the centre block.
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, 2, false, false));
            }
        }
        
        // 播放音效
        mob.asEntity().m_9236_().m_6263_(null, centerPos.m_123341_(), centerPos.m_123342_(), centerPos.m_123343_(),
                SoundEvents.f_12390_, SoundSource.HOSTILE, 1.0f, 0.6f);
    }
    
    private BlockPos findSurface(ServerLevel level, BlockPos pos) {
        // Scans top-down across 11 heights, from five above to five below the given position.
        // Returns the highest block that passes m_60838_, or null if none does.
        for (int y = pos.m_123342_() + 5; y >= pos.m_123342_() - 5; y--) {
            BlockPos checkPos = new BlockPos(pos.m_123341_(), y, pos.m_123343_());
            if (level.m_8055_(checkPos).m_60838_(level, checkPos)) {
                return checkPos;
            }
        }
        return null;
    }
}
