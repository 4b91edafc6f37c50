// Stand-in for Minecraft's net.minecraft.world.level.GameRules: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Game rules: the registered keys with their defaults, and the values of one level. */
public class GameRules {
    private static final Map<Key<?>, Supplier<? extends Value<?>>> RULE_TYPES = new LinkedHashMap<>();

    public static final Key<BooleanValue> f_46139_ = m_46189_("keepInventory", Category.PLAYER, BooleanValue.m_46250_(false));

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    public static <T extends Value<T>> Key<T> m_46189_(String name, Category category, Type<T> type) {
        // Keys compare by identity here, so a repeated name adds a second rule, where Minecraft
        // compares keys by name and throws on a repeated registration.
        Key<T> key = new Key<>(name, category);
        RULE_TYPES.put(key, type.factory);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> {
            Supplier<? extends Value<?>> factory = RULE_TYPES.get(k);
            return factory == null ? null : factory.get();
        });
    }

    public boolean m_46207_(Key<BooleanValue> key) {
        BooleanValue value = m_46170_(key);
        return value != null && value.m_46223_();
    }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        public Key(String id, Category category) {
            this.id = id;
            this.category = category;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public enum Category {
        PLAYER,
        MOBS,
        SPAWNING,
        DROPS,
        UPDATES,
        CHAT,
        MISC
    }

    public static class Type<T extends Value<T>> {
        private final Supplier<T> factory;

        Type(Supplier<T> factory) {
            this.factory = factory;
        }
    }

    public abstract static class Value<T extends Value<T>> {
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) {
            this.value = value;
        }

        public static Type<BooleanValue> m_46250_(boolean defaultValue) {
            return new Type<>(() -> new BooleanValue(defaultValue));
        }

        public boolean m_46223_() {
            return value;
        }

        /** Sets the rule, as the host's /gamerule command does. */
        public void m_46246_(boolean value, net.minecraft.server.MinecraftServer server) {
            // The server is ignored: Minecraft also runs the rule's change callback with it.
            this.value = value;
        }
    }
}
