// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server.players;

public class PlayerList {
}
