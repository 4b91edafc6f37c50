// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    /** Forge's lookup of a baked model by its location; no models are baked here. */
    public BakedModel getModel(ResourceLocation modelLocation) { return null; }
}
