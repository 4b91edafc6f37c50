// Stand-in for Minecraft's net.minecraft.Optionull: not the real code; only what this project uses, with plain bodies.
package net.minecraft;

public class Optionull {
}
