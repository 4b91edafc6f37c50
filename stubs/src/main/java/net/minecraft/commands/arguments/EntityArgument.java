// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument: not the real code; only what this project uses, with plain bodies.
package net.minecraft.commands.arguments;

public class EntityArgument {
}
