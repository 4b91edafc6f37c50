// Stand-in for Minecraft's com.mojang.blaze3d.platform.Lighting: not the real code; only what this project uses, with plain bodies.
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void m_166384_() { }
    public static void m_84931_() { }
}
