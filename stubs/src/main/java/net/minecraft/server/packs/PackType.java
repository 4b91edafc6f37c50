// Stand-in for Minecraft's net.minecraft.server.packs.PackType: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES,
    SERVER_DATA
}
