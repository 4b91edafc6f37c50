// Stand-in for Minecraft's net.minecraft.client.renderer.entity.RenderLayerParent: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Entity;

public interface RenderLayerParent<T extends Entity, M extends EntityModel<T>> {
    M m_7200_();
}
