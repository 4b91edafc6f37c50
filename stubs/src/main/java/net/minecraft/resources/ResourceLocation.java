// Stand-in for Minecraft's net.minecraft.resources.ResourceLocation: not the real code; only what this project uses, with plain bodies.
package net.minecraft.resources;

public class ResourceLocation {
}
