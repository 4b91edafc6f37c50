/*
 * Records where nearby living entities have been and draws their paths as fading coloured strips
 * while the local player has an olfactory sense level. The client tick handler computes that
 * level, prunes expired points and, every third tick, appends each in-range entity's packed block
 * position with the current game tick to that entity's list. The render handler prunes again and
 * turns each pair of consecutive points into a two-triangle quad, coloured by the entity's current
 * health. Both handlers share the static trail map, and both clear or skip it when the level is
 * zero.
 */
package com.aldeto.mod.client;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.passive.FiveSensesEnhancementSkill;
import com.aldeto.mod.core.skill.impl.passive.FiveSensesSuperEnhancementSkill;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side renderer for Olfactory Enhancement (嗅覚強化).
 *
 * Records the block positions of living entities within range every 3 ticks,
 * and draws them as flat ribbon quads half a block above the recorded block,
 * fading over TRAIL_LIFETIME_TICKS.
 */
@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class OlfactoryTrailManager {

    /**
     * Points older than this many game ticks are pruned, and it is the divisor for the fade: a
     * segment 600 ticks old is fully transparent.
     */
    private static final int    TRAIL_LIFETIME_TICKS = 600;
    private static final int    RECORD_INTERVAL      = 3;
    private static final float  TRAIL_RED            = 0.35f;
    private static final float  TRAIL_GREEN          = 0.90f;
    private static final float  TRAIL_BLUE           = 0.30f;
    /**
     * Scaled by 0.01 at render time, giving a half-width of 0.05 blocks, so strips are 0.1 blocks
     * wide.
     */
    private static final float  LINE_WIDTH           = 5.0f;

    /** entityId -> list of {packedBlockPos (long), gameTick (long)} */
    private static final Map<Integer, List<long[]>> entityTrails = new HashMap<>();

    /**
     * Counts only the ticks on which the level is positive; it gates recording to every
     * RECORD_INTERVAL-th of those ticks.
     */
    private static int tickCounter = 0;

    private static boolean serverActive = false;

    public static void setActive(boolean active) {
        serverActive = active;
    }

    /**
     * Checks sources in a fixed order: an enabled olfactory_enhancement skill, then
     * five_senses_enhancement with sense index 2 active, then five_senses_super_enhancement with
     * sense index 2 active. It returns the first match's skill level, or 0 when none applies or
     * the capability is absent.
     */
    private static int getOlfactoryLevel(Player player) {
        return SpiderCapability.getSpiderData(player).resolve().map(data -> {
            SkillInstance si = data.getSkillInstance("olfactory_enhancement");
            if (si != null && si.isEnabled()) return si.getLevel();
            if (data.hasSkill("five_senses_enhancement") && FiveSensesEnhancementSkill.isSenseActive(data, 2)) {
                SkillInstance fs = data.getSkillInstance("five_senses_enhancement");
                return fs != null ? fs.getLevel() : 0;
            }
            if (data.hasSkill("five_senses_super_enhancement") && FiveSensesSuperEnhancementSkill.isSenseActive(data, 2)) {
                SkillInstance fss = data.getSkillInstance("five_senses_super_enhancement");
                return fss != null ? fss.getLevel() : 0;
            }
            return 0;
        }).orElse(0);
    }

    // ─── Client tick: record positions ───────────────────────────────────────

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only, so the two phases do not double-count
        // tickCounter.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) return;

        int level = getOlfactoryLevel(player);
        // Losing the sense drops all stored trails, so stale paths do not reappear when it comes
        // back.
        if (level <= 0) {
            if (!entityTrails.isEmpty()) entityTrails.clear();
            return;
        }

        // The range grows by 3 blocks per level; for example, level 4 gives 12 blocks, and the
        // comparison below uses 144.
        float range = level * 3.0f;
        double rangeSq = range * range;

        tickCounter++;
        long currentTick = mc.f_91073_.m_46467_();

        // Always prune expired entries
        entityTrails.entrySet().removeIf(e -> {
            // Drops points older than TRAIL_LIFETIME_TICKS, and also points stamped later than the
            // current game time, which appear if the world time moves backwards. Entities left
            // with no points are removed from the map.
            e.getValue().removeIf(pos -> pos[1] > currentTick || currentTick - pos[1] > TRAIL_LIFETIME_TICKS);
            return e.getValue().isEmpty();
        });

        // Only record new positions every RECORD_INTERVAL ticks
        if (tickCounter % RECORD_INTERVAL != 0) return;

        // Iterates the entities of the client level and skips the local player, so their own path
        // is never recorded.
        for (Entity entity : mc.f_91073_.m_104735_()) {
            // Only track living entities; this excludes items, projectiles, etc.
            if (!(entity instanceof LivingEntity)) continue;
            if (entity == player) continue;

            // Compares squared distances, so no square root is needed.
            double distSq = entity.m_20280_(player);
            if (distSq > rangeSq) continue;

            int entityId  = entity.m_19879_();
            long packedPos = entity.m_20183_().m_121878_();

            List<long[]> trail = entityTrails.computeIfAbsent(entityId, k -> new ArrayList<>());
            // Skip duplicate consecutive positions
            if (!trail.isEmpty() && trail.get(trail.size() - 1)[0] == packedPos) continue;

            // Points are appended in tick order, which the renderer relies on when it pairs
            // neighbours into segments.
            trail.add(new long[]{ packedPos, currentTick });
        }
    }

    // ─── Render: draw 3D quad ribbons ────────────────────────────────────────

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Draws after entities in the level pass, using the event's pose stack and camera for
        // positioning.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;

        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) return;
        // Skips drawing without clearing; the tick handler does the clearing when the level
        // reaches 0.
        if (getOlfactoryLevel(player) <= 0) return;

        long currentTick = mc.f_91073_.m_46467_();

        // Prune expired entries again before drawing
        entityTrails.entrySet().removeIf(e -> {
            // Pruning again here means a frame drawn between ticks never shows a point past its
            // lifetime.
            e.getValue().removeIf(pos -> pos[1] > currentTick || currentTick - pos[1] > TRAIL_LIFETIME_TICKS);
            return e.getValue().isEmpty();
        });
        if (entityTrails.isEmpty()) return;

        Vec3 camPos = event.getCamera().m_90583_();
        PoseStack poseStack = event.getPoseStack();

        // ── GL setup: no depth test so trails always in front ──
        RenderSystem.enableBlend();
        // Blending allows the fading alpha, disabled culling keeps quads visible from both sides,
        // and turning off depth test and depth writes lets trails show through blocks without
        // hiding what is drawn afterwards.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();
        // The buffer takes position-plus-colour vertices as separate triangles, six vertices per
        // segment.
        buf.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);

        // Vertices are built relative to the camera and then transformed by the current pose
        // matrix.
        Matrix4f mat = poseStack.m_85850_().m_252922_();

        // Half-width of each ribbon (perpendicular quad)
        float halfWidth = LINE_WIDTH * 0.01f; // ~0.05 blocks

        for (Map.Entry<Integer, List<long[]>> entry : entityTrails.entrySet()) {
            List<long[]> positions = entry.getValue();
            int entityId = entry.getKey();

            // Check if the entity is a wounded living entity
            Entity trailEntity = mc.f_91073_.m_6815_(entityId);
            // An entity below half its maximum health, e.g. 9 of 20, draws red. An id that no
            // longer resolves to a living entity fails the instanceof check and keeps the default
            // green.
            boolean lowHealth = (trailEntity instanceof LivingEntity le) && le.m_21223_() < le.m_21233_() * 0.5f;
            float red   = lowHealth ? 0.90f : TRAIL_RED;
            float green = lowHealth ? 0.20f : TRAIL_GREEN;
            float blue  = lowHealth ? 0.20f : TRAIL_BLUE;

            // A segment needs two points, so an entity with a single recorded point draws nothing.
            for (int i = 0; i < positions.size() - 1; i++) {
                long[] posA = positions.get(i);
                long[] posB = positions.get(i + 1);

                // Age is taken from the newer end B, so each whole segment fades as that point
                // ages.
                long ageB = currentTick - posB[1];
                if (ageB > TRAIL_LIFETIME_TICKS) continue;

                // Fade: newest segment = opaque, oldest = transparent
                float alpha = 1.0f - (float) ageB / TRAIL_LIFETIME_TICKS;
                // For example, ageB = 300 gives alpha 0.5 and an alpha byte of 127; a
                // just-recorded point gives 255.
                int alphaByte = (int) (alpha * 255);
                int cr = (int) (red   * 255);
                int cg = (int) (green * 255);
                int cb = (int) (blue  * 255);

                // World → camera-relative
                // +0.5 lifts the ribbon half a block above the block corner
                Vec3 vecA = Vec3.m_82528_(BlockPos.m_122022_(posA[0]));
                Vec3 vecB = Vec3.m_82528_(BlockPos.m_122022_(posB[0]));

                // Subtracting the camera position keeps the float coordinates small, close to the
                // camera.
                float ax = (float)(vecA.f_82479_ - camPos.f_82479_);
                float ay = (float)(vecA.f_82480_ - camPos.f_82480_) + 0.5f;
                float az = (float)(vecA.f_82481_ - camPos.f_82481_);
                float bx = (float)(vecB.f_82479_ - camPos.f_82479_);
                float by = (float)(vecB.f_82480_ - camPos.f_82480_) + 0.5f;
                float bz = (float)(vecB.f_82481_ - camPos.f_82481_);

                // Direction A → B
                float dx = bx - ax, dy = by - ay, dz = bz - az;

                // Perpendicular = cross(dir, fixed world -Z axis).
                float cfx = 0.0f, cfy = 0.0f, cfz = -1.0f;
                // With the fixed axis (0,0,-1) this reduces to (-dy, dx, 0). For example, movement
                // of +1 along X gives (0,1,0), a vertical strip.
                float px = dy * cfz - dz * cfy;
                float py = dz * cfx - dx * cfz;
                float pz = dx * cfy - dy * cfx;
                float plen = (float) Math.sqrt(px * px + py * py + pz * pz);
                // Movement purely along Z, or two equal points, gives a near-zero vector, so a
                // vertical offset is used instead.
                if (plen < 0.001f) {
                    px = 0; py = 1; pz = 0; plen = 1;
                }
                // Scales the offset to unit length times halfWidth, so every strip has the same
                // width whatever the segment length.
                px = px / plen * halfWidth;
                py = py / plen * halfWidth;
                pz = pz / plen * halfWidth;

                // Quad corners (two triangles)
                float a1x = ax + px, a1y = ay + py, a1z = az + pz;
                // a1/b1 lie on one side of the A-B line and a2/b2 on the other; the two triangles
                // below share the a2-b1 diagonal to cover the quad.
                float a2x = ax - px, a2y = ay - py, a2z = az - pz;
                float b1x = bx + px, b1y = by + py, b1z = bz + pz;
                float b2x = bx - px, b2y = by - py, b2z = bz - pz;

                // Triangle 1
                buf.m_252986_(mat, a1x, a1y, a1z).m_6122_(cr, cg, cb, alphaByte).m_5752_();
                buf.m_252986_(mat, a2x, a2y, a2z).m_6122_(cr, cg, cb, alphaByte).m_5752_();
                buf.m_252986_(mat, b1x, b1y, b1z).m_6122_(cr, cg, cb, alphaByte).m_5752_();
                // Triangle 2
                buf.m_252986_(mat, a2x, a2y, a2z).m_6122_(cr, cg, cb, alphaByte).m_5752_();
                buf.m_252986_(mat, b2x, b2y, b2z).m_6122_(cr, cg, cb, alphaByte).m_5752_();
                buf.m_252986_(mat, b1x, b1y, b1z).m_6122_(cr, cg, cb, alphaByte).m_5752_();
            }
        }

        // Submits all segments from every trail in a single draw.
        tess.m_85914_();

        // ── Restore GL state ──
        RenderSystem.enableDepthTest();
        // Resets depth testing, culling, depth writes and blending to on/on/on/off, whatever they
        // were before this handler ran.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }
}
