// Stand-in for Minecraft's net.minecraft.client.MouseHandler: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client;

public class MouseHandler {
}
