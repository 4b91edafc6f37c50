// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexSorting: not the real code; only what this project uses, with plain bodies.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting f_276450_ = new VertexSorting() { };
    VertexSorting f_276633_ = new VertexSorting() { };
}
