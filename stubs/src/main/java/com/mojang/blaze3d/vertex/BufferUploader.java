// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferUploader: not the real code; only what this project uses, with plain bodies.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) { }
}
