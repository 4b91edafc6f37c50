// Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.multiplayer;

public class PlayerInfo {
}
