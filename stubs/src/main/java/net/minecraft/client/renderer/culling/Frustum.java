// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    public boolean m_113029_(AABB box) { return true; }
}
