// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket: not the real code; only what this project uses, with plain bodies.
package net.minecraft.network.protocol.game;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;

/** Particles to show at a position. */
public class ClientboundLevelParticlesPacket implements Packet<ClientGamePacketListener> {
    private final ParticleOptions particle;
    /**
     * Stored but never read in this stub, which has no getter for it, whereas Minecraft's packet
     * exposes the flag through isOverrideLimiter.
     */
    private final boolean overrideLimiter;
    private final double x;
    private final double y;
    private final double z;
    private final float xDist;
    private final float yDist;
    private final float zDist;
    private final float maxSpeed;
    private final int count;

    public ClientboundLevelParticlesPacket(ParticleOptions particle, boolean overrideLimiter, double x, double y, double z,
                                           float xDist, float yDist, float zDist, float maxSpeed, int count) {
        this.particle = particle;
        this.overrideLimiter = overrideLimiter;
        this.x = x;
        this.y = y;
        this.z = z;
        this.xDist = xDist;
        this.yDist = yDist;
        this.zDist = zDist;
        this.maxSpeed = maxSpeed;
        this.count = count;
    }

    public double m_132314_() { return x; }

    public double m_132315_() { return y; }

    public double m_132316_() { return z; }

    public float m_132317_() { return xDist; }

    public float m_132318_() { return yDist; }

    public float m_132319_() { return zDist; }

    public float m_132320_() { return maxSpeed; }

    public int m_132321_() { return count; }

    public ParticleOptions m_132322_() { return particle; }
}
