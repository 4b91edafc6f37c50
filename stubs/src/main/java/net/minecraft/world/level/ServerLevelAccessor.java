// Stand-in for Minecraft's net.minecraft.world.level.ServerLevelAccessor: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel m_6018_();
}
