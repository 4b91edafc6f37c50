// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeMap: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new HashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    // Instances come from the supplier registered for the entity type; an attribute it
    // does not hold gets an instance at its default value, so the host never hands out null.
    public AttributeInstance getInstance(Attribute attribute) {
        if (attribute == null) {
            return null;
        }
        return this.instances.computeIfAbsent(attribute, a -> {
            AttributeInstance fromSupplier = this.supplier != null ? this.supplier.createInstance(a) : null;
            return fromSupplier != null ? fromSupplier : new AttributeInstance(a);
        });
    }

    public double getValue(Attribute attribute) {
        return this.getInstance(attribute).m_22135_();
    }
}
