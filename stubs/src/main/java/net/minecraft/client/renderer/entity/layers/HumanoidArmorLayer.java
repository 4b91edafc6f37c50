// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer.entity.layers;

public class HumanoidArmorLayer {
}
