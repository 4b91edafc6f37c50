/*
 * Sends the silence effect state (on flag, level and volume multiplier) to a client, which passes
 * it to SilenceHandler. encode and decode use the same order: boolean, int, float.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.SilenceHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * サーバー→クライアント：静寂（Silence）エフェクトの状態を同期するパケット。
 * 受信したクライアントでは SilenceHandler に状態を渡す。
 */
public class SilencePacket {

    private final boolean active;           // 静寂エフェクトが有効か
    private final int level;                // 静寂のレベル
    private final float volumeMultiplier;   // 音量係数

    public SilencePacket(boolean active, int level, float volumeMultiplier) {
        this.active = active;
        this.level = level;
        this.volumeMultiplier = volumeMultiplier;
    }

    // ─── エンコード / デコード ──────────────────────────────────

    public static void encode(SilencePacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.active);
        buf.writeInt(msg.level);
        buf.writeFloat(msg.volumeMultiplier);
    }

    public static SilencePacket decode(FriendlyByteBuf buf) {
        return new SilencePacket(buf.readBoolean(), buf.readInt(), buf.readFloat());
    }

    // ─── ハンドラ（クライアント側） ─────────────────────────────

    public static void handle(SilencePacket msg, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs the inner code only on the physical client, so a dedicated server
        // never reaches SilenceHandler. The supplier of a runnable is the form unsafeRunWhenOn
        // takes.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> SilenceHandler.setActive(
                        msg.active, msg.level, msg.volumeMultiplier)));
        ctx.get().setPacketHandled(true);
    }
}
