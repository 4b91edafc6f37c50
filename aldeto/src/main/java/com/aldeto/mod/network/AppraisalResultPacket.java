/*
 * Carries an appraisal result from server to client as an NBT compound, and on the client stores
 * it as the last result in AppraisalManager. A null result is sent as an empty tag, and an empty
 * tag is read back as null, so sending null clears the stored result.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.AppraisalManager;
import com.aldeto.mod.core.skill.AppraisalResult;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class AppraisalResultPacket {

    /**
     * Never null when built from an AppraisalResult, since a null result becomes an empty tag.
     */
    private final CompoundTag data;

    public AppraisalResultPacket(AppraisalResult result) {
        this.data = result != null ? result.save() : new CompoundTag();
    }

    public AppraisalResultPacket(CompoundTag data) {
        this.data = data;
    }

    public static void encode(AppraisalResultPacket msg, FriendlyByteBuf buffer) {
        buffer.m_130079_(msg.data);
    }

    public static AppraisalResultPacket decode(FriendlyByteBuf buffer) {
        return new AppraisalResultPacket(buffer.m_130260_());
    }

    public static void handle(AppraisalResultPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                    AppraisalResult result = msg.data.m_128456_()
                            ? null
                            : AppraisalResult.load(msg.data);
                    AppraisalManager.setLastResult(result);
                })
        );
        context.setPacketHandled(true);
    }
}
