/*
 * Empty signal whose handling starts the poison fang animation on the overlay. It carries no data,
 * so encode writes nothing and decode just builds a new instance. The handler queues the start
 * call on the main thread.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.gui.PoisonFangAnimationOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class TriggerPoisonFangAnimationPacket {

    public TriggerPoisonFangAnimationPacket() {
        // 空构造函数，无数据需要传递
    }

    // 编码：不写入任何数据
    public static void encode(TriggerPoisonFangAnimationPacket msg, FriendlyByteBuf buffer) {
        // 无需编码数据
    }

    // 解码：创建实例
    public static TriggerPoisonFangAnimationPacket decode(FriendlyByteBuf buffer) {
        return new TriggerPoisonFangAnimationPacket();
    }

    // 处理：触发客户端动画
    public static void handle(TriggerPoisonFangAnimationPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The call is queued rather than made directly, so the overlay is touched on the main
        // thread and not on the network thread.
        ctx.get().enqueueWork(() -> {
            // 触发显示动画
            PoisonFangAnimationOverlay.startAnimation();
        });
        ctx.get().setPacketHandled(true);
    }
}
