// Stand-in for Minecraft's net.minecraft.core.particles.ParticleType: not the real code; only what this project uses, with plain bodies.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) {
        this.overrideLimiter = overrideLimiter;
    }
}
