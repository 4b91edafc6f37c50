// Stand-in for Minecraft's net.minecraft.nbt.LongArrayTag: not the real code; only what this project uses, with plain bodies.
package net.minecraft.nbt;

import java.util.Arrays;

public class LongArrayTag implements Tag {
    private long[] data;

    LongArrayTag(long[] data) { this.data = data; }

    long[] values() { return data; }

    @Override
    public byte typeId() { return TAG_LONG_ARRAY; }

    @Override
    public LongArrayTag m_6426_() { return new LongArrayTag(data.clone()); }

    @Override
    public String asString() { return toString(); }

    /**
     * Prints "[L;1, 2]" with spaces and no suffixes, while the game prints "[L;1L,2L]".
     */
    @Override
    public String toString() { return "[L;" + Arrays.toString(data).replace("[", "").replace("]", "") + "]"; }

    @Override
    public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }
}
