// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
}
