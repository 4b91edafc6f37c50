// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferBuilder: not the real code; only what this project uses, with plain bodies.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    public static class RenderedBuffer {
    }

    private boolean building;

    public BufferBuilder(int capacity) {
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) { building = true; }

    public RenderedBuffer m_231175_() {
        building = false;
        return new RenderedBuffer();
    }
}
