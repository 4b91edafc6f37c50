/*
 * Carries one side of a trade session from server to client: the session and partner ids, the
 * partner's name, three flags, the partner's skills and inventory, and the partner's current
 * choice of skills, slots and items. encode writes the fields in declaration order, each array
 * preceded by its int length, and decode reads them in exactly that order, so any new field must
 * be added at the same place in both methods. On the client, handle forwards the partner's
 * selected skills, slots and items and the confirmation flag to
 * MerchantClientHelper.updatePartnerState.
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

public class MerchantTradeUpdatePacket {

    private final UUID sessionId;
    private final UUID partnerUuid;
    private final String partnerName;
    private final boolean isInitiator;
    private final boolean partnerVisible;
    private final boolean partnerConfirmed;
    private final String[] partnerSkills;
    private final ItemStack[] partnerInventory;
    private final String[] partnerSelectedSkills;
    private final int[] partnerSelectedItemSlots;
    private final ItemStack[] partnerSelectedItems;

    public MerchantTradeUpdatePacket(UUID sessionId, UUID partnerUuid, String partnerName,
                                      boolean isInitiator, boolean partnerVisible, boolean partnerConfirmed,
                                      String[] partnerSkills, ItemStack[] partnerInventory,
                                      String[] partnerSelectedSkills, int[] partnerSelectedItemSlots,
                                      ItemStack[] partnerSelectedItems) {
        this.sessionId = sessionId;
        this.partnerUuid = partnerUuid;
        this.partnerName = partnerName;
        this.isInitiator = isInitiator;
        this.partnerVisible = partnerVisible;
        this.partnerConfirmed = partnerConfirmed;
        this.partnerSkills = partnerSkills;
        this.partnerInventory = partnerInventory;
        this.partnerSelectedSkills = partnerSelectedSkills;
        this.partnerSelectedItemSlots = partnerSelectedItemSlots;
        this.partnerSelectedItems = partnerSelectedItems;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public UUID getPartnerUuid() {
        return partnerUuid;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public boolean isInitiator() {
        return isInitiator;
    }

    public boolean isPartnerVisible() {
        return partnerVisible;
    }

    public boolean isPartnerConfirmed() {
        return partnerConfirmed;
    }

    public String[] getPartnerSkills() {
        return partnerSkills;
    }

    public ItemStack[] getPartnerInventory() {
        return partnerInventory;
    }

    public String[] getPartnerSelectedSkills() {
        return partnerSelectedSkills;
    }

    public int[] getPartnerSelectedItemSlots() {
        return partnerSelectedItemSlots;
    }

    public ItemStack[] getPartnerSelectedItems() {
        return partnerSelectedItems;
    }

    public static void encode(MerchantTradeUpdatePacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.sessionId);
        buf.m_130077_(msg.partnerUuid);
        // Unlike the skill entries, partnerName gets no empty-string substitute before it is
        // written.
        buf.m_130072_(msg.partnerName, 32767);
        buf.writeBoolean(msg.isInitiator);
        buf.writeBoolean(msg.partnerVisible);
        buf.writeBoolean(msg.partnerConfirmed);
        // Every array is sized through .length, so all five must be non-null when encoding, even
        // when they have no elements.
        buf.writeInt(msg.partnerSkills.length);
        for (String s : msg.partnerSkills) {
            // Null skill names become empty strings here, so the decoded arrays hold empty strings
            // where the sender had nulls.
            buf.m_130072_(s != null ? s : "", 32767);
        }
        buf.writeInt(msg.partnerInventory.length);
        for (ItemStack s : msg.partnerInventory) {
            buf.m_130055_(s);
        }
        buf.writeInt(msg.partnerSelectedSkills.length);
        for (String s : msg.partnerSelectedSkills) {
            buf.m_130072_(s != null ? s : "", 32767);
        }
        // The selected slots and the selected items are sent as two separate arrays, each with its
        // own length, and nothing here requires the two lengths to match.
        buf.writeInt(msg.partnerSelectedItemSlots.length);
        for (int i : msg.partnerSelectedItemSlots) {
            buf.writeInt(i);
        }
        buf.writeInt(msg.partnerSelectedItems.length);
        for (ItemStack s : msg.partnerSelectedItems) {
            buf.m_130055_(s);
        }
    }

    public static MerchantTradeUpdatePacket decode(FriendlyByteBuf buf) {
        UUID sessionId = buf.m_130259_();
        UUID partnerUuid = buf.m_130259_();
        String partnerName = buf.m_130136_(32767);
        boolean isInitiator = buf.readBoolean();
        boolean partnerVisible = buf.readBoolean();
        boolean partnerConfirmed = buf.readBoolean();

        // Each count read here sizes its array directly; a count of zero gives an empty array
        // rather than null, so after decode none of the getters returns a null array.
        int skillCount = buf.readInt();
        String[] partnerSkills = new String[skillCount];
        for (int i = 0; i < skillCount; i++) {
            partnerSkills[i] = buf.m_130136_(32767);
        }
        int invCount = buf.readInt();
        ItemStack[] partnerInventory = new ItemStack[invCount];
        for (int i = 0; i < invCount; i++) {
            partnerInventory[i] = buf.m_130267_();
        }
        int selSkillCount = buf.readInt();
        String[] partnerSelectedSkills = new String[selSkillCount];
        for (int i = 0; i < selSkillCount; i++) {
            partnerSelectedSkills[i] = buf.m_130136_(32767);
        }
        int selSlotCount = buf.readInt();
        int[] partnerSelectedItemSlots = new int[selSlotCount];
        for (int i = 0; i < selSlotCount; i++) {
            partnerSelectedItemSlots[i] = buf.readInt();
        }
        int selItemCount = buf.readInt();
        ItemStack[] partnerSelectedItems = new ItemStack[selItemCount];
        for (int i = 0; i < selItemCount; i++) {
            partnerSelectedItems[i] = buf.m_130267_();
        }

        return new MerchantTradeUpdatePacket(sessionId, partnerUuid, partnerName,
                isInitiator, partnerVisible, partnerConfirmed,
                partnerSkills, partnerInventory,
                partnerSelectedSkills, partnerSelectedItemSlots, partnerSelectedItems);
    }

    public static void handle(MerchantTradeUpdatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The client helper is referenced only inside the inner supplier, which runs only when on
        // Dist.CLIENT; on any other dist the queued task does nothing.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
            MerchantClientHelper.updatePartnerState(
                msg.getPartnerSelectedSkills(),
                msg.getPartnerSelectedItemSlots(),
                msg.getPartnerSelectedItems(),
                msg.isPartnerConfirmed()
            )
        ));
        // The packet is marked handled at once, while the queued work runs later on the game
        // thread.
        ctx.get().setPacketHandled(true);
    }
}
