package com.aldeto.mod.voicechat.net;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * UDP packet layout shared by {@link VoicechatServer} and {@link VoicechatClient}.
 * <p>
 * All values big-endian. Every packet starts with a type byte and the sender UUID (17 bytes):
 * <ul>
 *     <li>type 0, audio: type, sender, seq (short), level (int), length (int), Opus data (27 + length)</li>
 *     <li>type 1, position: type, sender, x, y, z (float), dimension length (int), UTF-8 dimension (33 + length)</li>
 *     <li>type 3, targeted audio: type, sender, target UUID, seq, level, length, Opus data (43 + length)</li>
 * </ul>
 */
public final class VoicePacket {
    public static final byte TYPE_AUDIO = 0;
    public static final byte TYPE_POSITION = 1;
    public static final byte TYPE_AUDIO_TARGETED = 3;

    private VoicePacket() {}

    public static UUID readUuid(ByteBuffer bb) {
        long most = bb.getLong();
        long least = bb.getLong();
        return new UUID(most, least);
    }

    private static void writeUuid(ByteBuffer bb, UUID id) {
        bb.putLong(id.getMostSignificantBits());
        bb.putLong(id.getLeastSignificantBits());
    }

    public static byte[] buildAudioPacket(UUID senderId, short seq, int level, byte[] audio) {
        ByteBuffer bb = ByteBuffer.allocate(27 + audio.length).order(ByteOrder.BIG_ENDIAN);
        bb.put(TYPE_AUDIO);
        writeUuid(bb, senderId);
        bb.putShort(seq).putInt(level).putInt(audio.length).put(audio);
        return bb.array();
    }

    public static byte[] buildAudioTargetedPacket(UUID senderId, UUID targetId, short seq, int level, byte[] audio) {
        ByteBuffer bb = ByteBuffer.allocate(43 + audio.length).order(ByteOrder.BIG_ENDIAN);
        bb.put(TYPE_AUDIO_TARGETED);
        writeUuid(bb, senderId);
        writeUuid(bb, targetId);
        bb.putShort(seq).putInt(level).putInt(audio.length).put(audio);
        return bb.array();
    }

    public static byte[] buildPositionPacket(UUID senderId, float x, float y, float z, String dimension) {
        byte[] dim = dimension.getBytes(StandardCharsets.UTF_8);
        ByteBuffer bb = ByteBuffer.allocate(33 + dim.length).order(ByteOrder.BIG_ENDIAN);
        bb.put(TYPE_POSITION);
        writeUuid(bb, senderId);
        bb.putFloat(x).putFloat(y).putFloat(z).putInt(dim.length).put(dim);
        return bb.array();
    }
}
