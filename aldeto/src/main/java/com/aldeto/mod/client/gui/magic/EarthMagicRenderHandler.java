/*
 * Draws a growing, textured circle in front of each player who is casting earth_magic, once per
 * frame after translucent blocks. For the local player, casting state comes from
 * SkillCastingManager's own getters. For other players it comes from the per-entity snapshot
 * returned by getOtherPlayerCasting. Both paths yield the same flag and tick counts. Each caster
 * gets a pose that is placed at the eye, turned to the view direction and pushed forward. All
 * casters share one vertex consumer, which is flushed once at the end if anything was emitted.
 */
package com.aldeto.mod.client.gui.magic;

import com.aldeto.mod.client.SkillCastingManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * 地の魔法スキルの詠唱エフェクト。
 *
 * <p><b>表示ルール:</b></p>
 * <ul>
 *   <li>自分を含む earth_magic 詠唱中の<b>全プレイヤー</b>に見える（マルチプレイ対応）。</li>
 *   <li>自分の場合は {@link SkillCastingManager} のローカル状態を使い、他プレイヤーは
 *       {@link SkillCastingManager#getOtherPlayerCasting(int)} のスナップショットを使う。</li>
 *   <li>一人称: 目の位置から正面 0.5 ブロック、半透明。</li>
 *   <li>三人称: 詠唱者の正面 1.5 ブロック。<b>向いている方向を向く</b>（回転合わせ）。</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT)
public class EarthMagicRenderHandler {

    /**
     * This texture selects the render type, and the UVs emitted below sample it.
     */
    private static final ResourceLocation MAGIC_CIRCLE_TEXTURE =
            new ResourceLocation("aldeto", "textures/misc/earth_magic_circle.png");

    @SubscribeEvent
    public static void onLevelRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        // The consumer is obtained once before the loop, so vertices for every caster accumulate
        // in the same buffer until the single flush at the end.
        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        RenderType renderType = RenderType.m_110473_(MAGIC_CIRCLE_TEXTURE);
        VertexConsumer consumer = bufferSource.m_6299_(renderType);

        PoseStack poseStack = event.getPoseStack();
        Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();

        // Records whether any caster emitted vertices, so the flush happens only when something
        // was drawn.
        boolean anyDrawn = false;

        // クライアントワールドに存在する全プレイヤーを走査して詠唱中の者すべてに描画する
        for (Player player : mc.f_91073_.m_6907_()) {
            if (player == null) continue;

            // 状態を取得（自分はローカル、他者はスナップショット）
            boolean casting;
            int elapsed;
            int required;
            int modeIndex;
            // An identity comparison with f_91074_ picks the local path; every other player is
            // read from the snapshot map by entity id.
            if (player == mc.f_91074_) {
                casting = "earth_magic".equals(SkillCastingManager.getSkillName())
                        && SkillCastingManager.isCasting();
                elapsed = SkillCastingManager.getElapsedTicks();
                required = SkillCastingManager.getRequiredTicks();
                modeIndex = SkillCastingManager.getModeIndex();
            } else {
                SkillCastingManager.OtherPlayerCastingState s =
                        SkillCastingManager.getOtherPlayerCasting(player.m_19879_());
                // A missing snapshot counts as not casting, and the tick values default to 0.
                casting = s != null && s.isActive() && "earth_magic".equals(s.getSkillName());
                elapsed = s != null ? s.getElapsedTicks() : 0;
                required = s != null ? s.getRequiredTicks() : 0;
                modeIndex = s != null ? s.getModeIndex() : 0;
            }
            if (!casting) continue;

            // 進行度（required が 0 以下の場合は 40 ティックとして扱う）
            float elapsedFloat = elapsed;
            float requiredFloat = required;
            // A required count of 0 or less is replaced by 40, which avoids dividing by zero or by
            // a negative number.
            if (requiredFloat <= 0f) requiredFloat = 40f;
            float ticks = elapsedFloat + event.getPartialTick();
            // Progress adds the partial tick for smooth growth and is clamped to 0–1. For example,
            // elapsed 20 with partial 0.5 and required 40 gives t = 20.5/40 ≈ 0.51.
            float t = Mth.m_14036_(ticks / requiredFloat, 0f, 1f);

            poseStack.m_85836_();
            // The pose is made camera-relative first, so the eye position added next lands in the
            // right place.
            poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);

            // プレイヤーの目の位置を基点にする
            Vec3 pPos = player.m_20299_(event.getPartialTick());
            poseStack.m_85837_(pPos.f_82479_, pPos.f_82480_, pPos.f_82481_);

            // プレイヤーのY軸回転 + ピッチ
            float yaw = player.m_5675_(event.getPartialTick());
            float pitch = player.m_5686_(event.getPartialTick());
            // Rotating by -yaw-180 and then -pitch turns the frame so the negative-z offset below
            // follows where the player is facing.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-yaw - 180f));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));

            // 自分かつ一人称のときだけカメラ寄りに配置（0.5 ブロック）+ 約70%不透明
            // それ以外は 1.5 ブロック + 不透明
            boolean isLocalFirstPerson = (player == mc.f_91074_)
                    && mc.f_91066_.m_92176_().m_90612_();
            // The offset is negative z: 0.5 blocks only for the local player in the view mode
            // m_90612_ reports, and 1.5 blocks in every other case.
            double distance = isLocalFirstPerson ? -0.5 : -1.5;
            poseStack.m_85837_(0, 0, distance);

            // The circle reaches this radius only at t=1, because every rim vertex is scaled by t.
            float radius = 0.675f;
            int segments = 64;

            Matrix4f matrix = poseStack.m_85850_().m_252922_();
            // Light is sampled at the caster's block position, so the circle is lit like its
            // surroundings.
            int light = LevelRenderer.m_109541_(player.m_9236_(), player.m_20183_());
            // 178 of 255 is about 70% opaque; other views draw fully opaque.
            int alpha = isLocalFirstPerson ? 178 : 255; // 一人称のときだけ半透明

            // The circle is 64 wedges. Each wedge is four vertices with the centre first and last,
            // so it covers one triangular slice.
            for (int i = 0; i < segments; i++) {
                float a1 = (float)(i * 2 * Math.PI / segments);
                float a2 = (float)((i + 1) * 2 * Math.PI / segments);

                float c1 = (float)Math.cos(a1), s1 = (float)Math.sin(a1);
                float c2 = (float)Math.cos(a2), s2 = (float)Math.sin(a2);

                emitVertex(consumer, matrix, light, 0f, 0f, 0.5f, 0.5f, alpha);
                // Position and UV both scale with t, so the texture is uncovered from its centre
                // outward rather than shrunk. At t=0.5 the rim is at 0.3375 blocks and the UV
                // radius is 0.25.
                emitVertex(consumer, matrix, light,
                        c1 * radius * t, s1 * radius * t,
                        0.5f + c1 * 0.5f * t, 0.5f + s1 * 0.5f * t, alpha);
                emitVertex(consumer, matrix, light,
                        c2 * radius * t, s2 * radius * t,
                        0.5f + c2 * 0.5f * t, 0.5f + s2 * 0.5f * t, alpha);
                emitVertex(consumer, matrix, light, 0f, 0f, 0.5f, 0.5f, alpha);
            }

            // Popping restores the camera-independent pose before the next player.
            poseStack.m_85849_();
            anyDrawn = true;
        }

        if (anyDrawn) {
            // Only this render type is flushed from the shared buffer source.
            bufferSource.m_109912_(renderType);
        }
    }

    /**
     * Writes a vertex in the circle's z=0 plane with a white tint, so the texture keeps its
     * colours, the given alpha and light, and a fixed normal of (0,0,-1).
     */
    private static void emitVertex(VertexConsumer c, Matrix4f matrix, int light,
                                   float x, float y, float u, float v, int alpha) {
        c.m_252986_(matrix, x, y, 0f)
                .m_6122_(255, 255, 255, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_5601_(0f, 0f, -1f)
                .m_5752_();
    }
}
