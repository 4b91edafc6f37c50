// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    final Minecraft f_109059_;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.f_109059_ = minecraft;
    }

    public Camera m_109153_() { return mainCamera; }

    public static ShaderInstance m_172811_() { return null; }
    public static ShaderInstance m_172817_() { return null; }
    public static ShaderInstance m_172820_() { return null; }

    // Named as the mod's mixins target them (no refmap maps these names to the SRG names); plain bodies.
    public double getFov() {
        return this.f_109059_.f_91066_.m_231837_().m_231551_();
    }

    public void bobHurt(com.mojang.blaze3d.vertex.PoseStack poseStack, float partialTick) {
    }

    public void renderLevel(float partialTick, long nanos, com.mojang.blaze3d.vertex.PoseStack poseStack) {
    }
}
