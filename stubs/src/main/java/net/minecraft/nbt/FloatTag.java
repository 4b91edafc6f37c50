// Stand-in for Minecraft's net.minecraft.nbt.FloatTag: not the real code; only what this project uses, with plain bodies.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float data;

    FloatTag(float data) { this.data = data; }

    public static FloatTag m_128566_(float data) { return new FloatTag(data); }

    @Override
    public byte typeId() { return 5; }

    @Override
    public FloatTag m_6426_() { return this; }

    @Override
    Number number() { return data; }
}
