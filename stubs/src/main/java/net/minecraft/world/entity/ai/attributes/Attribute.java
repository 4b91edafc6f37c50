// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() {
        return this.defaultValue;
    }

    public String getDescriptionId() {
        return this.descriptionId;
    }

    public double sanitizeValue(double value) {
        return value;
    }
}
