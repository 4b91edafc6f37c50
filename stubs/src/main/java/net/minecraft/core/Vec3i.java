// Stand-in for Minecraft's net.minecraft.core.Vec3i: not the real code; only what this project uses, with plain bodies.
package net.minecraft.core;

public class Vec3i {
}
