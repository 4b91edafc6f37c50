/*
 * Carries a network entity id from client to server. The server resolves that id in the sender's
 * current level and takes the first matching branch: Aldeto mob, vanilla tamable, Leadership-owned
 * mob, or another player. Branch order matters because untame accepts a GenericAldetoMob, and a
 * TamableAnimal is a Mob. A later branch would otherwise catch those entities and apply the wrong
 * cleanup. Any failed ownership check ends silently, with no message.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.impl.leadership.LeadershipManager;
import com.aldeto.mod.core.skill.impl.leadership.SubordinateData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent C->S to break the contract with an entity. Validates ownership server-side and clears
 * whichever owner link applies (Aldeto mob, vanilla tame, Leadership owner, or contracted player).
 */
public class BreakContractPacket {

    /**
     * Entity id valid only in the sender's level; an unknown id does nothing.
     */
    private final int entityId;

    public BreakContractPacket(int entityId) {
        this.entityId = entityId;
    }

    public static void encode(BreakContractPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.entityId);
    }

    public static BreakContractPacket decode(FriendlyByteBuf buf) {
        return new BreakContractPacket(buf.readInt());
    }

    public static void handle(BreakContractPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            Entity e = sp.m_9236_().m_6815_(msg.entityId);
            if (e == null) return;

            if (e instanceof GenericAldetoMob mob) {
                // Ownership check against the sender; on failure nothing changes and no feedback
                // is sent.
                if (!mob.m_21830_(sp)) return;
                // The subordinate state is reset to WANDER before the tame data is cleared.
                LeadershipManager.setState(mob, LeadershipManager.SubordinateState.WANDER);
                untame(mob);
                sp.m_5661_(Component.m_237113_("§eContract broken with " + mob.m_7755_().getString() + "."), true);
                return;
            }
            if (e instanceof TamableAnimal ta) {
                if (!ta.m_21830_(sp)) return;
                untame(ta);
                sp.m_5661_(Component.m_237113_("§eContract broken with " + ta.m_7755_().getString() + "."), true);
                return;
            }
            // Only Mobs not caught above reach here; ownership comes from LeadershipManager, not
            // vanilla taming.
            if (e instanceof Mob mob) {
                UUID ownerId = LeadershipManager.getOwnerId(mob);
                if (ownerId != null && ownerId.equals(sp.m_20148_())) {
                    // Strips the stored owner data first, then sets WANDER through
                    // LeadershipManager as well.
                    clearVanillaOwner(mob);
                    LeadershipManager.setState(mob, LeadershipManager.SubordinateState.WANDER);
                    sp.m_5661_(Component.m_237113_("§eContract broken with " + mob.m_7755_().getString() + "."), true);
                    return;
                }
                return;
            }
            // Excluding the sender stops a player from acting on their own data; the target must
            // list the sender as owner.
            if (e instanceof Player target && target != sp) {
                PlayerSpiderData psd = SpiderCapability.get(target);
                if (psd == null) return;
                UUID owner = psd.getOwnerUUID();
                if (owner == null || !owner.equals(sp.m_20148_())) return;
                // Clears the link and syncs it; both sides then get an action-bar message.
                psd.setOwnerUUID(null);
                SpiderCapability.markDirty(target);
                sp.m_5661_(Component.m_237113_("§eContract broken with " + target.m_7755_().getString() + "."), true);
                target.m_5661_(Component.m_237113_("§cYour contract with " + sp.m_7755_().getString() + " has been broken."), true);
            }
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Shared cleanup for the Aldeto mob and vanilla tamable branches; the three setters run in a
     * fixed order with null and false.
     */
    private static void untame(TamableAnimal ta) {
        ta.m_21816_(null);
        ta.m_7105_(false);
        ta.m_21839_(false);
    }

    /**
     * Removes both persistent-data keys and also resets SubordinateData, so the owner is cleared
     * in both stores and the state ordinal is WANDER.
     */
    private static void clearVanillaOwner(Mob mob) {
        mob.getPersistentData().m_128473_("AldetoOwner");
        mob.getPersistentData().m_128473_("SubordinateState");
        SubordinateData.setOwner(mob, null);
        SubordinateData.setStateOrdinal(
                mob, LeadershipManager.SubordinateState.WANDER.ordinal());
    }
}
