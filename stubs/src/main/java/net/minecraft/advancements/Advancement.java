// Stand-in for Minecraft's net.minecraft.advancements.Advancement: not the real code; only what this project uses, with plain bodies.
package net.minecraft.advancements;

public class Advancement {
}
