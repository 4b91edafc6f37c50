// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ThrownItemRenderer: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class ThrownItemRenderer<T extends Entity> extends EntityRenderer<T> {
    public ThrownItemRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(T entity) { return null; }
}
