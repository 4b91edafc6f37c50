// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    static BufferSource m_109898_(BufferBuilder builder) {
        return new BufferSource(builder);
    }

    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder builder;

        protected BufferSource(BufferBuilder builder) {
            this.builder = builder;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) { return builder; }

        public void m_109911_() { }
        public void m_109912_(RenderType type) { }
    }
}
