/*
 * Sends a roster of players to the client to open a roster screen. Each entry holds a UUID, a
 * name, health and max health, effect names, a spawn dimension with integer coordinates, and a
 * current dimension with double coordinates. encode writes a count and then each entry field by
 * field, and decode reads them back in the same order. handle opens the screen through
 * NetworkHandler on the client.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.NetworkHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class OpenStudentRosterPacket {
    /**
     * Keeps the list it is given; decode always builds a new ArrayList.
     */
    private final List<PlayerEntry> entries;

    public OpenStudentRosterPacket(List<PlayerEntry> entries) {
        this.entries = entries;
    }

    public static void encode(OpenStudentRosterPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entries.size());
        for (PlayerEntry entry : msg.entries) {
            buf.m_130077_(entry.uuid);
            // Every string here uses a 32767 limit, and decode must read with the same limit or
            // the stream falls out of step.
            buf.m_130072_(entry.name, 32767);
            buf.writeFloat(entry.health);
            buf.writeFloat(entry.maxHealth);
            // The effect count comes before the effect names, so readStringList knows how many to
            // read.
            buf.m_130130_(entry.effects.size());
            for (String effect : entry.effects) {
                buf.m_130072_(effect, 32767);
            }
            buf.m_130072_(entry.spawnDimension, 32767);
            buf.writeInt(entry.spawnX);
            buf.writeInt(entry.spawnY);
            buf.writeInt(entry.spawnZ);
            buf.m_130072_(entry.currentDimension, 32767);
            buf.writeDouble(entry.currentX);
            buf.writeDouble(entry.currentY);
            buf.writeDouble(entry.currentZ);
        }
    }

    /**
     * Works because Java evaluates constructor arguments left to right, so the reads happen in the
     * order encode wrote the fields.
     */
    public static OpenStudentRosterPacket decode(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        List<PlayerEntry> entries = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            entries.add(new PlayerEntry(
                buf.m_130259_(),
                buf.m_130136_(32767),
                buf.readFloat(),
                buf.readFloat(),
                readStringList(buf),
                buf.m_130136_(32767),
                buf.readInt(),
                buf.readInt(),
                buf.readInt(),
                buf.m_130136_(32767),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble()
            ));
        }
        return new OpenStudentRosterPacket(entries);
    }

    /**
     * Reads the effects block from encode: a count, then that many strings. A count of 0 gives an
     * empty list.
     */
    private static List<String> readStringList(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        List<String> list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            list.add(buf.m_130136_(32767));
        }
        return list;
    }

    /**
     * Opening the screen is queued to the main thread and runs only on the client.
     */
    public static void handle(OpenStudentRosterPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> NetworkHandler.openStudentRosterScreen(msg.entries)));
        ctx.get().setPacketHandled(true);
    }

    public List<PlayerEntry> getEntries() {
        return entries;
    }

    /**
     * Holds one roster row. Spawn coordinates are whole block positions (int), while current
     * coordinates are exact positions (double).
     */
    public static class PlayerEntry {
        public final UUID uuid;
        public final String name;
        public final float health;
        public final float maxHealth;
        public final List<String> effects;
        public final String spawnDimension;
        public final int spawnX, spawnY, spawnZ;
        public final String currentDimension;
        public final double currentX, currentY, currentZ;

        public PlayerEntry(UUID uuid, String name, float health, float maxHealth, List<String> effects,
                          String spawnDimension, int spawnX, int spawnY, int spawnZ,
                          String currentDimension, double currentX, double currentY, double currentZ) {
            this.uuid = uuid;
            this.name = name;
            this.health = health;
            this.maxHealth = maxHealth;
            this.effects = effects;
            this.spawnDimension = spawnDimension;
            this.spawnX = spawnX;
            this.spawnY = spawnY;
            this.spawnZ = spawnZ;
            this.currentDimension = currentDimension;
            this.currentX = currentX;
            this.currentY = currentY;
            this.currentZ = currentZ;
        }
    }
}
