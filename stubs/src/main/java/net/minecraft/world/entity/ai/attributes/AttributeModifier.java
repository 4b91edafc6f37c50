// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeModifier: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
}
