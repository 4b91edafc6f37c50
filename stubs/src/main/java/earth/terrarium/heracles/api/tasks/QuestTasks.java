// Stand-in for Heracles's earth.terrarium.heracles.api.tasks.QuestTasks: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.tasks;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** The registered task types, by id. */
public class QuestTasks {
    private static final Map<ResourceLocation, QuestTaskType<?>> TYPES = new LinkedHashMap<>();

    public static void register(QuestTaskType<?> type) {
        TYPES.put(type.id(), type);
    }

    /** The type registered under the id, or null. */
    public static QuestTaskType<?> get(ResourceLocation id) {
        return TYPES.get(id);
    }
}
