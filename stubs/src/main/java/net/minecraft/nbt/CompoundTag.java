// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: not the real code; only what this project uses, with plain bodies.
package net.minecraft.nbt;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** A map of named tags; getters give a default (0, "", empty) when the key is absent or of another type. */
public class CompoundTag implements Tag {
    /**
     * The map is a LinkedHashMap, and so is each copy made at 275, so keys iterate, print and are
     * written by NbtIo in insertion order; the game keeps a HashMap, whose order follows the key
     * hashes.
     */
    private final Map<String, Tag> tags;

    public CompoundTag() {
        this(new LinkedHashMap<>());
    }

    CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    @Override
    public byte typeId() { return TAG_COMPOUND; }

    @Override
    public CompoundTag m_6426_() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.m_6426_()));
        return new CompoundTag(copy);
    }

    @Override
    public String asString() { return toString(); }

    // ---- put ----

    public Tag m_128365_(String key, Tag value) {
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void m_128344_(String key, byte value) { tags.put(key, new ByteTag(value)); }

    public void m_128405_(String key, int value) { tags.put(key, new IntTag(value)); }

    public void m_128356_(String key, long value) { tags.put(key, new LongTag(value)); }

    public void m_128350_(String key, float value) { tags.put(key, new FloatTag(value)); }

    public void m_128347_(String key, double value) { tags.put(key, new DoubleTag(value)); }

    public void m_128359_(String key, String value) { tags.put(key, new StringTag(value)); }

    public void m_128379_(String key, boolean value) { tags.put(key, new ByteTag((byte) (value ? 1 : 0))); }

    public void m_128388_(String key, long[] value) { tags.put(key, new LongArrayTag(value)); }

    public void m_128362_(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    // ---- queries ----

    /** The type id of the tag under the key, or 0. */
    private byte typeOf(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.typeId();
    }

    public boolean m_128441_(String key) { return tags.containsKey(key); }

    /** Whether the key holds a tag of the type (99: any number). */
    public boolean m_128425_(String key, int type) {
        int id = typeOf(key);
        if (id == type) return true;
        if (type != TAG_ANY_NUMERIC) return false;
        return id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    public boolean m_128403_(String key) {
        Tag tag = tags.get(key);
        return tag instanceof IntArrayTag a && a.values().length == 4;
    }

    public Set<String> m_128431_() { return tags.keySet(); }

    public boolean m_128456_() { return tags.isEmpty(); }

    public void m_128473_(String key) { tags.remove(key); }

    // ---- get ----

    private NumericTag numeric(String key) {
        return tags.get(key) instanceof NumericTag n ? n : null;
    }

    public byte m_128445_(String key) {
        NumericTag n = numeric(key);
        return n == null ? 0 : n.number().byteValue();
    }

    public int m_128451_(String key) {
        NumericTag n = numeric(key);
        return n == null ? 0 : n.number().intValue();
    }

    public long m_128454_(String key) {
        NumericTag n = numeric(key);
        return n == null ? 0L : n.number().longValue();
    }

    public float m_128457_(String key) {
        NumericTag n = numeric(key);
        return n == null ? 0.0F : n.number().floatValue();
    }

    public double m_128459_(String key) {
        NumericTag n = numeric(key);
        return n == null ? 0.0D : n.number().doubleValue();
    }

    public boolean m_128471_(String key) { return m_128445_(key) != 0; }

    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.asString() : "";
    }

    public long[] m_128467_(String key) {
        return tags.get(key) instanceof LongArrayTag a ? a.values() : new long[0];
    }

    public UUID m_128342_(String key) {
        if (!(tags.get(key) instanceof IntArrayTag a) || a.values().length != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of length 4");
        }
        int[] v = a.values();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    /** The compound under the key, or a new empty one (not stored). */
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The list under the key if its elements are of the type (or it is empty), else a new empty list. */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag list) {
            if (list.isEmpty() || list.elementType() == type) return list;
        }
        return new ListTag();
    }

    Map<String, Tag> entries() { return Collections.unmodifiableMap(tags); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            // Keys are printed bare, while the game quotes a key that holds any character other
            // than a letter, digit, dot, underscore, plus or minus.
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }
}
