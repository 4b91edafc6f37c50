// Stand-in for Minecraft's net.minecraft.tags.TagKey: not the real code; only what this project uses, with plain bodies.
package net.minecraft.tags;

public class TagKey<T> {
}
