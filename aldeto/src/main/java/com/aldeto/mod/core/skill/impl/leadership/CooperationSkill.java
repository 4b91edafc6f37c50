/*
 * Implements an active skill that lets players form teams. Invite mode casts a ray for a player in
 * view and calls sendInvitation. The Invitations and Team modes read from the TeamManager
 * singleton and send the result to the client as a CooperationPacket.TeamDataPacket. The static
 * helpers for accepting, declining, leaving and kicking first check TeamManager state, then change
 * it and message the players involved, and accept, leave and kick finish with broadcastTeamUpdate.
 * Team capacity comes from a player's Cooperation level, read through SpiderCapability, and all
 * team state lives in TeamManager rather than in this class.
 */
package com.aldeto.mod.core.skill.impl.leadership;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.CooperationPacket;
import com.aldeto.mod.network.NetworkManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.EntityHitResult;

public class CooperationSkill extends Skill {

    /**
     * Mode numbers switched on in onActivate start at 1, so a mode value outside 1 to 3 (such as
     * 0) falls through the switch and does nothing.
     */
    public static final int MODE_INVITE = 1;
    public static final int MODE_INVITATIONS = 2;
    public static final int MODE_TEAM = 3;

    /**
     * Fraction added per team member beyond the first, used by getTeamBoostMultiplier; 0.01 is one
     * percent.
     */
    public static final float BOOST_PER_MEMBER = 0.01f;

    /**
     * Capacity is one more than the skill level, so level 3 allows 4 members and level 0 still
     * allows 1; sendInvitation compares the current member count against this value.
     */
    public static int getMaxTeamSize(int skillLevel) {
        return 1 + skillLevel;
    }

    public CooperationSkill() {
        super("cooperation", "Cooperation",
                new ResourceLocation("aldeto", "textures/gui/skills/cooperation.png"), SkillType.ACTIVE, false, "Leadership");
        // These three modes are added in the same order as MODE_INVITE, MODE_INVITATIONS and
        // MODE_TEAM are numbered 1 to 3.
        addMode("Invite");      // Mode 1: Look at a player and invite them
        addMode("Invitations"); // Mode 2: View received invitations
        addMode("Team");        // Mode 3: View team info
    }

    @Override
    public void onTick(Player player, int level, int mode) {
        // No passive tick behavior needed
    }

    @Override
    public void onActivate(Player player, int mode) {
        // Invite is dispatched without a server check because handleInviteMode makes its own; the
        // two view modes run only for a ServerPlayer since they send packets.
        switch (mode) {
            case MODE_INVITE:
                handleInviteMode(player);
                break;
            case MODE_INVITATIONS:
            case MODE_TEAM:
                if (player instanceof ServerPlayer serverPlayer) {
                    openCooperationGui(serverPlayer, mode);
                }
                break;
        }
    }

    private void handleInviteMode(Player player) {
        // For a player that is not a ServerPlayer the method returns at once, so activation there
        // has no effect.
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        // Raycast to find target player
        EntityHitResult entityHit = ProjectileUtil.m_37287_(
                player,
                player.m_146892_(),
                player.m_146892_().m_82549_(player.m_20252_(1.0F).m_82490_(5.0D)),
                player.m_20191_().m_82369_(player.m_20252_(1.0F).m_82490_(5.0D)).m_82400_(1.0D),
                e -> !e.m_5833_() && e.m_6087_(),
                25.0D
        );

        // The hit comes from a ray cast from the eye position along the view direction for 5
        // blocks, over the player's box swept along that path and grown by 1, keeping entities
        // that pass the predicate; 25.0 is 5 squared. Only a ServerPlayer counts as a target, so a
        // mob or an empty view takes the else branch.
        if (entityHit != null && entityHit.m_82443_() instanceof ServerPlayer target) {
            // Send team formation request
            sendInvitation(serverPlayer, target);
        } else {
            // Nothing is recorded or sent to anyone else here; the activating player only sees the
            // hint.
            serverPlayer.m_5661_(Component.m_237113_("No player target. Look at a player and try again."), true);
        }
    }

    private void openCooperationGui(ServerPlayer player, int mode) {
        if (mode == MODE_INVITATIONS) {
            // Get pending invitations
            Map<UUID, Long> invitations = TeamManager.getInstance().getPendingInvitations(player.m_20148_());
            // Keys of the pending map are the inviter UUIDs; the Long values are not sent to the
            // client.
            List<UUID> inviterIds = new ArrayList<>(invitations.keySet());
            List<String> inviterNames = new ArrayList<>();

            // Names are looked up among online players, so an inviter who is offline is listed as
            // "Unknown". The id and name lists stay index-aligned because both grow once per key
            // in the same order.
            for (UUID inviterId : inviterIds) {
                ServerPlayer inviter = player.m_20194_().m_6846_().m_11259_(inviterId);
                inviterNames.add(inviter != null ? inviter.m_7755_().getString() : "Unknown");
            }

            // Send data to client with mode
            NetworkManager.sendToPlayer(player, new CooperationPacket.TeamDataPacket(
                    MODE_INVITATIONS, inviterIds, inviterNames,
                    new ArrayList<>(), null, false
            ));
        } else if (mode == MODE_TEAM) {
            // Get current team info
            UUID teamId = TeamManager.getInstance().getPlayerTeam(player.m_20148_());

            // Without a team the client still gets a packet, with empty lists, no leader and
            // isLeader false, so the Team view receives an empty state instead of nothing.
            if (teamId != null) {
                Set<UUID> members = TeamManager.getInstance().getTeamMembers(teamId);
                UUID leaderId = TeamManager.getInstance().getTeamLeader(teamId);
                // The null check keeps isLeader false when the team has no recorded leader.
                boolean isLeader = leaderId != null && leaderId.equals(player.m_20148_());

                // Send team data to client
                NetworkManager.sendToPlayer(player, new CooperationPacket.TeamDataPacket(
                        MODE_TEAM, new ArrayList<>(), new ArrayList<>(),
                        new ArrayList<>(members), leaderId, isLeader
                ));
            } else {
                // No team - send empty data
                NetworkManager.sendToPlayer(player, new CooperationPacket.TeamDataPacket(
                        MODE_TEAM, new ArrayList<>(), new ArrayList<>(),
                        new ArrayList<>(), null, false
                ));
            }
        }
    }

    @Override
    public String getDescription() {
        return "The art of forming bonds with others. Creates teams with other Cooperation-skilled players, " +
                "granting stat boosts to all members based on team size. The leader determines maximum team capacity.";
    }

    @Override
    public float getBaseExp() {
        return 54.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.2f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.0f;
    }

    @Override
    public float getTypeModifier() {
        return 1.0f;
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Active Skill: Cooperation (3 Modes)",
                "",
                "Mode 1 - Invite: Look at a player and activate to send invitation",
                "Mode 2 - Invitations: View and accept/decline received invitations",
                "Mode 3 - Team: View team members, kick members, or leave team",
                "",
                "Team Formation Requirements:",
                "  - Both leader and member must have the Cooperation skill",
                "  - Target player must not be in any team",
                "  - Leader's skill level determines max team size",
                "",
                "Team Size Formula: Leader's Cooperation Skill Level",
                "  Level 1 = 1 player, Level 2 = 2 players, ... Level 10 = 10 players",
                "",
                "Team Stat Boost (applied to all members):",
                "  Boost = 1% × (team_size - 1)",
                "  Affected Stats: Attack, Defense, Magic, Resistance, SP Yellow, Speed",
                "",
                "Team Features:",
                "  - Friendly fire prevention within team",
                "  - Leader can kick members or leave team",
                "  - If leader leaves, team is disbanded",
                "  - Invitations expire after 5 minutes",
                "",
                "Max Level: 10"
        );
    }

    // Static helpers

    public static boolean hasCooperationSkill(Player player) {
        // Returns false when the player has no spider data as well as when the skill is missing.
        return SpiderCapability.getSpiderData(player)
                .map(data -> data.hasSkill("cooperation"))
                .orElse(false);
    }

    public static int getCooperationLevel(Player player) {
        // The level is 0 both without spider data and without a skill instance, which
        // getMaxTeamSize turns into a capacity of 1.
        return SpiderCapability.getSpiderData(player)
                .map(data -> {
                    SkillInstance skill = data.getSkillInstance("cooperation");
                    return skill != null ? skill.getLevel() : 0;
                })
                .orElse(0);
    }

    public static float getTeamBoostMultiplier(Set<UUID> teamMembers) {
        // The boost leaves one member out of the count: 5 members give 0.01 × 4 = 0.04 and a lone
        // member gets 0. A null or empty set returns 0 here, so the size - 1 step never yields a
        // negative value.
        if (teamMembers == null || teamMembers.isEmpty()) return 0f;
        // Boost = 1% per member (excluding self)
        return BOOST_PER_MEMBER * (teamMembers.size() - 1);
    }

    public static boolean areInSameTeam(Player player1, Player player2) {
        if (player1 == null || player2 == null) return false;

        UUID teamId1 = TeamManager.getInstance().getPlayerTeam(player1.m_20148_());
        UUID teamId2 = TeamManager.getInstance().getPlayerTeam(player2.m_20148_());

        // Two players who are both without a team are not treated as teammates, because a null
        // first id returns false before equals is reached.
        return teamId1 != null && teamId1.equals(teamId2);
    }

    public static Set<UUID> getTeamMembers(Player player) {
        UUID teamId = TeamManager.getInstance().getPlayerTeam(player.m_20148_());
        // Players without a team get an immutable empty set, so callers must not add to the
        // result.
        if (teamId == null) return Collections.emptySet();
        return TeamManager.getInstance().getTeamMembers(teamId);
    }

    public static boolean isTeamLeader(Player player) {
        UUID teamId = TeamManager.getInstance().getPlayerTeam(player.m_20148_());
        if (teamId == null) return false;

        UUID leaderId = TeamManager.getInstance().getTeamLeader(teamId);
        // Calling equals on the player's own id keeps the result false if the leader lookup
        // returns null.
        return player.m_20148_().equals(leaderId);
    }

    public static Map<UUID, Long> getPendingInvitations(UUID playerId) {
        return TeamManager.getInstance().getPendingInvitations(playerId);
    }

    public static boolean sendInvitation(ServerPlayer inviter, ServerPlayer target) {
        // Check if inviter has a team
        UUID inviterTeam = TeamManager.getInstance().getPlayerTeam(inviter.m_20148_());

        // A player with no team skips the capacity check entirely; in that case a team is only
        // created when the invitation is accepted.
        if (inviterTeam != null) {
            // Check if team is full
            int inviterLevel = getCooperationLevel(inviter);
            // The cap uses the inviter's own level, whether or not the inviter leads the team. At
            // level 2 the cap is 3, so a team that already has 3 members is refused.
            int maxSize = getMaxTeamSize(inviterLevel);
            Set<UUID> members = TeamManager.getInstance().getTeamMembers(inviterTeam);

            if (members.size() >= maxSize) {
                inviter.m_5661_(Component.m_237113_("Your team is full! Max size: " + maxSize), true);
                return false;
            }
        }

        // Check if target is already in a team
        UUID targetTeam = TeamManager.getInstance().getPlayerTeam(target.m_20148_());
        // The checks run in order (team full, target already teamed, target lacks the skill), and
        // the first failure messages the inviter and returns false without recording anything.
        if (targetTeam != null) {
            inviter.m_5661_(Component.m_237113_(target.m_7755_().getString() + " is already in a team!"), true);
            return false;
        }

        // Check if target has Cooperation skill
        if (!hasCooperationSkill(target)) {
            inviter.m_5661_(Component.m_237113_(target.m_7755_().getString() + " doesn't have the Cooperation skill!"), true);
            return false;
        }

        // Send invitation
        TeamManager.getInstance().sendInvitation(inviter.m_20148_(), target.m_20148_());
        // The invitation is recorded first and only then is the target notified through
        // TeamManager with the server instance.
        TeamManager.getInstance().notifyTargetPlayer(inviter.m_20148_(), target.m_20148_(), inviter.m_20194_());
        inviter.m_5661_(Component.m_237113_("Invitation sent to " + target.m_7755_().getString()), true);
        return true;
    }

    public static boolean acceptInvitation(ServerPlayer player, UUID inviterId) {
        // Check if player is already in a team
        UUID playerTeam = TeamManager.getInstance().getPlayerTeam(player.m_20148_());
        // A player who already belongs to a team cannot accept, even when a valid invitation
        // exists.
        if (playerTeam != null) {
            player.m_5661_(Component.m_237113_("You are already in a team!"), true);
            return false;
        }

        // Check if invitation exists
        if (!TeamManager.getInstance().hasInvitation(player.m_20148_(), inviterId)) {
            player.m_5661_(Component.m_237113_("Invitation expired or invalid!"), true);
            return false;
        }

        // Get or create inviter's team
        UUID inviterTeam = TeamManager.getInstance().getPlayerTeam(inviterId);
        // If the inviter had no team yet, accepting creates one from the inviter's id; this is
        // where a first accepted invitation becomes a team.
        if (inviterTeam == null) {
            inviterTeam = TeamManager.getInstance().createTeam(inviterId);
        }

        // Join team
        TeamManager.getInstance().addMember(inviterTeam, player.m_20148_());
        // The invitation is removed only after the join, so both failing branches above leave it
        // pending.
        TeamManager.getInstance().removeInvitation(player.m_20148_(), inviterId);

        player.m_5661_(Component.m_237113_("You joined the team!"), true);

        // Broadcast update to team
        TeamManager.getInstance().broadcastTeamUpdate(inviterTeam, player.m_20194_());

        return true;
    }

    public static void declineInvitation(ServerPlayer player, UUID inviterId) {
        // Removal is attempted whether or not the invitation exists, and the inviter is told only
        // when online.
        TeamManager.getInstance().removeInvitation(player.m_20148_(), inviterId);

        ServerPlayer inviter = player.m_20194_().m_6846_().m_11259_(inviterId);
        if (inviter != null) {
            inviter.m_5661_(Component.m_237113_(player.m_7755_().getString() + " declined your invitation"), true);
        }
    }

    public static void leaveTeam(ServerPlayer player) {
        UUID teamId = TeamManager.getInstance().getPlayerTeam(player.m_20148_());

        if (teamId == null) {
            player.m_5661_(Component.m_237113_("You are not in a team!"), true);
            return;
        }

        UUID leaderId = TeamManager.getInstance().getTeamLeader(teamId);
        // Leadership is captured before removeMember changes the team, so the check below still
        // knows whether the leaving player was the leader.
        boolean wasLeader = player.m_20148_().equals(leaderId);

        // Remove member
        TeamManager.getInstance().removeMember(teamId, player.m_20148_());
        player.m_5661_(Component.m_237113_("You left the team!"), true);

        // If the leader left and no members remain, disband the team
        if (wasLeader) {
            Set<UUID> remainingMembers = TeamManager.getInstance().getTeamMembers(teamId);
            // A leader leaving a team that still has members does not disband it here; only a team
            // left with no members is disbanded.
            if (remainingMembers.isEmpty()) {
                TeamManager.getInstance().disbandTeam(teamId);
            }
        }

        // Broadcast team update
        TeamManager.getInstance().broadcastTeamUpdate(teamId, player.m_20194_());
    }

    /**
     * Kick a member from the team (leader only)
     * @param player The player doing the kicking (must be leader)
     * @param targetId UUID of the player to kick
     * @return true if successful, false otherwise
     */
    public static boolean kickMember(ServerPlayer player, UUID targetId) {
        // Check if player is in a team and is the leader
        UUID teamId = TeamManager.getInstance().getPlayerTeam(player.m_20148_());

        if (teamId == null) {
            player.m_5661_(Component.m_237113_("You are not in a team!"), true);
            return false;
        }

        UUID leaderId = TeamManager.getInstance().getTeamLeader(teamId);
        // Checks run in order: no team, not the leader, kicking oneself, target not a member. Each
        // failure messages the kicker and returns false with the team unchanged.
        if (!player.m_20148_().equals(leaderId)) {
            player.m_5661_(Component.m_237113_("Only the team leader can kick members!"), true);
            return false;
        }

        // Cannot kick yourself
        if (targetId.equals(leaderId)) {
            player.m_5661_(Component.m_237113_("You cannot kick yourself! Use Leave Team instead."), true);
            return false;
        }

        // Check if target is in the team
        Set<UUID> members = TeamManager.getInstance().getTeamMembers(teamId);
        if (!members.contains(targetId)) {
            player.m_5661_(Component.m_237113_("Player is not in your team!"), true);
            return false;
        }

        // Remove the member
        TeamManager.getInstance().removeMember(teamId, targetId);
        player.m_5661_(Component.m_237113_("Kicked player from team!"), true);

        // Notify the kicked player (if online)
        ServerPlayer kickedPlayer = player.m_20194_().m_6846_().m_11259_(targetId);
        // Removal applies whether the kicked player is online or not; only the message depends on
        // finding them among online players.
        if (kickedPlayer != null) {
            kickedPlayer.m_5661_(Component.m_237113_("You were kicked from the team by " + player.m_7755_().getString()), true);
        }

        // Broadcast team update
        TeamManager.getInstance().broadcastTeamUpdate(teamId, player.m_20194_());
        return true;
    }
}
