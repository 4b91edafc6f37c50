// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.ai.goal;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void m_25352_(int priority, Goal goal) {
        this.availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void m_25363_(Goal goal) {
        this.availableGoals.removeIf(wrapped -> {
            if (wrapped.m_26015_() == goal) {
                wrapped.m_8041_();
                return true;
            }
            return false;
        });
    }

    public void m_262460_(Predicate<Goal> filter) {
        this.availableGoals.removeIf(wrapped -> {
            if (filter.test(wrapped.m_26015_())) {
                wrapped.m_8041_();
                return true;
            }
            return false;
        });
    }

    // One AI step: running goals that may not continue stop, idle goals that can be used start, running goals tick.
    public void m_25373_() {
        for (WrappedGoal wrapped : new java.util.ArrayList<>(this.availableGoals)) {
            if (wrapped.m_7620_() && !wrapped.m_8045_()) {
                wrapped.m_8041_();
            } else if (!wrapped.m_7620_() && wrapped.m_8036_()) {
                wrapped.m_8056_();
            }
        }
        for (WrappedGoal wrapped : new java.util.ArrayList<>(this.availableGoals)) {
            if (wrapped.m_7620_()) {
                wrapped.m_8037_();
            }
        }
    }

    public Set<WrappedGoal> m_148105_() {
        return this.availableGoals;
    }
}
