/*
 * Client-to-server request to swap the hotbar with one other inventory row, given as an int. The
 * server handler ignores the request when there is no sender or when the TactileEnhancementSkill
 * level is below 3. Otherwise it calls HotbarSwapHandler.swapHotbarWithRow and then m_6596_ on the
 * result of m_150109_.
 */
package com.aldeto.mod.network.tactile;

import com.aldeto.mod.core.skill.impl.passive.TactileEnhancementSkill;
import com.aldeto.mod.core.skill.impl.passive.tactile.HotbarSwapHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * 快速换插槽包（C→S）
 * <p>服务端执行快捷栏与目标行的整行交换。</p>
 * <p>需要天生器官 ≥ 等级 3。</p>
 */
public class SwapHotbarPacket {

    /**
     * Forwarded unchanged to HotbarSwapHandler; no bounds check is done in this class.
     */
    private final int targetRow;

    public SwapHotbarPacket(int targetRow) {
        this.targetRow = targetRow;
    }

    public static void encode(SwapHotbarPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.targetRow);
    }

    public static SwapHotbarPacket decode(FriendlyByteBuf buf) {
        return new SwapHotbarPacket(buf.readInt());
    }

    public static void handle(SwapHotbarPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // 校验等级 ≥ 3
            int level = TactileEnhancementSkill.getSkillLevel(player);
            // For example, a level 2 player gets neither the swap nor the m_6596_ call, while
            // level 3 or higher continues.
            if (level < 3) return;

            // 执行换插槽操作
            HotbarSwapHandler.swapHotbarWithRow(player, msg.targetRow);

            // 刷新客户端
            player.m_150109_().m_6596_();
        });
        // Marked handled right away, before the queued swap executes on the server thread.
        ctx.get().setPacketHandled(true);
    }
}
