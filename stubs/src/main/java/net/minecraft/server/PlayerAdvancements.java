// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server;

public class PlayerAdvancements {
}
