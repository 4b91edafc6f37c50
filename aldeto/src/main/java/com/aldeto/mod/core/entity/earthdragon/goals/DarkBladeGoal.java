/*
 * Fires a dark slash along the mob's view direction through the MobMagicGoal flow and adds no use
 * condition of its own. Damage is 600 plus 40 per "dark_magic" level, so the default level 1 gives
 * 640. The slash is built only on the server side and is handed the mob's view vector.
 */
package com.aldeto.mod.core.entity.earthdragon.goals;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.others.DarkSlashEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class DarkBladeGoal extends MobMagicGoal {

    public DarkBladeGoal(AldetoMob mob) {
        super(mob, "dark_magic", 3, 50, 595, 0, 3, 10, 2);
    }

    @Override
    protected boolean canUseSkill(LivingEntity target) {
        return true;
    }

    @Override
    protected void executeSkill(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = mob.getMobSkills().getOrDefault("dark_magic", 1);
        float damage = 600 + skillLevel * 40;

        mob.asEntity().m_20299_(1.0F);
        Vec3 lookVec = mob.asEntity().m_20252_(1.0F);

        DarkSlashEntity slash = new DarkSlashEntity(mob.asEntity().m_9236_(), mob.asEntity(), damage, lookVec);
        mob.asEntity().m_9236_().m_7967_(slash);
    }
}
