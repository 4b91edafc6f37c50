// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.player;

public class LocalPlayer {
}
