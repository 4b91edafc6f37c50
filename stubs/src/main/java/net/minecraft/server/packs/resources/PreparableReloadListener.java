// Stand-in for Minecraft's net.minecraft.server.packs.resources.PreparableReloadListener: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server.packs.resources;

/** Something that reloads with the packs. */
public interface PreparableReloadListener {
}
