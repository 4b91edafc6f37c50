// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.ItemInHandLayer: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer.entity.layers;

public class ItemInHandLayer {
}
