// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderSystem: not the real code; only what this project uses, with plain bodies.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

/**
 * Unlike Minecraft's RenderSystem, these calls touch no GL state; only the projection matrix is
 * kept, and the vertex sorting argument is ignored.
 */
public class RenderSystem {
    private static Matrix4f projectionMatrix = new Matrix4f();

    public static void assertOnRenderThreadOrInit() { }
    public static void bindTexture(int texture) { }
    public static void enableBlend() { }
    public static void disableBlend() { }
    public static void defaultBlendFunc() { }
    public static void enableCull() { }
    public static void disableCull() { }
    public static void enableDepthTest() { }
    public static void disableDepthTest() { }
    public static void depthFunc(int func) { }
    public static void depthMask(boolean mask) { }
    public static void setShader(Supplier<ShaderInstance> shader) { }
    public static void setShaderColor(float r, float g, float b, float a) { }
    public static void setShaderTexture(int slot, ResourceLocation texture) { }
    public static Matrix4f getProjectionMatrix() { return projectionMatrix; }
    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) { projectionMatrix = matrix; }
}
