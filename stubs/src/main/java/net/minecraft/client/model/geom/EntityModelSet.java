// Stand-in for Minecraft's net.minecraft.client.model.geom.EntityModelSet: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
