// Stand-in for Minecraft's net.minecraft.nbt.LongTag: not the real code; only what this project uses, with plain bodies.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private final long data;

    LongTag(long data) { this.data = data; }

    @Override
    public byte typeId() { return 4; }

    @Override
    public LongTag m_6426_() { return this; }

    @Override
    Number number() { return data; }
}
