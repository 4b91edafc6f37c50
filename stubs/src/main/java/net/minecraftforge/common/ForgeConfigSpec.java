// Stand-in for Forge's net.minecraftforge.common.ForgeConfigSpec: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

// An in-memory config: every value starts at its default and can be read and set.
public class ForgeConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ForgeConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    // Values by their dotted path ("section.key").
    public Map<String, ConfigValue<?>> getValues() {
        return values;
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        /**
         * Comments are dropped here; Forge keeps them for the config file.
         */
        public Builder comment(String... comment) {
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(String name, V value) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            values.put(String.join(".", full), value);
            return value;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(name, new BooleanValue(defaultValue));
        }

        /**
         * min and max are ignored, so a value is never corrected into range as Forge does on load.
         */
        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(name, new IntValue(defaultValue));
        }

        /**
         * Bounds are ignored here as well.
         */
        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(name, new DoubleValue(defaultValue));
        }

        /**
         * elementValidator is never called, so no list entry is checked as Forge would.
         */
        public <T> ConfigValue<List<? extends T>> defineList(String name, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            return add(name, new ConfigValue<List<? extends T>>(defaultSupplier));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(new LinkedHashMap<>(values));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private T value;
        // A default given as a supplier is kept until the config loads, which here is the first read (Forge reads none before).
        private Supplier<T> defaultSupplier;

        ConfigValue(T defaultValue) {
            this.value = defaultValue;
        }

        ConfigValue(Supplier<T> defaultSupplier) {
            this.defaultSupplier = defaultSupplier;
        }

        @Override
        public T get() {
            if (defaultSupplier != null) {
                value = defaultSupplier.get();
                defaultSupplier = null;
            }
            return value;
        }

        public void set(T value) {
            this.defaultSupplier = null;
            this.value = value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue) {
            super(defaultValue);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double defaultValue) {
            super(defaultValue);
        }
    }
}
