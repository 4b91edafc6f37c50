// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** Finds files of the loaded packs by location. */
@FunctionalInterface
public interface ResourceManager {
    Optional<Resource> m_213713_(ResourceLocation location);
}
