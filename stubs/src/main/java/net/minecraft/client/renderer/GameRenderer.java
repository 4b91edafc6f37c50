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

    /** The field of view: the options' one (the mod's mixin scales it). */
    public double m_109141_(Camera camera, float partialTick, boolean useFovSetting) {
        return this.f_109059_.f_91066_.m_231837_().m_231551_();
    }
}
