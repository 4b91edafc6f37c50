/*
 * Drops a cluster of falling-block boulders onto the point the caster is looking at. executeSkill
 * casts a 20-block ray from the eye, picks the block hit or the ray's end, and scales boulder
 * count and damage by the "seismic_magic" level. It builds each boulder through a reflectively
 * opened FallingBlockEntity constructor and registers it with MeteoriteHandler.trackBoulder so
 * that damage can be applied later. canUseSkill adds no condition of its own.
 */
package com.aldeto.mod.core.entity.earthdragon.goals;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.logic.MeteoriteHandler;

import java.lang.reflect.Constructor;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class RockAvalancheGoal extends MobMagicGoal {

    public RockAvalancheGoal(AldetoMob mob) {
        super(mob, "seismic_magic", 3, 100, 600, 0, 0.0, 25.0, 3);
    }

    @Override
    protected boolean canUseSkill(LivingEntity target) {
        return true;
    }

    @Override
    protected void executeSkill(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = mob.getMobSkills().getOrDefault("seismic_magic", 1);

        Vec3 eyePos = mob.asEntity().m_20299_(1.0F);
        Vec3 lookVec = mob.asEntity().m_20252_(1.0F);
        double range = 20.0;
        // This is the ray's end point and serves as the fallback target when no block is hit
        // within range.
        Vec3 targetVec = eyePos.m_82549_(lookVec.m_82490_(range));

        // Fluids are ignored, so a ray aimed across water lands on the block beneath it or reaches
        // the full 20 blocks.
        HitResult hitResult = mob.asEntity().m_9236_().m_45547_(new ClipContext(
                eyePos,
                targetVec,
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                mob.asEntity()
        ));

        Vec3 targetPos;
        if (hitResult.m_6662_() == HitResult.Type.BLOCK) {
            targetPos = hitResult.m_82450_();
        } else {
            targetPos = targetVec;
        }

        // Level 1 gives 5 boulders at 330 damage each; the count reaches the cap of 10 at level
        // 10, which gives 600 damage each.
        int boulderCount = Math.min(10, 5 + skillLevel / 2);
        float damagePerBoulder = 300 + (skillLevel * 30);

        Level level = mob.asEntity().m_9236_();

        // If the constructor lookup fails, the exception is swallowed, fallingCtor stays null, no
        // boulders spawn, and the sound still plays.
        Constructor<FallingBlockEntity> fallingCtor = null;
        try {
            fallingCtor = FallingBlockEntity.class.getDeclaredConstructor(
                    Level.class, double.class, double.class, double.class, BlockState.class);
            fallingCtor.setAccessible(true);
        } catch (Exception ignored) {}

        for (int i = 0; i < boulderCount; i++) {
            // x and z are scattered within ±2 blocks of the target, and every boulder starts 20
            // blocks above it.
            double bx = targetPos.f_82479_ + (level.f_46441_.m_188500_() - 0.5) * 4.0;
            double bz = targetPos.f_82481_ + (level.f_46441_.m_188500_() - 0.5) * 4.0;
            double by = targetPos.f_82480_ + 20.0;

            if (fallingCtor != null) {
                try {
                    FallingBlockEntity boulder = fallingCtor.newInstance(level, bx, by, bz, Blocks.f_152550_.m_49966_());
                    boulder.f_31943_ = false;
                    boulder.f_31942_ = 1;
                    boulder.m_20334_(0, 0, 0);
                    // The boulder is added to the level before it is tracked; if any step throws,
                    // the catch skips tracking for that boulder only.
                    level.m_7967_(boulder);

                    MeteoriteHandler.trackBoulder(boulder, damagePerBoulder, mob.asEntity().m_20148_());
                } catch (Exception ignored) {}
            }
        }

        level.m_6263_(null, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_,
                SoundEvents.f_12447_, SoundSource.HOSTILE, 2.0F, 0.5F);
    }
}
