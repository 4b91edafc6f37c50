// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelSummary: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.storage;

public class LevelSummary {
    private final String levelId;

    public LevelSummary(String levelId) {
        this.levelId = levelId;
    }

    public String m_78358_() {
        return levelId;
    }
}
