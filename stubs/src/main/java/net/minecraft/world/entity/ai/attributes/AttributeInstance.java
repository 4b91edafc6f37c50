// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeInstance: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.HashSet;

/**
 * Recomputes the value on every read, with no cached result and no change callback to the owning
 * map as Minecraft's instance has.
 */
public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<UUID> permanent = new HashSet<>();
    private double baseValue;

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.getDefaultValue();
    }

    public void m_22100_(double baseValue) {
        this.baseValue = baseValue;
    }

    public AttributeModifier m_22111_(UUID id) {
        return this.modifiers.get(id);
    }

    public boolean m_22109_(AttributeModifier modifier) {
        return this.modifiers.containsKey(modifier.getId());
    }

    public void m_22125_(AttributeModifier modifier) {
        if (this.modifiers.containsKey(modifier.getId())) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        this.modifiers.put(modifier.getId(), modifier);
    }

    public void m_22118_(AttributeModifier modifier) {
        this.m_22125_(modifier);
        this.permanent.add(modifier.getId());
    }

    public void m_22120_(UUID id) {
        this.modifiers.remove(id);
        this.permanent.remove(id);
    }

    public double m_22135_() {
        double value = this.baseValue;
        for (AttributeModifier m : new ArrayList<>(this.modifiers.values())) {
            if (m.m_22217_() == AttributeModifier.Operation.ADDITION) {
                value += m.m_22218_();
            }
        }
        double result = value;
        for (AttributeModifier m : this.modifiers.values()) {
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) {
                result += value * m.m_22218_();
            }
        }
        for (AttributeModifier m : this.modifiers.values()) {
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) {
                result *= 1.0 + m.m_22218_();
            }
        }
        return this.attribute.sanitizeValue(result);
    }
}
