// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer: not the real code; only what this project uses, with plain bodies.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public interface VertexConsumer {
    /**
     * All defaults ignore their arguments and record nothing; Minecraft's consumers write the
     * vertex data.
     */
    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) { return this; }
    default VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
    default VertexConsumer m_85950_(float r, float g, float b, float a) { return this; }
    default VertexConsumer m_7421_(float u, float v) { return this; }
    default VertexConsumer m_86008_(int overlay) { return this; }
    default VertexConsumer m_85969_(int light) { return this; }
    default VertexConsumer m_5601_(float x, float y, float z) { return this; }
    default VertexConsumer m_252939_(Matrix3f matrix, float x, float y, float z) { return this; }
    default void m_5752_() { }
}
