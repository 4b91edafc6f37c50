// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public class LevelLightEngine {
    public int m_75831_(BlockPos pos, int darkening) {
        return 15;
    }
}
