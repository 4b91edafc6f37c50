// Stand-in for Minecraft's net.minecraft.world.item.context.UseOnContext: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item.context;

public class UseOnContext {
}
