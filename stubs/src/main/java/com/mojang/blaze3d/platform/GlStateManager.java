// Stand-in for Minecraft's com.mojang.blaze3d.platform.GlStateManager: not the real code; only what this project uses, with plain bodies.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public static void _disableCull() { }
    public static void _enableCull() { }
}
