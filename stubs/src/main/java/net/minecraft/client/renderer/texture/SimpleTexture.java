// Stand-in for Minecraft's net.minecraft.client.renderer.texture.SimpleTexture: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;

    public SimpleTexture(ResourceLocation location) {
        this.location = location;
    }
}
