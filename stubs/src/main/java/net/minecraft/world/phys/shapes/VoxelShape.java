// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

/** A shape given by one box (or none). */
public class VoxelShape {
    private final AABB box;

    public VoxelShape(AABB box) {
        this.box = box;
    }
}
