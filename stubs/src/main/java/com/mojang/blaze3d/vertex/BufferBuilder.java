// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferBuilder: not the real code; only what this project uses, with plain bodies.
package com.mojang.blaze3d.vertex;

public class BufferBuilder {
}
