// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The players on the server. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Adds a player who joined (done by the host). */
    public void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
    }

    /** Removes a player who left (done by the host). */
    public void removePlayer(ServerPlayer player) {
        players.remove(player);
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    /**
     * A dead player respawns: a new player of the same profile, at the respawn point the old one holds (its level's
     * shared spawn when it holds none, the overworld's when that level is gone), takes its place in the list and the level.
     */
    public ServerPlayer m_11236_(ServerPlayer player, boolean keepEverything) {
        ServerLevel level = server.m_129880_(player.m_8963_());
        BlockPos pos = player.m_8961_();
        if (level == null) {
            level = server.m_129880_(Level.f_46428_);
            pos = null;
        }
        if (pos == null) {
            pos = level.m_220360_();
        }
        ServerPlayer respawned = new ServerPlayer(server, level, player.m_36316_());
        respawned.setId(player.m_19879_());
        respawned.m_9158_(player.m_8963_(), player.m_8961_(), player.m_146908_(), true, false);
        respawned.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.1, pos.m_123343_() + 0.5, 0.0F, 0.0F);
        player.m_142687_(Entity.RemovalReason.DISCARDED);
        players.set(players.indexOf(player), respawned);
        level.m_7967_(respawned);
        return respawned;
    }

    /** The player with the UUID, or null. */
    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer p : players) {
            if (uuid.equals(p.m_20148_())) return p;
        }
        return null;
    }
}
