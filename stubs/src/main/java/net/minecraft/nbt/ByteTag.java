// Stand-in for Minecraft's net.minecraft.nbt.ByteTag: not the real code; only what this project uses, with plain bodies.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private final byte data;

    ByteTag(byte data) { this.data = data; }

    @Override
    public byte typeId() { return 1; }

    @Override
    public ByteTag m_6426_() { return this; }

    @Override
    Number number() { return data; }
}
