// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: not the real code; only what this project uses, with plain bodies.
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
