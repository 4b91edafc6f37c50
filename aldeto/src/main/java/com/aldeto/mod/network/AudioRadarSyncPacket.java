/*
 * Carries a snapshot of tracked sound sources to the client's audio radar overlay, together with
 * one server tick value. Each record holds an entity id, a float position, a type string, a
 * hostility flag and a last-seen time. encode writes the count, the tick and then the records, and
 * decode rebuilds the list in that same order. handle passes the list and tick to
 * AudioRadarOverlay.receiveSync on the client's main thread.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.gui.AudioRadarOverlay;
import com.aldeto.mod.core.logic.AudioRadarTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class AudioRadarSyncPacket {
    /**
     * Held by reference as passed in; encode calls size() on it, so a null list cannot be sent.
     */
    private final List<SoundSourceData> sounds;
    private final long serverTick;

    public static class SoundSourceData {
        public final int entityId;
        public final float x, y, z;
        public final String entityType;
        public final boolean isHostile;
        public final long lastSeenTime;

        public SoundSourceData(int entityId, float x, float y, float z, String entityType, boolean isHostile, long lastSeenTime) {
            this.entityId = entityId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.entityType = entityType;
            this.isHostile = isHostile;
            this.lastSeenTime = lastSeenTime;
        }

        /**
         * Copies a tracker source, casting its three position components to float to match the
         * float fields that encode writes.
         */
        public SoundSourceData(AudioRadarTracker.SoundSource source) {
            this.entityId = source.entityId;
            this.x = (float) source.position.f_82479_;
            this.y = (float) source.position.f_82480_;
            this.z = (float) source.position.f_82481_;
            this.entityType = source.entityType;
            this.isHostile = source.isHostile;
            this.lastSeenTime = source.lastSeenTime;
        }
    }

    public AudioRadarSyncPacket(List<SoundSourceData> sounds, long serverTick) {
        this.sounds = sounds;
        this.serverTick = serverTick;
    }

    public static void encode(AudioRadarSyncPacket msg, FriendlyByteBuf buf) {
        // The count comes before the tick and the records, and decode reads them in exactly this
        // order, so any change here must be mirrored there or every later field is misread.
        buf.writeInt(msg.sounds.size());
        buf.writeLong(msg.serverTick);
        for (SoundSourceData sound : msg.sounds) {
            buf.writeInt(sound.entityId);
            buf.writeFloat(sound.x);
            buf.writeFloat(sound.y);
            buf.writeFloat(sound.z);
            buf.m_130070_(sound.entityType);
            buf.writeBoolean(sound.isHostile);
            buf.writeLong(sound.lastSeenTime);
        }
    }

    public static AudioRadarSyncPacket decode(FriendlyByteBuf buf) {
        int size = buf.readInt();
        long serverTick = buf.readLong();
        List<SoundSourceData> sounds = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Java evaluates these arguments left to right, so the reads follow the wire order:
            // id, x, y, z, type, hostility, last-seen time.
            sounds.add(new SoundSourceData(
                    buf.readInt(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.m_130136_(32767),
                    buf.readBoolean(),
                    buf.readLong()
            ));
        }
        return new AudioRadarSyncPacket(sounds, serverTick);
    }

    public static void handle(AudioRadarSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork moves the work to the main thread, and unsafeRunWhenOn runs the overlay
        // update only on the client dist.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        AudioRadarOverlay.receiveSync(msg.sounds, msg.serverTick)
                )
        );
        ctx.get().setPacketHandled(true);
    }
}
