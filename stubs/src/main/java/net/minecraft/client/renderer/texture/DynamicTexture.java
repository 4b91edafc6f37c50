// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer.texture;

public class DynamicTexture {
}
