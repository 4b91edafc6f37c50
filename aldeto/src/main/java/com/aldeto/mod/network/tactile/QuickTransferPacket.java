/*
 * Client-to-server request carrying one int action code. On the server thread, the handler drops
 * the request if there is no sender or if the TactileEnhancementSkill level is below 9. Otherwise
 * it passes the code to QuickTransferHandler.execute and then calls m_38946_ on the player's
 * f_36096_. The four constants name the codes the client is expected to send.
 */
package com.aldeto.mod.network.tactile;

import com.aldeto.mod.core.skill.impl.passive.TactileEnhancementSkill;
import com.aldeto.mod.core.skill.impl.passive.tactile.QuickTransferHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * 快速整理/取回包（C→S）
 * <p>服务端执行快速整理操作。</p>
 * <p>Action 类型：</p>
 * <ul>
 *   <li>0 — 一键存（玩家的箱子）</li>
 *   <li>1 — 一键取（箱子的玩家）</li>
 *   <li>2 — 快速存（同类物品）</li>
 *   <li>3 — 快速取（同类物品）</li>
 * </ul>
 * <p>需要天生器官 ≥ 等级 9。</p>
 */
public class QuickTransferPacket {

    public static final int DEPOSIT_ALL = 0;
    public static final int WITHDRAW_ALL = 1;
    public static final int DEPOSIT_MATCH = 2;
    public static final int WITHDRAW_MATCH = 3;

    /**
     * Not checked against the constants in this class; the raw decoded int reaches
     * QuickTransferHandler.execute.
     */
    private final int action;

    public QuickTransferPacket(int action) {
        this.action = action;
    }

    public static void encode(QuickTransferPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.action);
    }

    public static QuickTransferPacket decode(FriendlyByteBuf buf) {
        return new QuickTransferPacket(buf.readInt());
    }

    public static void handle(QuickTransferPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Without a sending player there is no inventory to act on, so the request is dropped.
            if (player == null) return;

            // 校验等级 ≥ 9
            int level = TactileEnhancementSkill.getSkillLevel(player);
            if (level < 9) return;

            QuickTransferHandler.execute(player, msg.action);

            // Runs after execute, so it acts on the inventory state left by the transfer just
            // performed.
            player.f_36096_.m_38946_();
        });
        // Marked handled at once; the queued lambda runs later on the server thread.
        ctx.get().setPacketHandled(true);
    }
}
