// Stand-in for Minecraft's net.minecraft.server.level.WorldGenRegion: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server.level;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;

public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;

    public WorldGenRegion(ServerLevel level) {
        this.level = level;
    }

    @Override
    public ServerLevel m_6018_() {
        return level;
    }

    @Override
    public RandomSource m_213780_() {
        return level.m_213780_();
    }
}
