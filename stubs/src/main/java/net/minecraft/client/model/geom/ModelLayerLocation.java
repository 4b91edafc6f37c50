// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelLayerLocation: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayerLocation {
    private final ResourceLocation model;
    private final String layer;

    public ModelLayerLocation(ResourceLocation model, String layer) {
        this.model = model;
        this.layer = layer;
    }

    @Override
    public String toString() { return model + "#" + layer; }
}
