// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelLayers: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.model.geom;

public class ModelLayers {
}
