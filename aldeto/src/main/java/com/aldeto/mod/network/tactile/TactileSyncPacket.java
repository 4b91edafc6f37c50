/*
 * Server-to-client packet carrying a skill level and an enabled flag; on the client it passes both
 * to TactileClientState.update. The wire order is an int followed by a boolean, and decode reads
 * them in that same order, so changing one method without the other would misread both values.
 */
package com.aldeto.mod.network.tactile;

import com.aldeto.mod.client.gui.tactile.TactileClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * 天生器官状态同步包（S→C）
 * <p>客户端据此更新本地的等级与启用状态。</p>
 */
public class TactileSyncPacket {

    private final int skillLevel;
    private final boolean enabled;

    public TactileSyncPacket(int skillLevel, boolean enabled) {
        this.skillLevel = skillLevel;
        this.enabled = enabled;
    }

    public static void encode(TactileSyncPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.skillLevel);
        buf.writeBoolean(msg.enabled);
    }

    public static TactileSyncPacket decode(FriendlyByteBuf buf) {
        return new TactileSyncPacket(buf.readInt(), buf.readBoolean());
    }

    public static void handle(TactileSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Queued to the main thread and guarded by DistExecutor, so the client-only
        // TactileClientState is touched only on the client.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                        () -> TactileClientState.update(msg.skillLevel, msg.enabled)));
        ctx.get().setPacketHandled(true);
    }
}
