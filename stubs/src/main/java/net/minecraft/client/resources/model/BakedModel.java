// Stand-in for Minecraft's net.minecraft.client.resources.model.BakedModel: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.resources.model;

public interface BakedModel {
}
