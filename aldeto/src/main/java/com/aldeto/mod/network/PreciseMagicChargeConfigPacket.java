/*
 * Receives a client's charge settings and applies them to the sender's spider data on the server.
 * The three values are first clamped to fixed ranges. They are then limited by a cap built from
 * the player's magic and skill level, unless the bypass applies. The results are stored and the
 * data is marked dirty.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PreciseMagicChargeConfigPacket {
    private final int mode;
    private final float percentValue;
    private final int flatValue;

    public PreciseMagicChargeConfigPacket(int mode, float percentValue, int flatValue) {
        this.mode = mode;
        this.percentValue = percentValue;
        this.flatValue = flatValue;
    }

    public static void encode(PreciseMagicChargeConfigPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.mode);
        buf.writeFloat(msg.percentValue);
        buf.writeInt(msg.flatValue);
    }

    public static PreciseMagicChargeConfigPacket decode(FriendlyByteBuf buf) {
        return new PreciseMagicChargeConfigPacket(buf.readInt(), buf.readFloat(), buf.readInt());
    }

    public static void handle(PreciseMagicChargeConfigPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;

            PlayerSpiderData data = SpiderCapability.get(sender);
            if (data == null) return;

            // Fixed ranges apply whatever the client sends: mode is 0 or 1, percent is 0.001 to 1,
            // and flat is 1 to 99999.
            int clampedMode = Math.max(0, Math.min(1, msg.mode));
            float clampedPercent = Math.max(0.001f, Math.min(1.0f, msg.percentValue));
            int clampedFlat = Math.max(1, Math.min(99999, msg.flatValue));

            float playerMagic = data.getMagic();
            boolean hasHeightOfOccultism = data.hasSkill("height_of_occultism");
            // Level defaults to 1 when the player has no instance of this skill.
            int preciseLevel = 1;
            SkillInstance instance = data.getSkillInstance("precise_magic_power_operation");
            if (instance != null) {
                preciseLevel = instance.getLevel();
            }

            // 技能等级达到10或拥有神秘之极时无视以下上限
            boolean levelCapBypass = preciseLevel >= 10 || hasHeightOfOccultism;

            // Example: magic 500 at level 3 gives (int)(500*0.1*3) = 150. Magic 5 at level 1 gives
            // (int)0.5 = 0.
            int cap = (int)(playerMagic * 0.1f * preciseLevel);
            // A cap of 0 skips the limit entirely, so very low magic leaves only the fixed ranges
            // above.
            if (!levelCapBypass && cap > 0) {
                clampedFlat = Math.min(clampedFlat, cap);
                if (playerMagic > 0) {
                    // The cap is turned into a fraction of magic. With 150/500 = 0.3, a requested
                    // 0.5 drops to 0.3, and flat drops to at most 150.
                    float maxPercent = (float)cap / playerMagic;
                    clampedPercent = Math.min(clampedPercent, maxPercent);
                }
            }

            data.setPreciseMagicChargeMode(clampedMode);
            data.setPreciseMagicChargePercent(clampedPercent);
            data.setPreciseMagicChargeFlat(clampedFlat);
            // Marks the data dirty after all three setters have run, so the change is picked up in
            // one pass.
            SpiderCapability.markDirty(sender);
        });
        ctx.get().setPacketHandled(true);
    }
}
