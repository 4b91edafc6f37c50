// Stand-in for Forge's net.minecraftforge.fml.LogicalSide: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT,
    SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isServer() {
        return this == SERVER;
    }
}
