// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: not the real code; only what this project uses, with plain bodies.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.item.ItemStack;

/** A byte buffer with readers and writers for the game's types; every ByteBuf call goes to the wrapped buffer. */
public class FriendlyByteBuf extends ByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    private ByteBuf wrap(ByteBuf result) {
        return result == source ? this : result;
    }

    // ---- the game's types ----

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 128) != 0);
        return value;
    }

    public FriendlyByteBuf m_130070_(String text) {
        return m_130072_(text, 32767);
    }

    /**
     * Text over maxLength chars fails with a plain RuntimeException, while the game throws netty's
     * EncoderException, so a catch for EncoderException never sees this failure.
     */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        if (text.length() > maxLength) {
            throw new RuntimeException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String m_130277_() {
        return m_130136_(32767);
    }

    /**
     * A byte length that is negative or above maxLength * 3, and decoded text over maxLength
     * chars, fail with a plain RuntimeException; the game throws netty's DecoderException for
     * these.
     */
    public String m_130136_(int maxLength) {
        int length = m_130242_();
        if (length > maxLength * 3 || length < 0) {
            throw new RuntimeException("The received encoded string buffer length is not valid: " + length);
        }
        byte[] bytes = new byte[length];
        readBytes(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > maxLength) {
            throw new RuntimeException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    public FriendlyByteBuf m_130077_(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    public UUID m_130259_() {
        return new UUID(readLong(), readLong());
    }

    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        return type.getEnumConstants()[m_130242_()];
    }

    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    /**
     * Writes three 4-byte ints, 12 bytes in all, while the game packs the position into one 8-byte
     * long, so neither side can read what the other wrote.
     */
    public FriendlyByteBuf m_130064_(BlockPos pos) {
        writeInt(pos.m_123341_());
        writeInt(pos.m_123342_());
        writeInt(pos.m_123343_());
        return this;
    }

    /**
     * Reads the three ints that m_130064_ writes, in X, Y, Z order; it can't read the game's
     * single packed long.
     */
    public BlockPos m_130135_() {
        return new BlockPos(readInt(), readInt(), readInt());
    }

    /** Writes the tag, or a marker for null. */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        // Null becomes a boolean false, and a tag becomes a boolean true followed by NbtIo's bare
        // payload; the game writes no boolean, marking null with one end-type byte of 0 and
        // starting a tag with its compound type byte.
        if (tag == null) {
            writeBoolean(false);
            return this;
        }
        writeBoolean(true);
        try {
            NbtIo.write(tag, new ByteBufOutputStream(this));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** Reads a tag written by m_130079_, or null. */
    public CompoundTag m_130260_() {
        // Reads with no size limit; the game's reader peeks the first byte for null and counts the
        // tag against a 2097152-byte (2 MiB) budget, failing once the tag goes past it.
        if (!readBoolean()) return null;
        try {
            return NbtIo.read(new ByteBufInputStream(this));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the stack as its saved tag (or a marker for an empty stack). */
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        // After the true marker, sends the stack's whole save tag; the game sends the item's
        // registry id as a VarInt, the count as one byte, then a tag, so the byte layouts differ.
        if (stack == null || stack.m_41619_()) {
            writeBoolean(false);
            return this;
        }
        writeBoolean(true);
        return m_130079_(stack.m_41739_(new CompoundTag()));
    }

    public ItemStack m_130267_() {
        if (!readBoolean()) return ItemStack.f_41583_;
        return ItemStack.m_41712_(m_130260_());
    }

    // ---- ByteBuf, passed to the wrapped buffer ----

    @Override
    public io.netty.buffer.ByteBufAllocator alloc() {
        return source.alloc();
    }

    @Override
    public int arrayOffset() {
        return source.arrayOffset();
    }

    @Override
    public byte[] array() {
        return source.array();
    }

    @Override
    public ByteBuf asReadOnly() {
        return wrap(source.asReadOnly());
    }

    @Override
    public int bytesBefore(byte a0) {
        return source.bytesBefore(a0);
    }

    @Override
    public int bytesBefore(int a0, byte a1) {
        return source.bytesBefore(a0, a1);
    }

    @Override
    public int bytesBefore(int a0, int a1, byte a2) {
        return source.bytesBefore(a0, a1, a2);
    }

    @Override
    public int capacity() {
        return source.capacity();
    }

    @Override
    public ByteBuf capacity(int a0) {
        return wrap(source.capacity(a0));
    }

    @Override
    public ByteBuf clear() {
        return wrap(source.clear());
    }

    @Override
    public int compareTo(ByteBuf a0) {
        return source.compareTo(a0);
    }

    @Override
    public ByteBuf copy() {
        return wrap(source.copy());
    }

    @Override
    public ByteBuf copy(int a0, int a1) {
        return wrap(source.copy(a0, a1));
    }

    @Override
    public ByteBuf discardReadBytes() {
        return wrap(source.discardReadBytes());
    }

    @Override
    public ByteBuf discardSomeReadBytes() {
        return wrap(source.discardSomeReadBytes());
    }

    @Override
    public ByteBuf duplicate() {
        return wrap(source.duplicate());
    }

    @Override
    public int ensureWritable(int a0, boolean a1) {
        return source.ensureWritable(a0, a1);
    }

    @Override
    public ByteBuf ensureWritable(int a0) {
        return wrap(source.ensureWritable(a0));
    }

    @Override
    public boolean equals(Object a0) {
        return source.equals(a0);
    }

    @Override
    public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return source.forEachByteDesc(a0, a1, a2);
    }

    @Override
    public int forEachByteDesc(io.netty.util.ByteProcessor a0) {
        return source.forEachByteDesc(a0);
    }

    @Override
    public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return source.forEachByte(a0, a1, a2);
    }

    @Override
    public int forEachByte(io.netty.util.ByteProcessor a0) {
        return source.forEachByte(a0);
    }

    @Override
    public boolean getBoolean(int a0) {
        return source.getBoolean(a0);
    }

    @Override
    public byte getByte(int a0) {
        return source.getByte(a0);
    }

    @Override
    public ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) {
        return wrap(source.getBytes(a0, a1, a2, a3));
    }

    @Override
    public ByteBuf getBytes(int a0, byte[] a1) {
        return wrap(source.getBytes(a0, a1));
    }

    @Override
    public ByteBuf getBytes(int a0, ByteBuf a1, int a2, int a3) {
        return wrap(source.getBytes(a0, a1, a2, a3));
    }

    @Override
    public ByteBuf getBytes(int a0, ByteBuf a1, int a2) {
        return wrap(source.getBytes(a0, a1, a2));
    }

    @Override
    public ByteBuf getBytes(int a0, ByteBuf a1) {
        return wrap(source.getBytes(a0, a1));
    }

    @Override
    public ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException {
        return wrap(source.getBytes(a0, a1, a2));
    }

    @Override
    public ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) {
        return wrap(source.getBytes(a0, a1));
    }

    @Override
    public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return source.getBytes(a0, a1, a2, a3);
    }

    @Override
    public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException {
        return source.getBytes(a0, a1, a2);
    }

    @Override
    public CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) {
        return source.getCharSequence(a0, a1, a2);
    }

    @Override
    public char getChar(int a0) {
        return source.getChar(a0);
    }

    @Override
    public double getDouble(int a0) {
        return source.getDouble(a0);
    }

    @Override
    public float getFloat(int a0) {
        return source.getFloat(a0);
    }

    @Override
    public int getIntLE(int a0) {
        return source.getIntLE(a0);
    }

    @Override
    public int getInt(int a0) {
        return source.getInt(a0);
    }

    @Override
    public long getLongLE(int a0) {
        return source.getLongLE(a0);
    }

    @Override
    public long getLong(int a0) {
        return source.getLong(a0);
    }

    @Override
    public int getMediumLE(int a0) {
        return source.getMediumLE(a0);
    }

    @Override
    public int getMedium(int a0) {
        return source.getMedium(a0);
    }

    @Override
    public short getShortLE(int a0) {
        return source.getShortLE(a0);
    }

    @Override
    public short getShort(int a0) {
        return source.getShort(a0);
    }

    @Override
    public short getUnsignedByte(int a0) {
        return source.getUnsignedByte(a0);
    }

    @Override
    public long getUnsignedIntLE(int a0) {
        return source.getUnsignedIntLE(a0);
    }

    @Override
    public long getUnsignedInt(int a0) {
        return source.getUnsignedInt(a0);
    }

    @Override
    public int getUnsignedMediumLE(int a0) {
        return source.getUnsignedMediumLE(a0);
    }

    @Override
    public int getUnsignedMedium(int a0) {
        return source.getUnsignedMedium(a0);
    }

    @Override
    public int getUnsignedShortLE(int a0) {
        return source.getUnsignedShortLE(a0);
    }

    @Override
    public int getUnsignedShort(int a0) {
        return source.getUnsignedShort(a0);
    }

    @Override
    public boolean hasArray() {
        return source.hasArray();
    }

    @Override
    public boolean hasMemoryAddress() {
        return source.hasMemoryAddress();
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    @Override
    public int indexOf(int a0, int a1, byte a2) {
        return source.indexOf(a0, a1, a2);
    }

    @Override
    public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) {
        return source.internalNioBuffer(a0, a1);
    }

    @Override
    public boolean isDirect() {
        return source.isDirect();
    }

    @Override
    public boolean isReadOnly() {
        return source.isReadOnly();
    }

    @Override
    public boolean isReadable() {
        return source.isReadable();
    }

    @Override
    public boolean isReadable(int a0) {
        return source.isReadable(a0);
    }

    @Override
    public boolean isWritable() {
        return source.isWritable();
    }

    @Override
    public boolean isWritable(int a0) {
        return source.isWritable(a0);
    }

    @Override
    public ByteBuf markReaderIndex() {
        return wrap(source.markReaderIndex());
    }

    @Override
    public ByteBuf markWriterIndex() {
        return wrap(source.markWriterIndex());
    }

    @Override
    public int maxCapacity() {
        return source.maxCapacity();
    }

    @Override
    public int maxWritableBytes() {
        return source.maxWritableBytes();
    }

    @Override
    public long memoryAddress() {
        return source.memoryAddress();
    }

    @Override
    public int nioBufferCount() {
        return source.nioBufferCount();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer() {
        return source.nioBuffer();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer(int a0, int a1) {
        return source.nioBuffer(a0, a1);
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers() {
        return source.nioBuffers();
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) {
        return source.nioBuffers(a0, a1);
    }

    @Override
    public java.nio.ByteOrder order() {
        return source.order();
    }

    @Override
    public ByteBuf order(java.nio.ByteOrder a0) {
        return wrap(source.order(a0));
    }

    @Override
    public boolean readBoolean() {
        return source.readBoolean();
    }

    @Override
    public byte readByte() {
        return source.readByte();
    }

    @Override
    public ByteBuf readBytes(byte[] a0, int a1, int a2) {
        return wrap(source.readBytes(a0, a1, a2));
    }

    @Override
    public ByteBuf readBytes(byte[] a0) {
        return wrap(source.readBytes(a0));
    }

    @Override
    public ByteBuf readBytes(ByteBuf a0, int a1, int a2) {
        return wrap(source.readBytes(a0, a1, a2));
    }

    @Override
    public ByteBuf readBytes(ByteBuf a0, int a1) {
        return wrap(source.readBytes(a0, a1));
    }

    @Override
    public ByteBuf readBytes(ByteBuf a0) {
        return wrap(source.readBytes(a0));
    }

    @Override
    public ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException {
        return wrap(source.readBytes(a0, a1));
    }

    @Override
    public ByteBuf readBytes(java.nio.ByteBuffer a0) {
        return wrap(source.readBytes(a0));
    }

    @Override
    public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return source.readBytes(a0, a1, a2);
    }

    @Override
    public ByteBuf readBytes(int a0) {
        return wrap(source.readBytes(a0));
    }

    @Override
    public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException {
        return source.readBytes(a0, a1);
    }

    @Override
    public CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) {
        return source.readCharSequence(a0, a1);
    }

    @Override
    public char readChar() {
        return source.readChar();
    }

    @Override
    public double readDouble() {
        return source.readDouble();
    }

    @Override
    public float readFloat() {
        return source.readFloat();
    }

    @Override
    public int readIntLE() {
        return source.readIntLE();
    }

    @Override
    public int readInt() {
        return source.readInt();
    }

    @Override
    public long readLongLE() {
        return source.readLongLE();
    }

    @Override
    public long readLong() {
        return source.readLong();
    }

    @Override
    public int readMediumLE() {
        return source.readMediumLE();
    }

    @Override
    public int readMedium() {
        return source.readMedium();
    }

    @Override
    public ByteBuf readRetainedSlice(int a0) {
        return wrap(source.readRetainedSlice(a0));
    }

    @Override
    public short readShortLE() {
        return source.readShortLE();
    }

    @Override
    public short readShort() {
        return source.readShort();
    }

    @Override
    public ByteBuf readSlice(int a0) {
        return wrap(source.readSlice(a0));
    }

    @Override
    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    @Override
    public long readUnsignedIntLE() {
        return source.readUnsignedIntLE();
    }

    @Override
    public long readUnsignedInt() {
        return source.readUnsignedInt();
    }

    @Override
    public int readUnsignedMediumLE() {
        return source.readUnsignedMediumLE();
    }

    @Override
    public int readUnsignedMedium() {
        return source.readUnsignedMedium();
    }

    @Override
    public int readUnsignedShortLE() {
        return source.readUnsignedShortLE();
    }

    @Override
    public int readUnsignedShort() {
        return source.readUnsignedShort();
    }

    @Override
    public int readableBytes() {
        return source.readableBytes();
    }

    @Override
    public int readerIndex() {
        return source.readerIndex();
    }

    @Override
    public ByteBuf readerIndex(int a0) {
        return wrap(source.readerIndex(a0));
    }

    @Override
    public int refCnt() {
        return source.refCnt();
    }

    @Override
    public boolean release() {
        return source.release();
    }

    @Override
    public boolean release(int a0) {
        return source.release(a0);
    }

    @Override
    public ByteBuf resetReaderIndex() {
        return wrap(source.resetReaderIndex());
    }

    @Override
    public ByteBuf resetWriterIndex() {
        return wrap(source.resetWriterIndex());
    }

    @Override
    public ByteBuf retain() {
        return wrap(source.retain());
    }

    @Override
    public ByteBuf retain(int a0) {
        return wrap(source.retain(a0));
    }

    @Override
    public ByteBuf retainedDuplicate() {
        return wrap(source.retainedDuplicate());
    }

    @Override
    public ByteBuf retainedSlice() {
        return wrap(source.retainedSlice());
    }

    @Override
    public ByteBuf retainedSlice(int a0, int a1) {
        return wrap(source.retainedSlice(a0, a1));
    }

    @Override
    public ByteBuf setBoolean(int a0, boolean a1) {
        return wrap(source.setBoolean(a0, a1));
    }

    @Override
    public ByteBuf setByte(int a0, int a1) {
        return wrap(source.setByte(a0, a1));
    }

    @Override
    public ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) {
        return wrap(source.setBytes(a0, a1, a2, a3));
    }

    @Override
    public ByteBuf setBytes(int a0, byte[] a1) {
        return wrap(source.setBytes(a0, a1));
    }

    @Override
    public ByteBuf setBytes(int a0, ByteBuf a1, int a2, int a3) {
        return wrap(source.setBytes(a0, a1, a2, a3));
    }

    @Override
    public ByteBuf setBytes(int a0, ByteBuf a1, int a2) {
        return wrap(source.setBytes(a0, a1, a2));
    }

    @Override
    public ByteBuf setBytes(int a0, ByteBuf a1) {
        return wrap(source.setBytes(a0, a1));
    }

    @Override
    public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException {
        return source.setBytes(a0, a1, a2);
    }

    @Override
    public ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) {
        return wrap(source.setBytes(a0, a1));
    }

    @Override
    public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return source.setBytes(a0, a1, a2, a3);
    }

    @Override
    public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException {
        return source.setBytes(a0, a1, a2);
    }

    @Override
    public int setCharSequence(int a0, CharSequence a1, java.nio.charset.Charset a2) {
        return source.setCharSequence(a0, a1, a2);
    }

    @Override
    public ByteBuf setChar(int a0, int a1) {
        return wrap(source.setChar(a0, a1));
    }

    @Override
    public ByteBuf setDouble(int a0, double a1) {
        return wrap(source.setDouble(a0, a1));
    }

    @Override
    public ByteBuf setFloat(int a0, float a1) {
        return wrap(source.setFloat(a0, a1));
    }

    @Override
    public ByteBuf setIndex(int a0, int a1) {
        return wrap(source.setIndex(a0, a1));
    }

    @Override
    public ByteBuf setIntLE(int a0, int a1) {
        return wrap(source.setIntLE(a0, a1));
    }

    @Override
    public ByteBuf setInt(int a0, int a1) {
        return wrap(source.setInt(a0, a1));
    }

    @Override
    public ByteBuf setLongLE(int a0, long a1) {
        return wrap(source.setLongLE(a0, a1));
    }

    @Override
    public ByteBuf setLong(int a0, long a1) {
        return wrap(source.setLong(a0, a1));
    }

    @Override
    public ByteBuf setMediumLE(int a0, int a1) {
        return wrap(source.setMediumLE(a0, a1));
    }

    @Override
    public ByteBuf setMedium(int a0, int a1) {
        return wrap(source.setMedium(a0, a1));
    }

    @Override
    public ByteBuf setShortLE(int a0, int a1) {
        return wrap(source.setShortLE(a0, a1));
    }

    @Override
    public ByteBuf setShort(int a0, int a1) {
        return wrap(source.setShort(a0, a1));
    }

    @Override
    public ByteBuf setZero(int a0, int a1) {
        return wrap(source.setZero(a0, a1));
    }

    @Override
    public ByteBuf skipBytes(int a0) {
        return wrap(source.skipBytes(a0));
    }

    @Override
    public ByteBuf slice() {
        return wrap(source.slice());
    }

    @Override
    public ByteBuf slice(int a0, int a1) {
        return wrap(source.slice(a0, a1));
    }

    @Override
    public String toString() {
        return source.toString();
    }

    @Override
    public String toString(java.nio.charset.Charset a0) {
        return source.toString(a0);
    }

    @Override
    public String toString(int a0, int a1, java.nio.charset.Charset a2) {
        return source.toString(a0, a1, a2);
    }

    @Override
    public ByteBuf touch() {
        return wrap(source.touch());
    }

    @Override
    public ByteBuf touch(Object a0) {
        return wrap(source.touch(a0));
    }

    @Override
    public ByteBuf unwrap() {
        return wrap(source.unwrap());
    }

    @Override
    public int writableBytes() {
        return source.writableBytes();
    }

    @Override
    public ByteBuf writeBoolean(boolean a0) {
        return wrap(source.writeBoolean(a0));
    }

    @Override
    public ByteBuf writeByte(int a0) {
        return wrap(source.writeByte(a0));
    }

    @Override
    public ByteBuf writeBytes(byte[] a0, int a1, int a2) {
        return wrap(source.writeBytes(a0, a1, a2));
    }

    @Override
    public ByteBuf writeBytes(byte[] a0) {
        return wrap(source.writeBytes(a0));
    }

    @Override
    public ByteBuf writeBytes(ByteBuf a0, int a1, int a2) {
        return wrap(source.writeBytes(a0, a1, a2));
    }

    @Override
    public ByteBuf writeBytes(ByteBuf a0, int a1) {
        return wrap(source.writeBytes(a0, a1));
    }

    @Override
    public ByteBuf writeBytes(ByteBuf a0) {
        return wrap(source.writeBytes(a0));
    }

    @Override
    public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException {
        return source.writeBytes(a0, a1);
    }

    @Override
    public ByteBuf writeBytes(java.nio.ByteBuffer a0) {
        return wrap(source.writeBytes(a0));
    }

    @Override
    public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return source.writeBytes(a0, a1, a2);
    }

    @Override
    public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException {
        return source.writeBytes(a0, a1);
    }

    @Override
    public int writeCharSequence(CharSequence a0, java.nio.charset.Charset a1) {
        return source.writeCharSequence(a0, a1);
    }

    @Override
    public ByteBuf writeChar(int a0) {
        return wrap(source.writeChar(a0));
    }

    @Override
    public ByteBuf writeDouble(double a0) {
        return wrap(source.writeDouble(a0));
    }

    @Override
    public ByteBuf writeFloat(float a0) {
        return wrap(source.writeFloat(a0));
    }

    @Override
    public ByteBuf writeIntLE(int a0) {
        return wrap(source.writeIntLE(a0));
    }

    @Override
    public ByteBuf writeInt(int a0) {
        return wrap(source.writeInt(a0));
    }

    @Override
    public ByteBuf writeLongLE(long a0) {
        return wrap(source.writeLongLE(a0));
    }

    @Override
    public ByteBuf writeLong(long a0) {
        return wrap(source.writeLong(a0));
    }

    @Override
    public ByteBuf writeMediumLE(int a0) {
        return wrap(source.writeMediumLE(a0));
    }

    @Override
    public ByteBuf writeMedium(int a0) {
        return wrap(source.writeMedium(a0));
    }

    @Override
    public ByteBuf writeShortLE(int a0) {
        return wrap(source.writeShortLE(a0));
    }

    @Override
    public ByteBuf writeShort(int a0) {
        return wrap(source.writeShort(a0));
    }

    @Override
    public ByteBuf writeZero(int a0) {
        return wrap(source.writeZero(a0));
    }

    @Override
    public int writerIndex() {
        return source.writerIndex();
    }

    @Override
    public ByteBuf writerIndex(int a0) {
        return wrap(source.writerIndex(a0));
    }
}
