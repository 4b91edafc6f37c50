// Stand-in for Minecraft's net.minecraft.core.particles.DustParticleOptions: not the real code; only what this project uses, with plain bodies.
package net.minecraft.core.particles;

public class DustParticleOptions {
}
