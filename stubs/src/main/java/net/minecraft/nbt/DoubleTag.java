// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag: not the real code; only what this project uses, with plain bodies.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double data;

    DoubleTag(double data) { this.data = data; }

    @Override
    public byte typeId() { return 6; }

    @Override
    public DoubleTag m_6426_() { return this; }

    @Override
    Number number() { return data; }
}
