// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
