// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeSupplier: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

public class AttributeSupplier {
    private final Map<Attribute, Double> values;

    AttributeSupplier(Map<Attribute, Double> values) {
        this.values = new HashMap<>(values);
    }

    public AttributeInstance createInstance(Attribute attribute) {
        if (!this.values.containsKey(attribute)) {
            return null;
        }
        AttributeInstance instance = new AttributeInstance(attribute);
        instance.m_22100_(this.values.get(attribute));
        return instance;
    }

    public static class Builder {
        private final Map<Attribute, Double> values = new HashMap<>();

        public Builder() {
        }

        // Starts from an existing supplier (the host applies EntityAttributeModificationEvent this way).
        public Builder(AttributeSupplier base) {
            this.values.putAll(base.values);
        }

        public Builder m_22268_(Attribute attribute, double value) {
            this.values.put(attribute, value);
            return this;
        }

        public AttributeSupplier m_22265_() {
            return new AttributeSupplier(this.values);
        }
    }
}
