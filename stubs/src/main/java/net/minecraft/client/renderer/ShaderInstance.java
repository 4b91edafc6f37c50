// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer;

public class ShaderInstance {
}
