/*
 * Sends a list of players, each an OnlinePlayerEntry of UUID and name, from the server to the
 * client. The client uses it to open the player-select screen through MerchantClientHelper. On the
 * wire the list is an int count followed by that many UUID-and-name pairs. decode rebuilds a new
 * ArrayList in the same order.
 */
package com.aldeto.mod.network.merchant;

import com.aldeto.mod.client.merchant.MerchantClientHelper;
import com.aldeto.mod.core.skill.impl.other.MerchantSkill;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * 服务端→客户端：在线玩家列表
 */
public class MerchantPlayerListPacket {

    /** 在线玩家列表（uuid + 名字） */
    private final List<MerchantSkill.OnlinePlayerEntry> visiblePlayers;

    /**
     * The caller's list reference is stored itself. encode reads its size and iterates it, so it
     * must not be null.
     */
    public MerchantPlayerListPacket(List<MerchantSkill.OnlinePlayerEntry> visiblePlayers) {
        this.visiblePlayers= visiblePlayers;
    }

    public static void encode(MerchantPlayerListPacket msg, FriendlyByteBuf buf) {
        // The count goes first so decode knows how many pairs to read. An empty list writes only a
        // zero and decodes to an empty list.
        buf.writeInt(msg.visiblePlayers.size());
        for (MerchantSkill.OnlinePlayerEntry entry : msg.visiblePlayers) {
            buf.m_130077_(entry.getUuid());
            // Each name uses the same 32767 limit that decode passes when reading it back.
            buf.m_130072_(entry.getName(), 32767);
        }
    }

    public static MerchantPlayerListPacket decode(FriendlyByteBuf buf) {
        int size = buf.readInt();
        // The count sizes the list up front; a negative count would make the ArrayList constructor
        // throw IllegalArgumentException.
        List<MerchantSkill.OnlinePlayerEntry> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            UUID   uuid = buf.m_130259_();
            String name = buf.m_130136_(32767);
            list.add(new MerchantSkill.OnlinePlayerEntry(uuid, name));
        }
        return new MerchantPlayerListPacket(list);
    }

    public static void handle(MerchantPlayerListPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The screen opens only on the physical client, and the nested supplier keeps the client
        // helper off a dedicated server.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        MerchantClientHelper.openPlayerSelectScreen(
                                msg.visiblePlayers)));
        ctx.get().setPacketHandled(true);
    }

    public List<MerchantSkill.OnlinePlayerEntry> getVisiblePlayers() { return visiblePlayers; }
}
