// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** A named render layer; equal names (and textures) give the same object. */
public class RenderType {
    private static final Map<String, RenderType> TYPES = new HashMap<>();

    public static final RenderType f_110371_ = named("lines");

    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    private static RenderType named(String name) {
        return TYPES.computeIfAbsent(name, RenderType::new);
    }

    public static RenderType m_110451_() { return named("solid"); }
    public static RenderType m_110457_() { return named("cutout_mipped"); }
    public static RenderType m_110463_() { return named("cutout"); }
    public static RenderType m_110466_() { return named("translucent"); }
    public static RenderType m_110475_() { return named("lightning"); }
    public static RenderType m_110502_() { return named("leash"); }
    public static RenderType m_110458_(ResourceLocation texture) { return named("entity_cutout_no_cull:" + texture); }
    public static RenderType m_110473_(ResourceLocation texture) { return named("entity_translucent:" + texture); }

    @Override
    public String toString() { return name; }
}
