// Stand-in for Minecraft's net.minecraft.world.level.LevelReader: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockAndTintGetter {
    default boolean m_5776_() {
        return false;
    }

    default boolean m_46859_(BlockPos pos) {
        return m_8055_(pos).m_60795_();
    }

    default boolean m_46749_(BlockPos pos) {
        return true;
    }

    default boolean m_7232_(int chunkX, int chunkZ) {
        return true;
    }

    default boolean m_46805_(BlockPos pos) {
        return true;
    }

    default RegistryAccess m_9598_() {
        return RegistryAccess.f_243945_;
    }

    default int m_6924_(Heightmap.Types type, int x, int z) {
        // Every column's surface is at y 64 here, whatever the heightmap; Minecraft reads the
        // chunk's heightmap.
        return 64;
    }

    default BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }
}
