// Stand-in for Minecraft's net.minecraft.client.renderer.LightTexture: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer;

public class LightTexture {
    public static int m_109885_(int blockLight, int skyLight) { return blockLight << 4 | skyLight << 20; }
}
