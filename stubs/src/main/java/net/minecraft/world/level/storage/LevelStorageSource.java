// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelStorageSource: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.storage;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** The saved worlds: none in the stand-in. */
public class LevelStorageSource {
    public LevelCandidates m_230833_() {
        return new LevelCandidates();
    }

    public CompletableFuture<List<LevelSummary>> m_230813_(LevelCandidates candidates) {
        return CompletableFuture.completedFuture(Collections.emptyList());
    }

    public static class LevelCandidates {
        public boolean m_230843_() {
            return true;
        }
    }
}
