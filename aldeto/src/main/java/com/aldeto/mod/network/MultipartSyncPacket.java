/*
 * Carries an entity's multipart hitbox layout across the network: an evolution id, a target entity
 * id, three main-hitbox flags and a list of part definitions. decode must read fields in exactly
 * the order encode writes them. handle then passes the decoded values to
 * NetworkHandler.syncMultipart on the client.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.NetworkHandler;
import com.aldeto.mod.core.evolution.BoundBoxRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class MultipartSyncPacket {

    private final String evolutionId;
    private final int targetEntityId;
    private final List<BoundBoxRegistry.MultipartPartDef> partDefs;
    private final BoundBoxRegistry.MainHitboxDef mainHitboxDef;

    public MultipartSyncPacket(String evolutionId, int targetEntityId,
                               List<BoundBoxRegistry.MultipartPartDef> partDefs,
                               BoundBoxRegistry.MainHitboxDef mainHitboxDef) {
        this.evolutionId = evolutionId;
        this.targetEntityId = targetEntityId;
        // Null inputs become an empty list and the DEFAULT main def, so encode can loop and call
        // accessors without null checks.
        this.partDefs = partDefs != null ? partDefs : List.of();
        this.mainHitboxDef = mainHitboxDef != null ? mainHitboxDef : BoundBoxRegistry.MainHitboxDef.DEFAULT;
    }

    public static MultipartSyncPacket decode(FriendlyByteBuf buf) {
        String evoId = buf.m_130277_();
        int entityId = buf.readInt();
        // The presence flag lets decode fall back to DEFAULT. encode always writes true, so
        // packets it builds always carry the three main-hitbox booleans.
        boolean hasMain = buf.readBoolean();
        BoundBoxRegistry.MainHitboxDef mainDef = hasMain
                ? new BoundBoxRegistry.MainHitboxDef(buf.readBoolean(), buf.readBoolean(), buf.readBoolean())
                : BoundBoxRegistry.MainHitboxDef.DEFAULT;
        int count = buf.m_130242_();
        List<BoundBoxRegistry.MultipartPartDef> parts = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String name = buf.m_130277_();
            float w = buf.readFloat();
            float h = buf.readFloat();
            double xo = buf.readDouble();
            double yo = buf.readDouble();
            double zo = buf.readDouble();
            boolean pick = buf.readBoolean();
            boolean push = buf.readBoolean();
            boolean coll = buf.readBoolean();
            boolean suff = buf.readBoolean();
            // Each part is read in the order encode writes it: name, width, height, the x, y and z
            // offsets, then the four flags.
            parts.add(new BoundBoxRegistry.MultipartPartDef(name, w, h, xo, yo, zo, pick, push, coll, suff));
        }
        return new MultipartSyncPacket(evoId, entityId, parts, mainDef);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(evolutionId);
        buf.writeInt(targetEntityId);
        buf.writeBoolean(true);
        buf.writeBoolean(mainHitboxDef.pickable());
        buf.writeBoolean(mainHitboxDef.pushable());
        buf.writeBoolean(mainHitboxDef.collision());
        // The part count is written before the entries so decode can size its list and run its
        // loop.
        buf.m_130130_(partDefs.size());
        for (BoundBoxRegistry.MultipartPartDef def : partDefs) {
            buf.m_130070_(def.name());
            buf.writeFloat(def.width());
            buf.writeFloat(def.height());
            buf.writeDouble(def.xOffset());
            buf.writeDouble(def.yOffset());
            buf.writeDouble(def.zOffset());
            buf.writeBoolean(def.pickable());
            buf.writeBoolean(def.pushable());
            buf.writeBoolean(def.collision());
            buf.writeBoolean(def.suffocate());
        }
    }

    public static void handle(MultipartSyncPacket msg, Supplier<NetworkEvent.Context> context) {
        // The work is queued onto the game thread, and DistExecutor limits the call to the client
        // side.
        context.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                        () -> NetworkHandler.syncMultipart(
                                msg.evolutionId, msg.targetEntityId, msg.partDefs, msg.mainHitboxDef)));
        // The packet is marked handled right away, separately from when the queued work runs.
        context.get().setPacketHandled(true);
    }
}
