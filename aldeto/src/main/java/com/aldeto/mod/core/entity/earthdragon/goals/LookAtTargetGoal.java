/*
 * Keeps a Monster's view turned toward its current target for as long as that target is alive. It
 * claims only the LOOK flag, so goals using other flags can run alongside it.
 */
package com.aldeto.mod.core.entity.earthdragon.goals;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;

/**
 * 何もAIが動いていない時でも常に対象(ターゲット)を追従し視線を向けるためのゴール.
 */
public class LookAtTargetGoal extends Goal {

    private final Monster mob;
    public LookAtTargetGoal(Monster mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // ターゲットがいれば実行
        return mob.m_5448_() != null && mob.m_5448_().m_6084_();
    }

    @Override
    public boolean m_8045_() {
        // ターゲットがいる限り継続
        return m_8036_();
    }

    @Override
    public void m_8037_() {
        LivingEntity target = mob.m_5448_();
        // The target is read again and null-checked each tick because it can change or clear
        // between the continue check and the tick.
        if (target != null) {
            // 強制的に視線を合わせる (回転速度は高めに設定して追従させる)
            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        }
    }
}
