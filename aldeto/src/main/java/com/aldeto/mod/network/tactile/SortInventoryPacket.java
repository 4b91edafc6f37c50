/*
 * Client-to-server request to sort the player's inventory, the open container, or both, chosen by
 * one int target. On the server thread, the handler ignores requests with no sender or with a
 * TactileEnhancementSkill level below 1. Otherwise it calls InventorySorter for each part the
 * target covers, then calls m_38946_ on f_36096_. Only the three constant values lead to any
 * sorting.
 */
package com.aldeto.mod.network.tactile;

import com.aldeto.mod.core.skill.impl.passive.TactileEnhancementSkill;
import com.aldeto.mod.core.skill.impl.passive.tactile.InventorySorter;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * 库存整理包（C→S）
 * <p>服务端执行背包/箱子整理。</p>
 * <p>整理目标类型：</p>
 * <ul>
 *   <li>0 — 玩家背包</li>
 *   <li>1 — 当前打开的箱子</li>
 *   <li>2 — 两者都整理</li>
 * </ul>
 * <p>需要天生器官 ≥ 等级 1。</p>
 */
public class SortInventoryPacket {

    public static final int SORT_PLAYER = 0;
    public static final int SORT_CONTAINER = 1;
    public static final int SORT_BOTH = 2;

    /**
     * A value other than 0, 1 or 2 matches neither branch in handle, so nothing is sorted, but the
     * final m_38946_ call still runs.
     */
    private final int sortTarget;

    public SortInventoryPacket(int sortTarget) {
        this.sortTarget = sortTarget;
    }

    public static void encode(SortInventoryPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.sortTarget);
    }

    public static SortInventoryPacket decode(FriendlyByteBuf buf) {
        return new SortInventoryPacket(buf.readInt());
    }

    public static void handle(SortInventoryPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // 校验等级 ≥ 1
            int level = TactileEnhancementSkill.getSkillLevel(player);
            if (level < 1) return;

            // 根据目标执行整理
            if (msg.sortTarget == SORT_PLAYER || msg.sortTarget == SORT_BOTH) {
                InventorySorter.sortPlayerInventory(player);
            }
            if (msg.sortTarget == SORT_CONTAINER || msg.sortTarget == SORT_BOTH) {
                // sortContainer is reached only when f_36096_ is present.
                if (player.f_36096_ != null) {
                    InventorySorter.sortContainer(player);
                }
            }

            // 刷新客户端
            player.f_36096_.m_38946_();
        });
        // Marked handled immediately; the sorting itself happens when the queued work runs.
        ctx.get().setPacketHandled(true);
    }
}
