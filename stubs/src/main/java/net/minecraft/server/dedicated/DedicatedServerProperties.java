// Stand-in for Minecraft's net.minecraft.server.dedicated.DedicatedServerProperties: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server.dedicated;

/** The server's settings the project reads. */
public class DedicatedServerProperties {
    public final boolean f_139728_;

    public DedicatedServerProperties(boolean f_139728_) {
        this.f_139728_ = f_139728_;
    }
}
