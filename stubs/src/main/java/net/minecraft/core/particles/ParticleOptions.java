// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions: not the real code; only what this project uses, with plain bodies.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> m_6012_();
}
