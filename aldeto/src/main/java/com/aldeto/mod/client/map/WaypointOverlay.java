/*
 * Draws coloured waypoint markers into the world once per frame, after translucent blocks, for
 * each entry returned by WaypointManager.getWaypoints. getRecordLevel turns the player's skills
 * into a level, and that level sets how far markers reach; at level 0 nothing is drawn. Waypoints
 * closer than 25 blocks get a thin vertical beam and a camera-facing diamond, both in world space.
 * Farther waypoints are projected to the screen first. Only if they land inside the window do they
 * get the same beam, a fixed-size diamond and a double-size "name distance" label drawn under a
 * temporary orthographic projection. Blend, shader, depth test, face culling and the projection
 * matrix are all changed per marker and put back before the next one.
 */
package com.aldeto.mod.client.map;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * 航点渲染覆盖层。
 *
 * <p>在世界中渲染所有航点的标记：
 * <ul>
 *   <li>距离 >= 25 格：世界空间光柱 + 屏幕空间钻石与名称标签</li>
 *   <li>距离 < 25 格：世界空间 3D 光柱 + 钻石标记</li>
 * </ul>
 *
 * <p>航点只有在 Record 技能等级 >= 1（或 Wisdom 启用）时才显示，
 * 等级决定可见距离：256 + (level-1) * 200，10 级不限距离。
 */
@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class WaypointOverlay {

    /**
     * The beacon beam texture is bound to sampler 0 for both beam variants. Its v coordinate runs
     * from 0 to the beam height in blocks.
     */
    private static final ResourceLocation BEAM_TEXTURE =
            new ResourceLocation("textures/entity/beacon_beam.png");

    @SubscribeEvent
    public static void onRenderWorld(RenderLevelStageEvent event) {
        // The event fires once per render stage. Without this filter each waypoint would be drawn
        // several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.m_91087_();
        // Both client fields must be present. getRecordLevel reads the first one again, so this
        // also keeps the capability lookup from seeing null.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        int recordLevel = getRecordLevel(mc);
        // A level of 0 means neither skill is usable. Returning here skips the waypoint list and
        // all GL state changes.
        if (recordLevel <= 0) return;

        List<WaypointManager.WaypointEntry> waypoints = WaypointManager.getWaypoints();
        if (waypoints.isEmpty()) return;

        PoseStack pose = event.getPoseStack();
        Vec3 camPos = event.getCamera().m_90583_();

        for (WaypointManager.WaypointEntry wp : waypoints) {
            // The same camera and level are passed for every waypoint. renderWaypoint does its own
            // distance check, so the order of the list does not matter.
            renderWaypoint(pose, event.getCamera(), mc, wp, camPos, recordLevel);
        }
    }

    /**
     * 渲染单个航点（世界空间 + 屏幕空间标签）。
     */
    private static void renderWaypoint(PoseStack pose, Camera camera, Minecraft mc,
                                        WaypointManager.WaypointEntry wp, Vec3 cam, int recordLevel) {
        // Adding 0.5 to x and z centres the marker on the block. y is not shifted, so the diamond
        // sits at the block's bottom face height.
        double wx = wp.x + 0.5;
        double wy = wp.y;
        double wz = wp.z + 0.5;

        double dx = wx - cam.f_82479_;
        double dy = wy - cam.f_82480_;
        double dz = wz - cam.f_82481_;
        // This is the straight-line distance from the camera, not the player. Third-person views
        // therefore change both the cutoff and the near/far choice.
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);

        // 渲染距离限制：等级 1=256，每级 +200，10 级不限
        int maxDist = 256 + (recordLevel - 1) * 200;
        // Example: level 3 gives 256 + 2 * 200 = 656 blocks, and level 9 gives 1856. At level 10
        // or above the limit is never checked, so distance is unbounded.
        if (recordLevel < 10 && dist > maxDist) return;

        int argb = wp.getColorARGB();
        // Each channel is unpacked into 0..1 floats. For example, 0xFF3366CC gives r = 0x33/255 =
        // 0.2, g = 0.4, b = 0.8. The alpha byte is ignored, and each piece sets its own alpha.
        float r = ((argb >> 16) & 0xFF) / 255F;
        float g = ((argb >> 8) & 0xFF) / 255F;
        float b = (argb & 0xFF) / 255F;

        // 近距离（<25格）：光柱 + 钻石
        // 远距离（>=25格）：光柱 + 屏幕空间钻石，使用固定屏幕大小保持可见
        if (dist < 25F) {
            // dx/dy/dz are already camera-relative, so world-space geometry can be placed by
            // translation alone.
            renderInWorld(pose, mc, dx, dy, dz, dist, r, g, b, wp.name);
        } else {
            // 远距离使用屏幕空间渲染，确保不会因为距离远而消失
            renderOnScreen(pose, camera, mc, wx, wy, wz, dist, r, g, b, wp.name);
        }
    }

    // ========== 近距离：世界空间粗光束 + 钻石 ==========

    private static void renderInWorld(PoseStack pose, Minecraft mc,
                                       double dx, double dy, double dz,
                                       float dist,
                                       float r, float g, float b, String name) {
        // The base alpha fades by 0.001 per block and is floored at 0.15. At 20 blocks it is 0.38,
        // and the floor is reached at 250 blocks.
        float alpha = Math.max(0.15f, 0.4f - dist * 0.001f);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buf = tesselator.m_85915_();

        // 粗光束：固定从 -64 到 320
        double beamBottom = -64.0;
        double beamTop = 320.0;
        // The height is 320 - (-64) = 384 blocks. The beam spans that whole vertical range
        // whatever the waypoint's own y.
        double height = beamTop - beamBottom;

        pose.m_85836_();
        // The y offset is -64 minus the camera's y, not dy. The beam's base is therefore pinned to
        // absolute y = -64, not to the waypoint's height.
        pose.m_85837_(dx, -64.0 - mc.f_91063_.m_109153_().m_90583_().f_82480_, dz);  // 平移到摄像机到航点的相对坐标

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, BEAM_TEXTURE);
        RenderSystem.enableDepthTest();       // 启用深度测试
        // Culling is turned off so the four open faces stay visible from outside the beam and from
        // within it.
        GlStateManager._disableCull();

        // A half-width of 0.20 makes the beam 0.4 blocks across, centred on the block.
        float hw = 0.20f;  // 光柱半宽

        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);

        // +Z 面
        buf.m_252986_(pose.m_85850_().m_252922_(), -hw, 0, hw).m_7421_(0, 0).m_85950_(r, g, b, alpha).m_5752_();
        buf.m_252986_(pose.m_85850_().m_252922_(), hw, 0, hw).m_7421_(1, 0).m_85950_(r, g, b, alpha).m_5752_();
        // The top vertices use half the base alpha, so the beam fades towards y = 320. For
        // example, 0.38 at the bottom becomes 0.19 at the top.
        buf.m_252986_(pose.m_85850_().m_252922_(), hw, (float) height, hw).m_7421_(1, (float) height).m_85950_(r, g, b, alpha * 0.5f).m_5752_();
        buf.m_252986_(pose.m_85850_().m_252922_(), -hw, (float) height, hw).m_7421_(0, (float) height).m_85950_(r, g, b, alpha * 0.5f).m_5752_();

        // -Z 面
        buf.m_252986_(pose.m_85850_().m_252922_(), hw, 0, -hw).m_7421_(0, 0).m_85950_(r, g, b, alpha).m_5752_();
        buf.m_252986_(pose.m_85850_().m_252922_(), -hw, 0, -hw).m_7421_(1, 0).m_85950_(r, g, b, alpha).m_5752_();
        buf.m_252986_(pose.m_85850_().m_252922_(), -hw, (float) height, -hw).m_7421_(1, (float) height).m_85950_(r, g, b, alpha * 0.5f).m_5752_();
        buf.m_252986_(pose.m_85850_().m_252922_(), hw, (float) height, -hw).m_7421_(0, (float) height).m_85950_(r, g, b, alpha * 0.5f).m_5752_();

        // +X 面
        buf.m_252986_(pose.m_85850_().m_252922_(), hw, 0, hw).m_7421_(0, 0).m_85950_(r, g, b, alpha).m_5752_();
        buf.m_252986_(pose.m_85850_().m_252922_(), hw, 0, -hw).m_7421_(1, 0).m_85950_(r, g, b, alpha).m_5752_();
        buf.m_252986_(pose.m_85850_().m_252922_(), hw, (float) height, -hw).m_7421_(1, (float) height).m_85950_(r, g, b, alpha * 0.5f).m_5752_();
        buf.m_252986_(pose.m_85850_().m_252922_(), hw, (float) height, hw).m_7421_(0, (float) height).m_85950_(r, g, b, alpha * 0.5f).m_5752_();

        // -X 面
        buf.m_252986_(pose.m_85850_().m_252922_(), -hw, 0, -hw).m_7421_(0, 0).m_85950_(r, g, b, alpha).m_5752_();
        buf.m_252986_(pose.m_85850_().m_252922_(), -hw, 0, hw).m_7421_(1, 0).m_85950_(r, g, b, alpha).m_5752_();
        buf.m_252986_(pose.m_85850_().m_252922_(), -hw, (float) height, hw).m_7421_(1, (float) height).m_85950_(r, g, b, alpha * 0.5f).m_5752_();
        buf.m_252986_(pose.m_85850_().m_252922_(), -hw, (float) height, -hw).m_7421_(0, (float) height).m_85950_(r, g, b, alpha * 0.5f).m_5752_();

        // This draws the beam before the diamond starts a new buffer. Culling is restored here
        // because the diamond relies on the default state.
        tesselator.m_85914_();
        GlStateManager._enableCull();
        RenderSystem.enableDepthTest();
        pose.m_85849_();

        // 使用摄像机相对坐标渲染钻石
        RenderSystem.disableDepthTest();  // 禁用以确保钻石在最表面

        pose.m_85836_();
        pose.m_85837_(dx, dy, dz);

        // Billboard：朝向摄像机
        Camera cam = mc.f_91063_.m_109153_();
        pose.m_252781_(cam.m_253121_());

        // 恒定屏幕大小
        float size = Math.max(0.4f, dist * 0.055f);

        RenderSystem.setShader(GameRenderer::m_172811_);

        // 上三角形
        buf = tesselator.m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // The upper quad repeats the centre point as its fourth corner. It spans 1.2 * size wide
        // and reaches size above the origin, and the lower quad mirrors it below.
        buf.m_252986_(pose.m_85850_().m_252922_(), -size * 0.6f, 0, 0).m_85950_(r, g, b, 0.95f).m_5752_();
        buf.m_252986_(pose.m_85850_().m_252922_(), 0, size, 0).m_85950_(r, g, b, 0.95f).m_5752_();
        buf.m_252986_(pose.m_85850_().m_252922_(), size * 0.6f, 0, 0).m_85950_(r, g, b, 0.95f).m_5752_();
        buf.m_252986_(pose.m_85850_().m_252922_(), 0, 0, 0).m_85950_(r, g, b, 0.95f).m_5752_();

        // 下三角形
        buf.m_252986_(pose.m_85850_().m_252922_(), -size * 0.6f, 0, 0).m_85950_(r, g, b, 0.95f).m_5752_();
        buf.m_252986_(pose.m_85850_().m_252922_(), 0, 0, 0).m_85950_(r, g, b, 0.95f).m_5752_();
        buf.m_252986_(pose.m_85850_().m_252922_(), size * 0.6f, 0, 0).m_85950_(r, g, b, 0.95f).m_5752_();
        buf.m_252986_(pose.m_85850_().m_252922_(), 0, -size, 0).m_85950_(r, g, b, 0.95f).m_5752_();

        tesselator.m_85914_();

        // 世界空间文字标签（在钻石上方）- 仅距离 >= 25 时显示
        if (dist >= 25F) {
            // The label scale is 0.0025 per block with a tiny floor. At 100 blocks text is drawn
            // at 0.25 units per font pixel.
            float textScale = Math.max(0.001f, dist * 0.0025f);
            // 文字偏移由距离决定：距离越远文字越高（因为屏幕空间偏移会越来越集中）
            float textYOffset = size + Math.max(3.0f, Math.min(dist * 0.15f, 20.0f / textScale));

            String label = name + " " + (int) dist + "m";
            // The colour is packed back from the float channels with alpha forced to opaque.
            int textColor = ((int)(r * 255) << 16) | ((int)(g * 255) << 8) | (int)(b * 255) | 0xFF000000;
            float textWidth = mc.f_91062_.m_92895_(label) * textScale;

            pose.m_85836_();
            GlStateManager._disableCull();
            pose.m_252880_(textWidth / 2f, textYOffset, 0);
            // Negative x and y scales flip the glyphs so text reads correctly in the camera-facing
            // frame. The earlier shift by half the width centres the label.
            pose.m_85841_(-textScale, -textScale, textScale);

            var bufferSource = mc.m_91269_().m_110104_();
            mc.f_91062_.m_271703_(label, 0, 0, textColor, true,
                    pose.m_85850_().m_252922_(), bufferSource,
                    Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
            // The buffered text is flushed immediately, while this pose and culling state still
            // apply.
            bufferSource.m_109911_();

            GlStateManager._enableCull();
            pose.m_85849_();
        }

        pose.m_85849_();
        // Depth testing was switched off for the diamond and is switched back on here. Later world
        // rendering in the frame depends on it.
        RenderSystem.enableDepthTest();
    }

    // ========== 远距离：屏幕空间钻石 + 标签 ==========

    private static void renderOnScreen(PoseStack pose, Camera camera, Minecraft mc,
                                        double wx, double wy, double wz,
                                        float dist,
                                        float r, float g, float b, String name) {
        var window = mc.m_91268_();
        float screenW = window.m_85443_();
        float screenH = window.m_85444_();

        // 在世界空间中计算航点位置
        Vec3 cam = camera.m_90583_();
        // These offsets equal the ones renderWaypoint computed. They are rebuilt here from the
        // passed camera.
        double dx = wx - cam.f_82479_;
        double dy = wy - cam.f_82480_;
        double dz = wz - cam.f_82481_;

        // 使用变换矩阵将世界坐标转换为屏幕坐标
        Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4f view = new Matrix4f(pose.m_85850_().m_252922_());
        // The projection matrix is copied before mul. That mul overwrites its receiver, and the
        // copy keeps the global projection intact.
        Matrix4f vp = proj.mul(view);

        Vector4f pos = new Vector4f((float) dx, (float) dy, (float) dz, 1.0f);
        vp.transform(pos);

        // 如果在摄像机后面，不渲染
        if (pos.w() < 0) return;

        // 透视除法
        float invW = 1.0f / pos.w();
        float clipX = pos.x() * invW;
        float clipY = pos.y() * invW;

        // NDC -> Screen
        float px = (clipX * 0.5f + 0.5f) * screenW;
        // The NDC range of -1..1 maps to 0..width. Example: clipX = 0 gives screenW / 2. Screen y
        // grows downward, so clipY = 1 maps to the top edge, 0.
        float py = ((-clipY) * 0.5f + 0.5f) * screenH;  // Y 轴翻转

        // 超出屏幕边界，不显示
        if (px < 0 || px > screenW || py < 0 || py > screenH) return;

        // The diamond half-height is 16 screen units, and the half-width is 0.6 of that, 9.6
        // units.
        float ds = 16f;
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buf;

        // 绘制固定在航点位置的光柱 + 钻石组合
        {
            // 光柱
            float beamAlpha = Math.max(0.15f, 0.4f - dist * 0.001f);
            double beamBottom = -64.0;
            double beamTop = 320.0;
            double height = beamTop - beamBottom;

            pose.m_85836_();
            // As in renderInWorld, the beam base is pinned to absolute y = -64, here using the
            // camera given by the event.
            pose.m_85837_(dx, -64.0 - cam.f_82480_, dz);

            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(GameRenderer::m_172820_);
            RenderSystem.setShaderTexture(0, BEAM_TEXTURE);
            RenderSystem.enableDepthTest();
            GlStateManager._disableCull();

            buf = tesselator.m_85915_();
            float hw = 0.20f;
            buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);

            // 4 面光柱
            buf.m_252986_(pose.m_85850_().m_252922_(), -hw, 0, hw).m_7421_(0, 0).m_85950_(r, g, b, beamAlpha).m_5752_();
            buf.m_252986_(pose.m_85850_().m_252922_(), hw, 0, hw).m_7421_(1, 0).m_85950_(r, g, b, beamAlpha).m_5752_();
            buf.m_252986_(pose.m_85850_().m_252922_(), hw, (float)height, hw).m_7421_(1, (float)height).m_85950_(r, g, b, beamAlpha * 0.5f).m_5752_();
            buf.m_252986_(pose.m_85850_().m_252922_(), -hw, (float)height, hw).m_7421_(0, (float)height).m_85950_(r, g, b, beamAlpha * 0.5f).m_5752_();

            buf.m_252986_(pose.m_85850_().m_252922_(), hw, 0, -hw).m_7421_(0, 0).m_85950_(r, g, b, beamAlpha).m_5752_();
            buf.m_252986_(pose.m_85850_().m_252922_(), -hw, 0, -hw).m_7421_(1, 0).m_85950_(r, g, b, beamAlpha).m_5752_();
            buf.m_252986_(pose.m_85850_().m_252922_(), -hw, (float)height, -hw).m_7421_(1, (float)height).m_85950_(r, g, b, beamAlpha * 0.5f).m_5752_();
            buf.m_252986_(pose.m_85850_().m_252922_(), hw, (float)height, -hw).m_7421_(0, (float)height).m_85950_(r, g, b, beamAlpha * 0.5f).m_5752_();

            buf.m_252986_(pose.m_85850_().m_252922_(), hw, 0, hw).m_7421_(0, 0).m_85950_(r, g, b, beamAlpha).m_5752_();
            buf.m_252986_(pose.m_85850_().m_252922_(), hw, 0, -hw).m_7421_(1, 0).m_85950_(r, g, b, beamAlpha).m_5752_();
            buf.m_252986_(pose.m_85850_().m_252922_(), hw, (float)height, -hw).m_7421_(1, (float)height).m_85950_(r, g, b, beamAlpha * 0.5f).m_5752_();
            buf.m_252986_(pose.m_85850_().m_252922_(), hw, (float)height, hw).m_7421_(0, (float)height).m_85950_(r, g, b, beamAlpha * 0.5f).m_5752_();

            buf.m_252986_(pose.m_85850_().m_252922_(), -hw, 0, -hw).m_7421_(0, 0).m_85950_(r, g, b, beamAlpha).m_5752_();
            buf.m_252986_(pose.m_85850_().m_252922_(), -hw, 0, hw).m_7421_(1, 0).m_85950_(r, g, b, beamAlpha).m_5752_();
            buf.m_252986_(pose.m_85850_().m_252922_(), -hw, (float)height, hw).m_7421_(1, (float)height).m_85950_(r, g, b, beamAlpha * 0.5f).m_5752_();
            buf.m_252986_(pose.m_85850_().m_252922_(), -hw, (float)height, -hw).m_7421_(0, (float)height).m_85950_(r, g, b, beamAlpha * 0.5f).m_5752_();

            // The beam is drawn before the projection is swapped. It must use the perspective
            // matrix to stay in the world.
            tesselator.m_85914_();
            GlStateManager._enableCull();

            pose.m_85849_();

            // 切换到 2D 正交投影用于钻石和标签
            Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());
            // The orthographic box covers exactly screenW by screenH, with y pointing down. px and
            // py from the projection above therefore land in place without further conversion.
            RenderSystem.setProjectionMatrix(
                    new Matrix4f().setOrtho(0, screenW, screenH, 0, 1000, -1000),
                    VertexSorting.f_276633_);

            pose.m_85836_();
            pose.m_166856_();
            // The pose is moved back 500 on z, well inside the 1000/-1000 depth range of the
            // orthographic box.
            pose.m_252880_(0, 0, -500);

            RenderSystem.disableDepthTest();
            RenderSystem.setShader(GameRenderer::m_172811_);

            // 菱形钻石
            buf = tesselator.m_85915_();
            // The diamond is drawn as two triangles sharing the horizontal edge at py. For
            // example, px = 100 and py = 50 give corners (90.4, 50), (100, 66), (109.6, 50) and
            // (100, 34).
            buf.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            buf.m_252986_(pose.m_85850_().m_252922_(), px - ds * 0.6f, py, 0).m_85950_(r, g, b, .95f).m_5752_();
            buf.m_252986_(pose.m_85850_().m_252922_(), px, py + ds, 0).m_85950_(r, g, b, .95f).m_5752_();
            buf.m_252986_(pose.m_85850_().m_252922_(), px + ds * 0.6f, py, 0).m_85950_(r, g, b, .95f).m_5752_();
            buf.m_252986_(pose.m_85850_().m_252922_(), px - ds * 0.6f, py, 0).m_85950_(r, g, b, .95f).m_5752_();
            buf.m_252986_(pose.m_85850_().m_252922_(), px + ds * 0.6f, py, 0).m_85950_(r, g, b, .95f).m_5752_();
            buf.m_252986_(pose.m_85850_().m_252922_(), px, py - ds, 0).m_85950_(r, g, b, .95f).m_5752_();
            tesselator.m_85914_();

            // 绘制名称标签（钻石上方，使用 HUD 格式：大号）
            var bufferSource = mc.m_91269_().m_110104_();
            // The distance is truncated, not rounded, so 123.9 blocks shows as "123m".
            String label = name + " " + (int) dist + "m";
            int textColor = ((int)(r * 255) << 16) | ((int)(g * 255) << 8) | (int)(b * 255) | 0xFF000000;

            // 使用固定缩放渲染（不基于距离），确保标签始终清晰可见
            float textWidth = mc.f_91062_.m_92895_(label);  // 不乘以缩放
            // At 2x scale the drawn width is twice textWidth. Starting at px - textWidth therefore
            // centres it; for a width of 40 it spans px - 40 to px + 40.
            float textX = px - textWidth;                // 放大 2 倍后水平居中于钻石
            // For py = 50 the text baseline origin is 50 - 16 - 20 = 14, above the diamond's top
            // point at 34.
            float textY = py - ds - 20f;             // 固定在钻石上方 20 像素（距离钻石边缘的距离）

            pose.m_85836_();
            pose.m_252880_(textX, textY, 0);
            pose.m_85841_(2.0f, 2.0f, 1.0f);  // HUD 格式：放大 2 倍
            mc.f_91062_.m_271703_(label, 0, 0, textColor, true,
                    pose.m_85850_().m_252922_(), bufferSource,
                    Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
            pose.m_85849_();
            // The text is flushed while the orthographic projection is still active. Flushing
            // after the restore would place the label with the perspective matrix.
            bufferSource.m_109911_();

            pose.m_85849_();
            RenderSystem.enableDepthTest();

            // 恢复原始投影矩阵
            RenderSystem.setProjectionMatrix(savedProj, VertexSorting.f_276450_);
        }
    }

    private static int argbToInt(float r, float g, float b) {
        int ri = (int)(r * 255), gi = (int)(g * 255), bi = (int)(b * 255);
        return 0xFF000000 | (ri << 16) | (gi << 8) | bi;
    }

    /**
     * Both skill lookups go through the player's spider data. If that data is absent the result is
     * 0, which hides all waypoints.
     */
    private static int getRecordLevel(Minecraft mc) {
        if (mc.f_91074_ == null) return 0;
        return SpiderCapability.getSpiderData(mc.f_91074_)
                .map(d -> {
                    // Wisdom 启用时视同 Record Lv.10
                    SkillInstance wisdomSi = d.getSkillInstance("wisdom");
                    // A usable wisdom skill returns 10, which removes the distance limit, whatever
                    // the record skill's state.
                    if (wisdomSi != null && wisdomSi.getLevel() > 0 && wisdomSi.isEnabled()) return 10;
                    SkillInstance si = d.getSkillInstance("record");
                    // The record skill must exist, have a positive level and be enabled. Otherwise
                    // the result is 0 and onRenderWorld stops early.
                    if (si == null || si.getLevel() <= 0 || !si.isEnabled()) return 0;
                    return si.getLevel();
                })
                .orElse(0);
    }
}
