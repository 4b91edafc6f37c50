// Stand-in for Heracles's earth.terrarium.heracles.common.handlers.quests.QuestHandler: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.common.handlers.quests;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;

import earth.terrarium.heracles.api.quests.Quest;

/** The loaded quests, by id. */
public class QuestHandler {
    private static final Map<String, Quest> QUESTS = new LinkedHashMap<>();

    /** Plain: quest files are not read here (the codecs decode nothing); the quests given to quests() stay. */
    public static void load(RegistryAccess registryAccess, Path path) {
    }

    /** The loaded quests; a quest put here is held by every player. */
    public static Map<String, Quest> quests() {
        return QUESTS;
    }
}
