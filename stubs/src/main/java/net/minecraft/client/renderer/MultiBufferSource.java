// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer;

public class MultiBufferSource {
}
