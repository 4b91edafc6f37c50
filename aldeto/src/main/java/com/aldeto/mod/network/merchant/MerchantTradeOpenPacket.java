/*
 * Opens the trade GUI on the client with a snapshot from the server. It carries the session,
 * whether the receiver started the trade, and the partner's UUID, name, visibility flag, skill
 * names and inventory stacks. On the client, the whole packet goes to
 * MerchantClientHelper.openTradeScreen, which reads it through the getters. Both arrays travel as
 * an int length followed by their elements. decode reads every field in exactly the order encode
 * writes them.
 */
package com.aldeto.mod.network.merchant;

import com.aldeto.mod.client.merchant.MerchantClientHelper;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * 服务端→客户端：打开交易 GUI，携带对方信息快照
 */
public class MerchantTradeOpenPacket {

    private final UUID     sessionId;
    private final boolean  isInitiator;  // 是否是发起方
    private final UUID     partnerUuid;
    private final String   partnerName;
    private final boolean  partnerVisible;
    private final String[] partnerSkills;
    private final ItemStack[] partnerInventory;

    /**
     * The parameter order puts isInitiator before sessionId, unlike the wire order in encode, so
     * callers must pass them in this constructor order.
     */
    public MerchantTradeOpenPacket(boolean isInitiator, UUID sessionId,
                                   UUID partnerUuid, String partnerName,
                                   boolean partnerVisible,
                                   String[] partnerSkills,
                                   ItemStack[] partnerInventory) {
        this.isInitiator      = isInitiator;
        this.sessionId        = sessionId;
        this.partnerUuid      = partnerUuid;
        this.partnerName      = partnerName;
        this.partnerVisible   = partnerVisible;
        this.partnerSkills    = partnerSkills;
        this.partnerInventory = partnerInventory;
    }

    public static void encode(MerchantTradeOpenPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.sessionId);
        buf.writeBoolean(msg.isInitiator);
        buf.m_130077_(msg.partnerUuid);
        buf.m_130072_(msg.partnerName, 32767);
        buf.writeBoolean(msg.partnerVisible);
        // The length prefix lets decode size the array. The skills array itself must not be null,
        // though its entries may be.
        buf.writeInt(msg.partnerSkills.length);
        // Null entries are sent as empty strings. After decode no skill entry is null, and a null
        // cannot be told apart from an empty name.
        for (String s : msg.partnerSkills) buf.m_130072_(s == null ? "" : s, 32767);
        buf.writeInt(msg.partnerInventory.length);
        // Unlike the skills, inventory entries get no null substitute before being written.
        for (ItemStack st : msg.partnerInventory) buf.m_130055_(st);
    }

    public static MerchantTradeOpenPacket decode(FriendlyByteBuf buf) {
        UUID    sessionId      = buf.m_130259_();
        boolean isInitiator    = buf.readBoolean();
        UUID    partnerUuid    = buf.m_130259_();
        String  partnerName    = buf.m_130136_(32767);
        boolean partnerVisible = buf.readBoolean();
        // Counts are read as plain ints; a negative value would make the array allocation throw
        // NegativeArraySizeException.
        int skillCount = buf.readInt();
        String[] skills = new String[skillCount];
        for (int i = 0; i < skillCount; i++) skills[i] = buf.m_130136_(32767);
        int       invCount = buf.readInt();
        ItemStack[] inv    = new ItemStack[invCount];
        for (int i = 0; i < invCount; i++) inv[i] = buf.m_130267_();
        // The locals are passed in the constructor's own order, isInitiator first, even though
        // sessionId was read first.
        return new MerchantTradeOpenPacket(isInitiator, sessionId,
                partnerUuid, partnerName, partnerVisible, skills, inv);
    }

    public static void handle(MerchantTradeOpenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The screen opens only on the physical client. The nested supplier keeps
        // MerchantClientHelper off a dedicated server.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        MerchantClientHelper.openTradeScreen(msg)));
        ctx.get().setPacketHandled(true);
    }

    public UUID       getSessionId()      { return sessionId; }
    public boolean    isInitiator()       { return isInitiator; }
    public UUID       getPartnerUuid()    { return partnerUuid; }
    public String     getPartnerName()    { return partnerName; }
    public boolean    isPartnerVisible()  { return partnerVisible; }
    public String[]   getPartnerSkills()  { return partnerSkills; }
    public ItemStack[] getPartnerInventory() { return partnerInventory; }
}
