// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderSystem: not the real code; only what this project uses, with plain bodies.
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
