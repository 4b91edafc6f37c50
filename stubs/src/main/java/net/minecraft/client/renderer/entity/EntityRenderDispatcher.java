// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
