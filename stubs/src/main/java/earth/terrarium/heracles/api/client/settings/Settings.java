// Stand-in for Heracles's earth.terrarium.heracles.api.client.settings.Settings: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.client.settings;

import java.util.HashMap;
import java.util.Map;

import earth.terrarium.heracles.api.tasks.QuestTaskType;

/** The edit form of each task type. */
public class Settings {
    private static final Map<QuestTaskType<?>, SettingInitializer<?>> SETTINGS = new HashMap<>();

    public static <T> void register(QuestTaskType<T> type, SettingInitializer<T> settings) {
        SETTINGS.put(type, settings);
    }

    /** The form registered for the type, or null. */
    @SuppressWarnings("unchecked")
    public static <T> SettingInitializer<T> get(QuestTaskType<T> type) {
        return (SettingInitializer<T>) SETTINGS.get(type);
    }
}
