// Stand-in for Minecraft's net.minecraft.Util: not the real code; only what this project uses, with plain bodies.
package net.minecraft;

public class Util {
}
