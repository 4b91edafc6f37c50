/*
 * Fires a dark bullet from the mob's eye position along its view direction through the
 * MobMagicGoal flow, with no use condition of its own and only on the server side.
 */
package com.aldeto.mod.core.entity.earthdragon.goals;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.others.DarkBulletEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class DarkBulletGoal extends MobMagicGoal {
    private static final int MODE = 1;

    public DarkBulletGoal(AldetoMob mob) {
        super(mob, "dark_magic", 1, 40, 580, 0, 5, 30);
    }

    @Override
    protected boolean canUseSkill(LivingEntity target) {
        return true;
    }

    @Override
    protected void executeSkill(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = mob.getMobSkills().getOrDefault("dark_magic", 1);
        // Level defaults to 1, giving 550 damage; each further level adds 50.
        float damage = 500 + skillLevel * 50;
        Vec3 eyePos = mob.asEntity().m_20299_(1.0F);
        Vec3 lookVec = mob.asEntity().m_20252_(1.0F);

        DarkBulletEntity bullet = new DarkBulletEntity(mob.asEntity().m_9236_(), mob.asEntity(), damage, 1.5F);
        bullet.m_146884_(eyePos);
        // Speed 1.5 and zero inaccuracy, so the bullet flies exactly along the look vector.
        bullet.m_6686_(lookVec.f_82479_, lookVec.f_82480_, lookVec.f_82481_, 1.5F, 0.0F);
        mob.asEntity().m_9236_().m_7967_(bullet);
    }
}
