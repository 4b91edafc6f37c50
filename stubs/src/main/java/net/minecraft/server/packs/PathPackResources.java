// Stand-in for Minecraft's net.minecraft.server.packs.PathPackResources: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server.packs;

public class PathPackResources {
}
