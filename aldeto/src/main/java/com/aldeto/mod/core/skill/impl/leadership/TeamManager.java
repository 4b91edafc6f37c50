/*
 * Keeps team membership and time-limited invitations in memory through a lazily created singleton.
 * teams maps a team id to its leader and its member set in join order, and playerToTeam is the
 * reverse index from player to team id; each membership change in the class updates both maps
 * together. Invitations are stored per invited player, keyed by inviter with the send time, and
 * expire after 60 seconds. Expiry is checked lazily on read or by cleanupExpiredInvitations. All
 * three maps are emptied when the server stops.
 */
package com.aldeto.mod.core.skill.impl.leadership;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aldeto")
public class TeamManager {

    /**
     * Created on the first getInstance call and never replaced; server stop only empties its maps.
     */
    private static TeamManager INSTANCE;

    private final Map<UUID, TeamData> teams = new HashMap<>();
    private final Map<UUID, UUID> playerToTeam = new HashMap<>();
    /**
     * The outer key is the invited player, the inner key is the inviter, and the value is the send
     * time in milliseconds.
     */
    private final Map<UUID, Map<UUID, Long>> pendingInvitations = new HashMap<>();

    /**
     * An invitation expires only when more than 60000 ms have passed, so at exactly 60000 ms it
     * still counts.
     */
    private static final long INVITATION_TIMEOUT = 60000;

    private TeamManager() {}

    public static TeamManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TeamManager();
        }
        return INSTANCE;
    }

    /**
     * members starts with the leader and keeps join order, which removeMember relies on to choose
     * the next leader.
     */
    private static class TeamData {
        UUID leaderId;
        Set<UUID> members;
        long createdTime;

        TeamData(UUID leaderId) {
            this.leaderId = leaderId;
            this.members = new LinkedHashSet<>();
            this.members.add(leaderId);
            this.createdTime = System.currentTimeMillis();
        }
    }

    /**
     * Each call makes a new random team id and points the leader's playerToTeam entry at it.
     */
    public UUID createTeam(UUID leaderId) {
        UUID teamId = UUID.randomUUID();
        TeamData team = new TeamData(leaderId);
        teams.put(teamId, team);
        playerToTeam.put(leaderId, teamId);
        return teamId;
    }

    /**
     * Unknown ids are ignored; otherwise every member, the leader included, loses its
     * reverse-index entry.
     */
    public void disbandTeam(UUID teamId) {
        TeamData team = teams.remove(teamId);
        if (team != null) {
            for (UUID memberId : team.members) {
                playerToTeam.remove(memberId);
            }
        }
    }

    /**
     * Adding to an unknown team does nothing; re-adding an existing member leaves the set
     * unchanged but rewrites its playerToTeam entry.
     */
    public void addMember(UUID teamId, UUID memberId) {
        TeamData team = teams.get(teamId);
        if (team != null) {
            team.members.add(memberId);
            playerToTeam.put(memberId, teamId);
        }
    }

    public void removeMember(UUID teamId, UUID memberId) {
        TeamData team = teams.get(teamId);
        if (team == null) return;

        team.members.remove(memberId);
        playerToTeam.remove(memberId);

        // When the leader leaves, leadership passes to the earliest remaining member in join
        // order: with members A (leader), B and C, A leaving makes B the leader. With no one left,
        // the team entry is removed.
        if (team.leaderId.equals(memberId)) {
            if (team.members.isEmpty()) {
                teams.remove(teamId);
            } else {
                UUID newLeader = team.members.iterator().next();
                team.leaderId = newLeader;
            }
        }
    }

    public UUID getPlayerTeam(UUID playerId) {
        return playerToTeam.get(playerId);
    }

    public UUID getTeamLeader(UUID teamId) {
        TeamData team = teams.get(teamId);
        return team != null ? team.leaderId : null;
    }

    public Set<UUID> getTeamMembers(UUID teamId) {
        TeamData team = teams.get(teamId);
        // Returns a read-only view rather than a copy, so later membership changes show through
        // it; an unknown team gives an empty set.
        return team != null ? Collections.unmodifiableSet(team.members) : Collections.emptySet();
    }

    public int getTeamSize(UUID teamId) {
        TeamData team = teams.get(teamId);
        return team != null ? team.members.size() : 0;
    }

    public void sendInvitation(UUID inviterId, UUID targetId) {
        // A repeat invitation from the same inviter overwrites the timestamp, which restarts the
        // 60-second window.
        pendingInvitations.computeIfAbsent(targetId, k -> new HashMap<>()).put(inviterId, System.currentTimeMillis());
    }

    public Map<UUID, Long> getPendingInvitations(UUID playerId) {
        Map<UUID, Long> invitations = pendingInvitations.get(playerId);
        if (invitations == null) return Collections.emptyMap();

        long now = System.currentTimeMillis();
        // Expired entries are pruned from the stored map as a side effect, and the caller gets a
        // copy, so changes to the returned map do not touch stored invitations.
        invitations.entrySet().removeIf(e -> now - e.getValue() > INVITATION_TIMEOUT);

        return new HashMap<>(invitations);
    }

    public boolean hasInvitation(UUID targetId, UUID inviterId) {
        Map<UUID, Long> invitations = pendingInvitations.get(targetId);
        if (invitations == null) return false;

        Long timestamp = invitations.get(inviterId);
        if (timestamp == null) return false;

        // An expired invitation found here is removed on the spot; one sent at 1000 ms and checked
        // at 61001 ms has a gap of 60001 ms, so it is dropped.
        if (System.currentTimeMillis() - timestamp > INVITATION_TIMEOUT) {
            invitations.remove(inviterId);
            return false;
        }
        return true;
    }

    public void removeInvitation(UUID targetId, UUID inviterId) {
        Map<UUID, Long> invitations = pendingInvitations.get(targetId);
        if (invitations != null) {
            invitations.remove(inviterId);
        }
    }

    public void cleanupExpiredInvitations() {
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, Map<UUID, Long>> entry : pendingInvitations.entrySet()) {
            // Only inner entries are pruned, so an invited player's outer map stays in place even
            // after it becomes empty.
            entry.getValue().entrySet().removeIf(e -> now - e.getValue() > INVITATION_TIMEOUT);
        }
    }

    /**
     * Leaves the team through removeMember so the leader hand-off applies, then drops invitations
     * both sent to and sent by the player.
     */
    public void onPlayerDisconnect(UUID playerId) {
        UUID teamId = playerToTeam.get(playerId);
        if (teamId != null) {
            removeMember(teamId, playerId);
        }

        pendingInvitations.remove(playerId);
        for (Map<UUID, Long> invitations : pendingInvitations.values()) {
            invitations.remove(playerId);
        }
    }

    public void broadcastTeamUpdate(UUID teamId, MinecraftServer server) {
        TeamData team = teams.get(teamId);
        if (team == null) return;

        // Members not found in the player list are left out of both the name list and the
        // recipients, and the leader's name gets the [★] prefix.
        PlayerList playerList = server.m_6846_();
        StringBuilder sb = new StringBuilder("Team: ");

        // first records whether a name has been written yet, so commas appear only between names
        // of members who are present.
        boolean first = true;
        for (UUID memberId : team.members) {
            ServerPlayer member = playerList.m_11259_(memberId);
            if (member != null) {
                if (!first) sb.append(", ");
                if (memberId.equals(team.leaderId)) {
                    sb.append("[★]").append(member.m_7755_().getString());
                } else {
                    sb.append(member.m_7755_().getString());
                }
                first = false;
            }
        }

        Component message = Component.m_237113_(sb.toString());
        for (UUID memberId : team.members) {
            ServerPlayer member = playerList.m_11259_(memberId);
            if (member != null) {
                member.m_5661_(message, false);
            }
        }
    }

    /**
     * Nothing is sent unless both inviter and target are found; the invitation itself is stored
     * separately by sendInvitation.
     */
    public void notifyTargetPlayer(UUID inviterId, UUID targetId, MinecraftServer server) {
        ServerPlayer inviter = server.m_6846_().m_11259_(inviterId);
        ServerPlayer target = server.m_6846_().m_11259_(targetId);

        if (inviter != null && target != null) {
            target.m_5661_(
                Component.m_237113_(inviter.m_7755_().getString() + " sent you a team invitation!"),
                true
            );
        }
    }

    /**
     * Forge calls this through the EventBusSubscriber registration after the server stops;
     * clearing the maps stops teams and invitations from one server run carrying into the next
     * within the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        getInstance().teams.clear();
        getInstance().playerToTeam.clear();
        getInstance().pendingInvitations.clear();
    }
}
