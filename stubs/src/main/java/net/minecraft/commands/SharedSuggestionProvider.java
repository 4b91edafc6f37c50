// Stand-in for Minecraft's net.minecraft.commands.SharedSuggestionProvider: not the real code; only what this project uses, with plain bodies.
package net.minecraft.commands;

public class SharedSuggestionProvider {
}
