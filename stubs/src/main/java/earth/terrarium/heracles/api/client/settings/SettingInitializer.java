// Stand-in for Heracles's earth.terrarium.heracles.api.client.settings.SettingInitializer: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.client.settings;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** The edit form of an element of type T: the fields it shows, and the element built from the edited fields. */
public interface SettingInitializer<T> {
    /** The form's fields, filled from the element (null for a new one). */
    CreationData create(T object);

    /** The element built from the edited form. */
    T create(String id, T object, Data data);

    /** The fields of a form with their starting values, in order. */
    class CreationData {
        private final Map<String, Object> values = new LinkedHashMap<>();

        public <V> void put(String key, Setting<V> setting, V value) {
            values.put(key, value);
        }

        public Map<String, Object> values() {
            return Collections.unmodifiableMap(values);
        }
    }

    /** The values of an edited form. */
    class Data {
        private final Map<String, Object> values;

        public Data(Map<String, Object> values) {
            this.values = new LinkedHashMap<>(values);
        }

        /** The field's value; empty when the form does not hold it. */
        @SuppressWarnings("unchecked")
        public <V> Optional<V> get(String key, Setting<V> setting) {
            return Optional.ofNullable((V) values.get(key));
        }
    }
}
