// Stand-in for Minecraft's net.minecraft.commands.Commands: not the real code; only what this project uses, with plain bodies.
package net.minecraft.commands;

public class Commands {
}
