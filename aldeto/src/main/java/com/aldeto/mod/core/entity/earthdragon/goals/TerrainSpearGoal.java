/*
 * Raises one earth spike at the target through EarthSpikeHandler.spawnSpike, with damage from the
 * "terrain_magic" level and a curve direction chosen by which side of the caster's view the target
 * stands on. canUseSkill adds no condition of its own.
 */
package com.aldeto.mod.core.entity.earthdragon.goals;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.logic.EarthSpikeHandler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class TerrainSpearGoal extends MobMagicGoal {

    public TerrainSpearGoal(AldetoMob mob) {
        super(mob, "terrain_magic", 3, 50, 500, 0, 0.0, 20.0, 2);
    }

    @Override
    protected boolean canUseSkill(LivingEntity target) {
        return true;
    }

    @Override
    protected void executeSkill(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = mob.getMobSkills().getOrDefault("terrain_magic", 1);
        // Damage adds 30 per level, so level 1 gives 730 and level 10 gives 1000.
        float damage = 700 + (skillLevel * 30);

        // The returned value is discarded.
        mob.asEntity().m_20299_(1.0F);
        Vec3 lookVec = mob.asEntity().m_20252_(1.0F);

        Vec3 spikePos = target.m_20318_(1.0F);

        int curvingDir = 0;
        // toTarget uses m_20182_ positions, while the spike is placed at the m_20318_(1.0F)
        // position.
        Vec3 toTarget = target.m_20182_().m_82546_(mob.asEntity().m_20182_()).m_82541_();
        Vec3 right = lookVec.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        // The dot product measures how far the target lies to the right side. Below -0.2 gives -1,
        // above 0.2 gives 1, and values from -0.2 to 0.2 keep 0. For example, 0.5 gives 1.
        double dot = toTarget.m_82526_(right);
        if (dot < -0.2) curvingDir = -1;
        else if (dot > 0.2) curvingDir = 1;

        // The spike is only spawned when the level is a ServerLevel; the sound plays either way.
        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            EarthSpikeHandler.spawnSpike(serverLevel, spikePos.f_82479_, spikePos.f_82480_, spikePos.f_82481_,
                    damage, curvingDir, mob.asEntity(), 2.0F);
        }

        mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                SoundEvents.f_12447_, SoundSource.HOSTILE, 1.0F, 0.6F);
    }
}
