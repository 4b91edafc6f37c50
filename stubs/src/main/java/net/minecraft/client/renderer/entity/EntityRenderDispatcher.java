// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

/** Holds the renderers registered per entity type and the player skin renderers; draws nothing. */
public class EntityRenderDispatcher {
    public final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<String, EntityRenderer<? extends Player>> playerRenderers = new HashMap<>();
    private boolean renderHitBoxes;
    private boolean shouldRenderShadow = true;

    public Map<String, EntityRenderer<? extends Player>> getSkinMap() { return playerRenderers; }

    public boolean m_114377_() { return renderHitBoxes; }
    public void m_114473_(boolean renderHitBoxes) { this.renderHitBoxes = renderHitBoxes; }
    public void m_114468_(boolean shouldRenderShadow) { this.shouldRenderShadow = shouldRenderShadow; }

    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float rotationYaw, float partialTicks,
                                            PoseStack poseStack, MultiBufferSource buffer, int packedLight) { }
}
