/*
 * Draws short-lived blade-like cut effects in the world on the client. Callers queue a cut with
 * addCutEffect, which adds an ActiveCut with a five-step lifetime to the shared ACTIVE_CUTS list.
 * onLevelRender runs once per frame at the after-translucent-blocks stage. It counts every cut
 * down by one step at most every 50 ms of wall-clock time and drops the cuts that reach zero. It
 * then writes sixteen vertices per remaining cut into the reused LOCAL_BUILDER through a per-frame
 * buffer source, and flushes that source once after the loop.
 */
package com.aldeto.mod.client.gui.magic;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT)
public class SpatialMagicRenderHandler {

    /**
     * Per-cut state: remainingTicks counts down from maxTicks, and their ratio shrinks the blade's
     * width and fades its alpha.
     */
    private static class ActiveCut {
        final Vec3 origin;
        final Vec3 direction;
        final double range;
        int remainingTicks;
        final int maxTicks;

        ActiveCut(Vec3 origin, Vec3 direction, double range, int ticks) {
            this.origin = origin;
            this.direction = direction.m_82541_();
            this.range = range;
            this.remainingTicks = ticks;
            this.maxTicks = ticks;
        }
    }

    /**
     * The removeIf and for-each below iterate over snapshots, so a cut added mid-frame does not
     * throw ConcurrentModificationException; it is picked up on the next pass.
     */
    private static final List<ActiveCut> ACTIVE_CUTS = new CopyOnWriteArrayList<>();
    /**
     * Starting at zero means the first frame that finds cuts takes a countdown step at once,
     * because now minus 0 is well over 50.
     */
    private static long lastTickTime = 0;
    /**
     * A single static builder is reused for every frame and every cut, so it must only be touched
     * from the thread that runs onLevelRender.
     */
    private static final BufferBuilder LOCAL_BUILDER = new BufferBuilder(512);

    /**
     * Each call adds a separate entry, with no merging of duplicates, and lives for five countdown
     * steps. Because the first step can come on the very next frame, a cut shows for at least
     * about 200 ms of unpaused rendering.
     */
    public static void addCutEffect(Vec3 origin, Vec3 direction, double range) {
        ACTIVE_CUTS.add(new ActiveCut(origin, direction, range, 5));
    }

    @SubscribeEvent
    public static void onLevelRender(RenderLevelStageEvent event) {
        // Filtering to one stage makes the cuts draw once per frame instead of once per stage
        // event.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (ACTIVE_CUTS.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        // The countdown follows System.currentTimeMillis rather than game ticks, and it is skipped
        // while mc.m_91104_() returns true, so cuts stay frozen in that state.
        if (!mc.m_91104_()) {
            long now = System.currentTimeMillis();
            // One decrement per 50 ms however often frames arrive: at 144 fps about seven frames
            // share a step, and a 200 ms stall still costs only one step.
            if (now - lastTickTime >= 50) {
                lastTickTime = now;
                // The decrement happens inside the predicate, so a cut at 1 drops to 0 and is
                // removed in the same pass.
                ACTIVE_CUTS.removeIf(cut -> {
                    cut.remainingTicks--;
                    return cut.remainingTicks <= 0;
                });
            }
        }
        // Checked again because the countdown above may have removed the last cut.
        if (ACTIVE_CUTS.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();

        // One shared builder and a fresh source each frame. The vertices written in the loop wait for the
        // isolatedSource call after it.
        MultiBufferSource.BufferSource isolatedSource = MultiBufferSource.m_109898_(LOCAL_BUILDER);
        VertexConsumer bladeConsumer = isolatedSource.m_6299_(RenderType.m_110502_());

        for (ActiveCut cut : ACTIVE_CUTS) {
            poseStack.m_85836_();
            // Subtracting the camera position turns the world coordinates used below into
            // camera-relative ones. Pushing and popping around each cut stops the translations
            // from piling up across cuts.
            poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
            Matrix4f matrix = poseStack.m_85850_().m_252922_();

            // Example: with maxTicks 5 and remainingTicks 4, progress is 0.8 and alpha is
            // round(176) + 35 = 211. At 5 the alpha is 255, and at 1 it is 79, so alpha stays
            // within 35..255.
            float progress = (float) cut.remainingTicks / cut.maxTicks;
            int alpha = Math.round(progress * 220.0F) + 35;

            // The blade starts 0.25 below the given origin and runs range units along the stored
            // direction.
            Vec3 start = cut.origin.m_82520_(0, -0.25, 0);
            Vec3 end = start.m_82549_(cut.direction.m_82490_(cut.range));

            // Vector pointing from the blade start toward the camera; it is used to orient the
            // blade's width relative to the viewer.
            Vec3 viewDir = new Vec3(
                    cameraPos.f_82479_ - start.f_82479_,
                    cameraPos.f_82480_ - start.f_82480_,
                    cameraPos.f_82481_ - start.f_82481_
            ).m_82541_();

            Vec3 rightVec = cut.direction.m_82537_(viewDir).m_82541_();
            // When the combined vector is nearly zero in length, the fallback (-z, 0, x) is used
            // instead; it lies flat and is perpendicular to the direction's horizontal part.
            if (rightVec.m_82556_() < 0.001) {
                rightVec = new Vec3(-cut.direction.f_82481_, 0, cut.direction.f_82479_).m_82541_();
            }
            Vec3 upVec = cut.direction.m_82537_(rightVec).m_82541_();

            // Half-widths shrink with progress: at 0.8 the wide band reaches 0.68 each side and
            // the core 0.102.
            double thickness = 0.85 * progress;
            double edgeThickness = thickness * 0.15;

            // The vertical plane spreads along upVec and the horizontal plane along rightVec. Each
            // plane is drawn twice: as a wide band and then as a narrow bright core.
            Vec3 verticalWidthVec = upVec.m_82490_(thickness);
            Vec3 verticalThicknessVec = rightVec.m_82490_(edgeThickness);

            Vec3 horizontalWidthVec = rightVec.m_82490_(thickness);
            Vec3 horizontalThicknessVec = upVec.m_82490_(edgeThickness);

            // 垂直剪切平面
            bladeConsumer.m_252986_(matrix, (float)(start.f_82479_ - verticalWidthVec.f_82479_), (float)(start.f_82480_ - verticalWidthVec.f_82480_), (float)(start.f_82481_ - verticalWidthVec.f_82481_)).m_6122_(150, 40, 255, alpha).m_5752_();
            bladeConsumer.m_252986_(matrix, (float)(start.f_82479_ + verticalWidthVec.f_82479_), (float)(start.f_82480_ + verticalWidthVec.f_82480_), (float)(start.f_82481_ + verticalWidthVec.f_82481_)).m_6122_(150, 40, 255, alpha).m_5752_();
            // Vertices go start−, start+, end+, end− around the rectangle's edge, and the end pair
            // uses the dark colour so the blade darkens toward its tip. Swapping the end pair
            // would make the outline cross itself.
            bladeConsumer.m_252986_(matrix, (float)(end.f_82479_ + verticalWidthVec.f_82479_), (float)(end.f_82480_ + verticalWidthVec.f_82480_), (float)(end.f_82481_ + verticalWidthVec.f_82481_)).m_6122_(40, 5, 90, alpha).m_5752_();
            bladeConsumer.m_252986_(matrix, (float)(end.f_82479_ - verticalWidthVec.f_82479_), (float)(end.f_82480_ - verticalWidthVec.f_82480_), (float)(end.f_82481_ - verticalWidthVec.f_82481_)).m_6122_(40, 5, 90, alpha).m_5752_();

            // The core strip repeats the same corner order, with a lighter start colour and the
            // same dark end.
            bladeConsumer.m_252986_(matrix, (float)(start.f_82479_ - verticalThicknessVec.f_82479_), (float)(start.f_82480_ - verticalThicknessVec.f_82480_), (float)(start.f_82481_ - verticalThicknessVec.f_82481_)).m_6122_(220, 110, 255, alpha).m_5752_();
            bladeConsumer.m_252986_(matrix, (float)(start.f_82479_ + verticalThicknessVec.f_82479_), (float)(start.f_82480_ + verticalThicknessVec.f_82480_), (float)(start.f_82481_ + verticalThicknessVec.f_82481_)).m_6122_(220, 110, 255, alpha).m_5752_();
            bladeConsumer.m_252986_(matrix, (float)(end.f_82479_ + verticalThicknessVec.f_82479_), (float)(end.f_82480_ + verticalThicknessVec.f_82480_), (float)(end.f_82481_ + verticalThicknessVec.f_82481_)).m_6122_(40, 5, 90, alpha).m_5752_();
            bladeConsumer.m_252986_(matrix, (float)(end.f_82479_ - verticalThicknessVec.f_82479_), (float)(end.f_82480_ - verticalThicknessVec.f_82480_), (float)(end.f_82481_ - verticalThicknessVec.f_82481_)).m_6122_(40, 5, 90, alpha).m_5752_();

            // 水平剪切平面
            bladeConsumer.m_252986_(matrix, (float)(start.f_82479_ - horizontalWidthVec.f_82479_), (float)(start.f_82480_ - horizontalWidthVec.f_82480_), (float)(start.f_82481_ - horizontalWidthVec.f_82481_)).m_6122_(150, 40, 255, alpha).m_5752_();
            bladeConsumer.m_252986_(matrix, (float)(start.f_82479_ + horizontalWidthVec.f_82479_), (float)(start.f_82480_ + horizontalWidthVec.f_82480_), (float)(start.f_82481_ + horizontalWidthVec.f_82481_)).m_6122_(150, 40, 255, alpha).m_5752_();
            bladeConsumer.m_252986_(matrix, (float)(end.f_82479_ + horizontalWidthVec.f_82479_), (float)(end.f_82480_ + horizontalWidthVec.f_82480_), (float)(end.f_82481_ + horizontalWidthVec.f_82481_)).m_6122_(40, 5, 90, alpha).m_5752_();
            bladeConsumer.m_252986_(matrix, (float)(end.f_82479_ - horizontalWidthVec.f_82479_), (float)(end.f_82480_ - horizontalWidthVec.f_82480_), (float)(end.f_82481_ - horizontalWidthVec.f_82481_)).m_6122_(40, 5, 90, alpha).m_5752_();

            // The horizontal core mirrors the vertical one, with its width taken along upVec.
            bladeConsumer.m_252986_(matrix, (float)(start.f_82479_ - horizontalThicknessVec.f_82479_), (float)(start.f_82480_ - horizontalThicknessVec.f_82480_), (float)(start.f_82481_ - horizontalThicknessVec.f_82481_)).m_6122_(220, 110, 255, alpha).m_5752_();
            bladeConsumer.m_252986_(matrix, (float)(start.f_82479_ + horizontalThicknessVec.f_82479_), (float)(start.f_82480_ + horizontalThicknessVec.f_82480_), (float)(start.f_82481_ + horizontalThicknessVec.f_82481_)).m_6122_(220, 110, 255, alpha).m_5752_();
            bladeConsumer.m_252986_(matrix, (float)(end.f_82479_ + horizontalThicknessVec.f_82479_), (float)(end.f_82480_ + horizontalThicknessVec.f_82480_), (float)(end.f_82481_ + horizontalThicknessVec.f_82481_)).m_6122_(40, 5, 90, alpha).m_5752_();
            bladeConsumer.m_252986_(matrix, (float)(end.f_82479_ - horizontalThicknessVec.f_82479_), (float)(end.f_82480_ - horizontalThicknessVec.f_82480_), (float)(end.f_82481_ - horizontalThicknessVec.f_82481_)).m_6122_(40, 5, 90, alpha).m_5752_();

            // Popping here restores the stack to its state on entry, both for the next cut and for
            // the code that runs after this event.
            poseStack.m_85849_();
        }
        isolatedSource.m_109911_();
    }
}
