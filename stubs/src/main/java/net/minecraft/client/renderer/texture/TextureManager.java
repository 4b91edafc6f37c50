// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** Holds the textures registered under their locations; nothing is uploaded. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixRegister = new HashMap<>();

    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        int n = prefixRegister.merge(name, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation("minecraft", "dynamic/" + name + "_" + n);
        m_118495_(location, texture);
        return location;
    }

    public AbstractTexture m_118506_(ResourceLocation location) {
        return byPath.computeIfAbsent(location, l -> new SimpleTexture(l));
    }

    public void m_174784_(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) texture.close();
    }
}
