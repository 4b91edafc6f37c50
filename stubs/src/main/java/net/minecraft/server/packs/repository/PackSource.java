// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackSource: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server.packs.repository;

/** Where a pack comes from. */
public class PackSource {
    public static final PackSource f_10527_ = new PackSource("builtin");

    private final String name;

    private PackSource(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
