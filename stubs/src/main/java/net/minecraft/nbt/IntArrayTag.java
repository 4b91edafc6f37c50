// Stand-in for Minecraft's net.minecraft.nbt.IntArrayTag: not the real code; only what this project uses, with plain bodies.
package net.minecraft.nbt;

import java.util.Arrays;

public class IntArrayTag implements Tag {
    private int[] data;

    IntArrayTag(int[] data) { this.data = data; }

    int[] values() { return data; }

    @Override
    public byte typeId() { return TAG_INT_ARRAY; }

    @Override
    public IntArrayTag m_6426_() { return new IntArrayTag(data.clone()); }

    @Override
    public String asString() { return toString(); }

    @Override
    public String toString() { return "[I;" + Arrays.toString(data).replace("[", "").replace("]", "") + "]"; }

    @Override
    public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }
}
