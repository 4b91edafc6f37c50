// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRendererProvider: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> m_174009_(Context context);

    class Context {
        public Context() {
        }

        public ModelPart m_174023_(ModelLayerLocation layer) { return new ModelPart(); }
    }
}
