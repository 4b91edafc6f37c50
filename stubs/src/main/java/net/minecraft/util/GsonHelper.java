// Stand-in for Minecraft's net.minecraft.util.GsonHelper: not the real code; only what this project uses, with plain bodies.
package net.minecraft.util;

public class GsonHelper {
}
