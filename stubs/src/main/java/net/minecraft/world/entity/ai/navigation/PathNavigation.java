// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

// No path finding in the host: a move request only records its target.
public class PathNavigation {
    private final Mob mob;
    private final Level level;
    private final WalkNodeEvaluator nodeEvaluator = new WalkNodeEvaluator();
    private boolean inProgress;
    private boolean canFloat;
    private BlockPos targetPos;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        this.inProgress = true;
        this.targetPos = BlockPos.m_274561_(x, y, z);
        return true;
    }

    /** Where the last move request goes, or null before any. */
    public BlockPos m_26567_() {
        return this.targetPos;
    }

    public boolean m_5624_(Entity target, double speed) {
        return this.m_26519_(target.m_20185_(), target.m_20186_(), target.m_20189_(), speed);
    }

    public void m_26573_() {
        this.inProgress = false;
    }

    public boolean m_26571_() {
        return !this.inProgress;
    }

    public boolean m_26572_() {
        return this.inProgress;
    }

    public void m_7008_(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public WalkNodeEvaluator m_26575_() {
        return this.nodeEvaluator;
    }
}
