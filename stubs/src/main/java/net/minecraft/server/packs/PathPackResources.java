// Stand-in for Minecraft's net.minecraft.server.packs.PathPackResources: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server.packs;

import java.nio.file.Path;

/** A pack whose files lie under a directory. */
public class PathPackResources implements PackResources {
    private final String id;
    private final Path root;
    private final boolean builtin;

    public PathPackResources(String id, Path root, boolean builtin) {
        this.id = id;
        this.root = root;
        this.builtin = builtin;
    }

    @Override
    public String packId() {
        return id;
    }

    public Path getRoot() {
        return root;
    }
}
