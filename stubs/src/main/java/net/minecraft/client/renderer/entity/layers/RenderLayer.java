// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.RenderLayer: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer.entity.layers;

public class RenderLayer<T, U> {
}
