// Stand-in for Minecraft's net.minecraft.tags.DamageTypeTags: not the real code; only what this project uses, with plain bodies.
package net.minecraft.tags;

public class DamageTypeTags {
}
