// Stand-in for Minecraft's net.minecraft.nbt.StringTag: not the real code; only what this project uses, with plain bodies.
package net.minecraft.nbt;

import java.util.Objects;

public class StringTag implements Tag {
    private final String data;

    StringTag(String data) { this.data = Objects.requireNonNull(data, "Null string not allowed"); }

    public static StringTag m_129297_(String data) { return new StringTag(data); }

    @Override
    public byte typeId() { return TAG_STRING; }

    @Override
    public StringTag m_6426_() { return this; }

    @Override
    public String asString() { return data; }

    /**
     * Always uses double quotes; the game uses single quotes when the first quote mark in the text
     * is a double one.
     */
    @Override
    public String toString() { return '"' + data.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }

    @Override
    public boolean equals(Object o) { return o instanceof StringTag s && s.data.equals(data); }

    @Override
    public int hashCode() { return data.hashCode(); }
}
