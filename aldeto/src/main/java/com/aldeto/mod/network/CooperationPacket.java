/*
 * Groups the packets for team cooperation: four client-to-server requests (open the GUI, answer an
 * invitation, leave the team, kick a member) and one server-to-client reply carrying team data.
 * The static helpers at the top build each request and send it to the server through
 * NetworkManager.INSTANCE. Each request handler queues its work on the main thread and stops if no
 * sending player is attached. The answer, leave and kick handlers then pass the sender and payload
 * to CooperationSkill. TeamDataPacket hands its decoded lists to NetworkHandler.openCooperationGui
 * on the receiving side.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.NetworkHandler;
import com.aldeto.mod.core.skill.impl.leadership.CooperationSkill;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class CooperationPacket {

    /**
     * Each helper wraps its arguments in the matching request packet below and sends it to the
     * server; none of them touches local state.
     */
    public static void sendOpenGui(int mode) {
        NetworkManager.INSTANCE.sendToServer(new OpenGuiRequestPacket(mode));
    }

    /**
     * On the server, accept chooses between CooperationSkill.acceptInvitation and
     * declineInvitation for the given inviter.
     */
    public static void sendInvitationResponse(UUID inviterId, boolean accept) {
        NetworkManager.INSTANCE.sendToServer(new InvitationResponsePacket(inviterId, accept));
    }

    public static void sendLeaveTeam() {
        NetworkManager.INSTANCE.sendToServer(new LeaveTeamPacket());
    }

    public static void sendKickMember(UUID memberId) {
        NetworkManager.INSTANCE.sendToServer(new KickMemberPacket(memberId));
    }

    // ==================== 打开界面请求（客户端 -> 服务端） ====================
    public static class OpenGuiRequestPacket {
        private final int mode;
        public OpenGuiRequestPacket(int mode) { this.mode = mode; }
        /**
         * The mode travels as a single int, unchanged in both directions.
         */
        public void encode(FriendlyByteBuf buf) { buf.writeInt(mode); }
        public static OpenGuiRequestPacket decode(FriendlyByteBuf buf) { return new OpenGuiRequestPacket(buf.readInt()); }
        public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                // getSender is null when the packet did not arrive from a player connection, so
                // the queued work ends before using any player.
                if (player == null) return;
            });
            ctx.setPacketHandled(true);
        }
    }

    // ==================== 邀请响应（客户端 -> 服务端） ====================
    public static class InvitationResponsePacket {
        private final UUID inviterId;
        private final boolean accept;
        public InvitationResponsePacket(UUID inviterId, boolean accept) { this.inviterId = inviterId; this.accept = accept; }
        /**
         * The inviter id is written before the accept flag, and decode reads them back in that
         * order because Java evaluates constructor arguments left to right.
         */
        public void encode(FriendlyByteBuf buf) { buf.m_130077_(inviterId); buf.writeBoolean(accept); }
        public static InvitationResponsePacket decode(FriendlyByteBuf buf) { return new InvitationResponsePacket(buf.m_130259_(), buf.readBoolean()); }
        public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player == null) return;
                if (accept) CooperationSkill.acceptInvitation(player, inviterId);
                else        CooperationSkill.declineInvitation(player, inviterId);
            });
            ctx.setPacketHandled(true);
        }
    }

    // ==================== 离开队伍（客户端 -> 服务端） ====================
    public static class LeaveTeamPacket {
        public LeaveTeamPacket() {}
        /**
         * Carries no payload: encode writes nothing and decode builds a fresh instance, since the
         * sender alone identifies who leaves.
         */
        public void encode(FriendlyByteBuf buf) {}
        public static LeaveTeamPacket decode(FriendlyByteBuf buf) { return new LeaveTeamPacket(); }
        public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player == null) return;
                CooperationSkill.leaveTeam(player);
            });
            ctx.setPacketHandled(true);
        }
    }

    // ==================== 踢出成员（客户端 -> 服务端） ====================
    public static class KickMemberPacket {
        private final UUID memberId;
        public KickMemberPacket(UUID memberId) { this.memberId = memberId; }
        public void encode(FriendlyByteBuf buf) { buf.m_130077_(memberId); }
        /**
         * The kicked member's id is the only payload; the acting player passed to kickMember comes
         * from the connection, not from the buffer.
         */
        public static KickMemberPacket decode(FriendlyByteBuf buf) { return new KickMemberPacket(buf.m_130259_()); }
        public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player == null) return;
                CooperationSkill.kickMember(player, memberId);
            });
            ctx.setPacketHandled(true);
        }
    }

    // ==================== 服务端发送小队信息（服务端 -> 客户端） ====================
    public static class TeamDataPacket {
        /**
         * inviterIds and inviterNames are parallel lists, and leaderId may be null.
         */
        private final int mode;
        private final List<UUID> inviterIds;
        private final List<String> inviterNames;
        private final List<UUID> memberIds;
        private final UUID leaderId;
        private final boolean isLeader;

        public TeamDataPacket(int mode, List<UUID> inviterIds, List<String> inviterNames,
                              List<UUID> memberIds, UUID leaderId, boolean isLeader) {
            this.mode = mode;
            this.inviterIds = inviterIds;
            this.inviterNames = inviterNames;
            this.memberIds = memberIds;
            this.leaderId = leaderId;
            this.isLeader = isLeader;
        }

        /**
         * All inviter ids are written as one block followed by all names, but only the id list's
         * size is sent. inviterNames must therefore have exactly as many entries as inviterIds, or
         * decode will misread everything after them. The leader id gets a presence flag so that
         * null survives the round trip.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.writeInt(mode);
            buf.writeInt(inviterIds.size());
            for (UUID id : inviterIds) buf.m_130077_(id);
            for (String name : inviterNames) buf.m_130072_(name, 32767);
            buf.writeInt(memberIds.size());
            for (UUID id : memberIds) buf.m_130077_(id);
            buf.writeBoolean(leaderId != null);
            if (leaderId != null) buf.m_130077_(leaderId);
            buf.writeBoolean(isLeader);
        }

        public static TeamDataPacket decode(FriendlyByteBuf buf) {
            int mode = buf.readInt();
            int inviterCount = buf.readInt();
            List<UUID> inviterIds = new ArrayList<>();
            // Both loops use the single inviterCount, rebuilding the two parallel lists from the
            // two blocks that encode wrote.
            for (int i = 0; i < inviterCount; i++) inviterIds.add(buf.m_130259_());
            List<String> inviterNames = new ArrayList<>();
            for (int i = 0; i < inviterCount; i++) inviterNames.add(buf.m_130277_());
            int memberCount = buf.readInt();
            List<UUID> memberIds = new ArrayList<>();
            for (int i = 0; i < memberCount; i++) memberIds.add(buf.m_130259_());
            boolean hasLeader = buf.readBoolean();
            UUID leaderId = hasLeader ? buf.m_130259_() : null;
            boolean isLeader = buf.readBoolean();
            return new TeamDataPacket(mode, inviterIds, inviterNames, memberIds, leaderId, isLeader);
        }

        public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                // Runs on the receiving main thread and passes the decoded values unchanged to the
                // GUI opener.
                NetworkHandler.openCooperationGui(mode, inviterIds, inviterNames, memberIds, leaderId, isLeader);
            });
            ctx.setPacketHandled(true);
        }
    }
}
