// Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage: not the real code; only what this project uses, with plain bodies.
package com.mojang.blaze3d.platform;

public class NativeImage {
}
