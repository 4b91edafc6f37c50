// Stand-in for Minecraft's net.minecraft.client.renderer.RenderBuffers: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.m_109898_(new BufferBuilder(256));

    public MultiBufferSource.BufferSource m_110104_() { return bufferSource; }
}
