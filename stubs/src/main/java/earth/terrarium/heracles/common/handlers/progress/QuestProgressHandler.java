// Stand-in for Heracles's earth.terrarium.heracles.common.handlers.progress.QuestProgressHandler: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.common.handlers.progress;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** Each player's quest progress, by player id (one server per process, so the server is not a key). */
public class QuestProgressHandler {
    private static final Map<UUID, PlayerProgress> PROGRESS = new HashMap<>();

    public static PlayerProgress getProgress(MinecraftServer server, UUID player) {
        return PROGRESS.computeIfAbsent(player, id -> new PlayerProgress());
    }
}
