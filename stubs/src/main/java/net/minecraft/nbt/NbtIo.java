// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: not the real code; only what this project uses, with plain bodies.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

/** Binary form of the tags, used by the network buffer stand-in. */
public class NbtIo {
    private NbtIo() {
    }

    /**
     * Writes only the compound's payload, while the game's write starts with the root's type byte
     * and an empty name, so the two byte forms don't mix.
     */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        writeTag(tag, out);
    }

    /**
     * Reads only a bare payload in the form writeTag makes; it expects no root type byte or name,
     * while the game's reader needs both.
     */
    public static CompoundTag read(DataInput in) throws IOException {
        return (CompoundTag) readTag(Tag.TAG_COMPOUND, in);
    }

    private static void writeTag(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof CompoundTag c) {
            for (Map.Entry<String, Tag> e : c.entries().entrySet()) {
                out.writeByte(e.getValue().typeId());
                out.writeUTF(e.getKey());
                writeTag(e.getValue(), out);
            }
            out.writeByte(Tag.TAG_END);
        } else if (tag instanceof ListTag l) {
            out.writeByte(l.elementType());
            out.writeInt(l.size());
            for (Tag t : l) writeTag(t, out);
        } else if (tag instanceof StringTag s) {
            out.writeUTF(s.asString());
        } else if (tag instanceof ByteTag n) {
            out.writeByte(n.number().byteValue());
        } else if (tag instanceof IntTag n) {
            out.writeInt(n.number().intValue());
        } else if (tag instanceof LongTag n) {
            out.writeLong(n.number().longValue());
        } else if (tag instanceof FloatTag n) {
            out.writeFloat(n.number().floatValue());
        } else if (tag instanceof DoubleTag n) {
            out.writeDouble(n.number().doubleValue());
        } else if (tag instanceof IntArrayTag a) {
            out.writeInt(a.values().length);
            for (int v : a.values()) out.writeInt(v);
        } else if (tag instanceof LongArrayTag a) {
            out.writeInt(a.values().length);
            for (long v : a.values()) out.writeLong(v);
        } else {
            throw new IOException("Unknown tag " + tag);
        }
    }

    private static Tag readTag(int type, DataInput in) throws IOException {
        switch (type) {
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                for (byte t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) {
                    String key = in.readUTF();
                    c.m_128365_(key, readTag(t, in));
                }
                return c;
            }
            case Tag.TAG_LIST: {
                byte t = in.readByte();
                int n = in.readInt();
                ListTag l = new ListTag();
                for (int i = 0; i < n; i++) l.add(readTag(t, in));
                return l;
            }
            case Tag.TAG_STRING: return new StringTag(in.readUTF());
            case Tag.TAG_BYTE: return new ByteTag(in.readByte());
            case Tag.TAG_INT: return new IntTag(in.readInt());
            case Tag.TAG_LONG: return new LongTag(in.readLong());
            case Tag.TAG_FLOAT: return new FloatTag(in.readFloat());
            case Tag.TAG_DOUBLE: return new DoubleTag(in.readDouble());
            case Tag.TAG_INT_ARRAY: {
                int[] v = new int[in.readInt()];
                for (int i = 0; i < v.length; i++) v[i] = in.readInt();
                return new IntArrayTag(v);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] v = new long[in.readInt()];
                for (int i = 0; i < v.length; i++) v[i] = in.readLong();
                return new LongArrayTag(v);
            }
            default:
                throw new IOException("Unknown tag type " + type);
        }
    }
}
