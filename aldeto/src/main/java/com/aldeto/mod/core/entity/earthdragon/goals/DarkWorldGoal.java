/*
 * Places a "dark_magic" damage field centred on the mob's current position and dimension,
 * registered with DarkWorldSkillData under the mob's UUID. It runs only on the server side and
 * adds no use condition of its own to MobMagicGoal.
 */
package com.aldeto.mod.core.entity.earthdragon.goals;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.logic.DarkWorldSkillData;

import net.minecraft.world.entity.LivingEntity;

public class DarkWorldGoal extends MobMagicGoal {

    public DarkWorldGoal(AldetoMob mob) {
        super(mob, "dark_magic", 8, 100, 880, 0, 0, 30, 4);
    }

    @Override
    protected boolean canUseSkill(LivingEntity target) {
        return true;
    }

    @Override
    protected void executeSkill(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = mob.getMobSkills().getOrDefault("dark_magic", 1);
        // At the default level 1 the field deals 55 damage and lasts 220 ticks; each level adds 5
        // damage and 20 ticks, while the radius stays 30.
        float damage = 50 + skillLevel * 5;
        int radius = 30;
        int duration = 200 + skillLevel * 20;

        DarkWorldSkillData.addField(
                mob.asEntity().m_20148_(),
                mob.asEntity().m_20185_(),
                mob.asEntity().m_20186_(),
                mob.asEntity().m_20189_(),
                radius,
                duration,
                damage,
                mob.asEntity().m_9236_().m_46472_()
        );
    }
}
