// Stand-in for Minecraft's net.minecraft.world.entity.AgeableMob: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    public AgeableMob m_142606_(ServerLevel level, AgeableMob mate) {
        return null;
    }
}
