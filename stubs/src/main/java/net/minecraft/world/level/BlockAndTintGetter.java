// Stand-in for Minecraft's net.minecraft.world.level.BlockAndTintGetter: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    default boolean m_45527_(BlockPos pos) {
        return true;
    }

    default int m_45524_(BlockPos pos, int darkening) {
        return 15;
    }
}
