// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackSource: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server.packs.repository;

public class PackSource {
}
