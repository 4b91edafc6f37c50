// Stand-in for Minecraft's net.minecraft.server.packs.PackResources: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server.packs;

/** The files of a pack. */
public interface PackResources extends AutoCloseable {
    String packId();

    @Override
    default void close() {
    }
}
