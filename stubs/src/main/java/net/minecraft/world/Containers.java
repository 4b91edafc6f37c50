// Stand-in for Minecraft's net.minecraft.world.Containers: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class Containers {
    /** Drops the contents of a container at a position (no item entities are made here). */
    public static void m_19002_(Level level, BlockPos pos, Container container) {
    }
}
