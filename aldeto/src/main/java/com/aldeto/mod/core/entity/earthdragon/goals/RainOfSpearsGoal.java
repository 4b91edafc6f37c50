/*
 * Spawns a volley of spears from random points behind the caster and launches them all along its
 * look direction. executeSkill reads the "seismic_magic" level, derives spear count and damage
 * from it, collects every origin first, then passes each one to SeismicSpearHandler.spawnSpear and
 * plays one sound at the caster.
 */
package com.aldeto.mod.core.entity.earthdragon.goals;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.logic.SeismicSpearHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class RainOfSpearsGoal extends MobMagicGoal {

    public RainOfSpearsGoal(AldetoMob mob) {
        super(mob, "seismic_magic", 5, 120, 720, 0, 0.0, 30.0, 4);
    }

    @Override
    protected boolean canUseSkill(LivingEntity target) {
        return true;
    }

    @Override
    protected void executeSkill(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;
        if (!(mob.asEntity().m_9236_() instanceof ServerLevel serverLevel)) return;

        // Falls back to level 1 when the mob has no "seismic_magic" entry.
        int skillLevel = mob.getMobSkills().getOrDefault("seismic_magic", 1);

        Vec3 lookVec = mob.asEntity().m_20252_(1.0F);
        Vec3 horizontalLook = new Vec3(lookVec.f_82479_, 0, lookVec.f_82481_).m_82541_();
        Vec3 behindDir = new Vec3(-horizontalLook.f_82479_, 0, -horizontalLook.f_82481_).m_82541_();
        Vec3 right = horizontalLook.m_82537_(new Vec3(0, 1, 0)).m_82541_();

        // The count rises by one every two levels and is capped at 8: level 1 gives 3, level 5
        // gives 5, and level 10 or higher gives 8.
        int maxSpears = Math.min(8, 3 + skillLevel / 2);
        float damagePerSpear = 250 + (skillLevel * 25);

        // Seeding from the low bits of the caster's UUID yields the same sequence on every cast,
        // so a given mob always places its spears the same way.
        Random rng = new Random(mob.asEntity().m_20148_().getLeastSignificantBits());
        List<Vec3> origins = new ArrayList<>();
        Vec3 playerPos = mob.asEntity().m_20182_();

        for (int i = 0; i < maxSpears; i++) {
            // The angle stays within ±0.4π, so the sideways offset sin(angle)·1.5 is at most about
            // 1.43 blocks.
            double randomAngle = (rng.nextDouble() - 0.5) * Math.PI * 0.8;
            double randomDist = 1.5 + rng.nextDouble() * 1.5;
            double randomHeight = 1.0 + rng.nextDouble() * 2.0;

            Vec3 circlePos = playerPos.m_82549_(behindDir.m_82490_(randomDist))
                    .m_82549_(right.m_82490_(Math.sin(randomAngle) * 1.5))
                    .m_82520_(0, randomHeight, 0);
            origins.add(circlePos);
        }

        for (Vec3 startPos : origins) {
            // Every spear receives the same lookVec, so the volley flies in parallel lines and
            // does not converge on the target.
            SeismicSpearHandler.spawnSpear(serverLevel, startPos, lookVec, damagePerSpear, mob.asEntity());
        }

        mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                SoundEvents.f_12447_, SoundSource.HOSTILE, 1.5F, 0.8F);
    }
}
