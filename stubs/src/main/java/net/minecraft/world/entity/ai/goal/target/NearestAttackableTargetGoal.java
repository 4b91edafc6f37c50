// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.ai.goal.target;

import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Unlike Minecraft, it searches on every check, ignoring randomInterval and mustReach, and grows
 * the search box by the follow range vertically too, where Minecraft uses 4.
 */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    private final Predicate<LivingEntity> targetConditions;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee, Predicate<LivingEntity> targetConditions) {
        this(mob, targetType, 10, mustSee, false, targetConditions);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach, Predicate<LivingEntity> targetConditions) {
        super(mob, mustSee);
        this.targetType = targetType;
        this.targetConditions = targetConditions;
    }

    // The nearest living entity of the target type within the mob's follow range that the conditions accept.
    @Override
    public boolean m_8036_() {
        double range = this.mob.m_21133_(Attributes.f_22277_);
        this.targetMob = null;
        double nearest = range * range;
        for (T candidate : this.mob.m_9236_().m_6443_(this.targetType, this.mob.m_20191_().m_82400_(range),
                e -> e != this.mob && e.m_6084_() && (this.targetConditions == null || this.targetConditions.test(e)))) {
            double distance = this.mob.m_20280_(candidate);
            if (distance <= nearest) {
                nearest = distance;
                this.targetMob = candidate;
            }
        }
        return this.targetMob != null;
    }
}
