// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexFormat: not the real code; only what this project uses, with plain bodies.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode { LINES, LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS }
}
