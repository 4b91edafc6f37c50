// Stand-in for Minecraft's com.mojang.blaze3d.vertex.DefaultVertexFormat: not the real code; only what this project uses, with plain bodies.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat f_85815_ = new VertexFormat();
    public static final VertexFormat f_85817_ = new VertexFormat();
    public static final VertexFormat f_85819_ = new VertexFormat();
}
