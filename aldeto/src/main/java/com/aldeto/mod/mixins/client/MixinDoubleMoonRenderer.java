/*
 * Draws a second moon inside LevelRenderer.renderSky, running just before the third drawWithShader
 * upload in that method. It pushes a pose, rotates the frame, picks one cell of the moon texture
 * sheet from the level's phase value, draws a single textured quad, then pops the pose. The
 * shadowed level field supplies both the rotation angle and the phase, so this moon turns and
 * changes together with the level's own values.
 */
package com.aldeto.mod.mixins.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class MixinDoubleMoonRenderer {

    /**
     * Level held by the target LevelRenderer; read for the rotation fraction and the phase.
     */
    @Shadow private ClientLevel f_109465_;

    private static final ResourceLocation MOON_LOCATION =
        new ResourceLocation("minecraft", "textures/environment/moon_phases.png");

    @Inject(
        method = "renderSky",
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/vertex/BufferUploader;drawWithShader(Lcom/mojang/blaze3d/vertex/BufferBuilder$RenderedBuffer;)V",
            ordinal = 2
        )
    )
    private void aldeto$renderSecondMoon(
            PoseStack poseStack,
            Matrix4f projMatrix,
            float partialTicks,
            Camera camera,
            boolean renderBlockOutline,
            Runnable setupFog,
            CallbackInfo ci) {

        // Paired with the pop at the end; without that pop these rotations would stay on the stack
        // and skew everything renderSky draws after the injection point.
        poseStack.m_85836_();

        // Follow the sky rotation, then flip 180° on X so the second moon sits opposite the vanilla one.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-90.0f));
        // The level's m_46942_ value is scaled by 360 degrees, so 0.25 turns the frame a quarter
        // turn about X.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(f_109465_.m_46942_(partialTicks) * 360.0f));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(180.0f));

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // Half-width of the quad, so the moon is 40 units across at distance 100.
        float scale = 20.0f;

        int phase  = f_109465_.m_46941_();
        // The sheet is read as 4 columns by 2 rows: phase 5 gives column 1, row 0, so u runs 0.25
        // to 0.5 and v 0 to 0.5; phase 6 gives column 2, row 1, u 0.5 to 0.75, v 0.5 to 1.
        int phaseX = phase % 4;
        int phaseY = (phase / 4) % 2;

        float u0 = (phaseX + 0) / 4.0f;
        float v0 = (phaseY + 0) / 2.0f;
        float u1 = (phaseX + 1) / 4.0f;
        float v1 = (phaseY + 1) / 2.0f;

        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderTexture(0, MOON_LOCATION);

        Tesselator tesselator  = Tesselator.m_85913_();
        BufferBuilder bufferbuilder = tesselator.m_85915_();

        bufferbuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // Corners lie on the plane y = -100 of the rotated frame; each vertex gets a transformed
        // position and one corner of the chosen cell.
        bufferbuilder.m_252986_(matrix, -scale, -100.0f, scale).m_7421_(u1, v1).m_5752_();
        bufferbuilder.m_252986_(matrix,  scale, -100.0f, scale).m_7421_(u0, v1).m_5752_();
        bufferbuilder.m_252986_(matrix,  scale, -100.0f, -scale).m_7421_(u0, v0).m_5752_();
        bufferbuilder.m_252986_(matrix, -scale, -100.0f, -scale).m_7421_(u1, v0).m_5752_();
        // Finishes the buffer and draws it immediately with the shader and texture set above.
        BufferUploader.m_231202_(bufferbuilder.m_231175_());

        poseStack.m_85849_();
    }
}
