/*
 * Carries a player's trade choices from client to server: a session id, the chosen skill names and
 * the chosen item slot numbers. encode writes these three in that order, each array preceded by
 * its length as an int, and decode reads them back in the same order, so the two methods must
 * change together. handle passes the decoded choices to MerchantTradeManager.handleTradeUpdate for
 * the sending player.
 */
package com.aldeto.mod.network.merchant;

import com.aldeto.mod.core.merchant.MerchantTradeManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class MerchantTradeSelectionPacket {

    private final UUID sessionId;
    private final String[] selectedSkills;
    private final int[] selectedItemSlots;

    public MerchantTradeSelectionPacket(UUID sessionId, String[] selectedSkills, int[] selectedItemSlots) {
        this.sessionId = sessionId;
        this.selectedSkills = selectedSkills;
        this.selectedItemSlots = selectedItemSlots;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public String[] getSelectedSkills() {
        return selectedSkills;
    }

    public int[] getSelectedItemSlots() {
        return selectedItemSlots;
    }

    public static void encode(MerchantTradeSelectionPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.sessionId);
        buf.writeInt(msg.selectedSkills.length);
        for (String s : msg.selectedSkills) {
            // A null skill entry is written as an empty string, so a null element does not stop
            // encoding and the receiver sees an empty string in its place.
            buf.m_130072_(s != null ? s : "", 32767);
        }
        buf.writeInt(msg.selectedItemSlots.length);
        for (int i : msg.selectedItemSlots) {
            buf.writeInt(i);
        }
    }

    public static MerchantTradeSelectionPacket decode(FriendlyByteBuf buf) {
        UUID sessionId = buf.m_130259_();
        int skillCount = buf.readInt();
        // A count larger than the bytes still unread cannot be backed by data, so it is rejected
        // before any array is allocated.
        if (skillCount < 0 || skillCount > buf.readableBytes()) {
            throw new IllegalArgumentException("Invalid skill count: " + skillCount);
        }
        String[] selectedSkills = new String[skillCount];
        for (int i = 0; i < skillCount; i++) {
            selectedSkills[i] = buf.m_130136_(32767);
        }
        int slotCount = buf.readInt();
        // Each slot is a four-byte int, so at most readableBytes / 4 slots can follow; with 12
        // bytes unread, 3 slots pass and a count of 4 throws.
        if (slotCount < 0 || slotCount > buf.readableBytes() / 4) {
            throw new IllegalArgumentException("Invalid slot count: " + slotCount);
        }
        int[] selectedItemSlots = new int[slotCount];
        for (int i = 0; i < slotCount; i++) {
            selectedItemSlots[i] = buf.readInt();
        }
        return new MerchantTradeSelectionPacket(sessionId, selectedSkills, selectedItemSlots);
    }

    public static void handle(MerchantTradeSelectionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The update is queued to run on the game thread rather than the network thread; without a
        // sending player it ends with no change.
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            MerchantTradeManager.handleTradeUpdate(sp, msg.sessionId, msg.selectedSkills, msg.selectedItemSlots);
        });
        ctx.get().setPacketHandled(true);
    }
}
