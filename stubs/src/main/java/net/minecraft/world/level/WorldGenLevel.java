// Stand-in for Minecraft's net.minecraft.world.level.WorldGenLevel: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    default long m_7328_() {
        return 0L;
    }
}
