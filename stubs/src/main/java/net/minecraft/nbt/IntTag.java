// Stand-in for Minecraft's net.minecraft.nbt.IntTag: not the real code; only what this project uses, with plain bodies.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private final int data;

    IntTag(int data) { this.data = data; }

    public static IntTag m_128679_(int data) { return new IntTag(data); }

    @Override
    public byte typeId() { return 3; }

    @Override
    public IntTag m_6426_() { return this; }

    @Override
    Number number() { return data; }
}
