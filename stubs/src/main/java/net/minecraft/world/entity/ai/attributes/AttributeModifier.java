// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeModifier: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

/**
 * Holds an id, amount and operation, but unlike Minecraft's modifier it does not override equals
 * or hashCode by id.
 */
public class AttributeModifier {
    public enum Operation {
        ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL
    }

    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    public AttributeModifier(String name, double amount, Operation operation) {
        this(UUID.randomUUID(), name, amount, operation);
    }

    public UUID getId() {
        return this.id;
    }

    public Operation m_22217_() {
        return this.operation;
    }

    public double m_22218_() {
        return this.amount;
    }
}
