/*
 * Draws client-side effects once per frame at the AFTER_ENTITIES stage. Grappling players get a
 * camera-facing thread to their anchor, an active sand breath gets a first-person model, entities
 * the local player has marked get bobbing diamond sparkles, and players channeling hades get flame
 * particles. onRenderLevelStage is the only entry point; it checks both client fields for null
 * before any helper runs, and the sparkle and sand breath helpers depend on that check. Vertices
 * are written camera-relative into the client's buffer source. firstPersonSandBreath and
 * lastSpawnTick are the only state kept between frames.
 */
package com.aldeto.mod.client;

import com.aldeto.mod.client.renderer.SpiderGeoHelper;
import com.aldeto.mod.client.renderer.layer.SandBreathGeoHelper;
import com.aldeto.mod.client.renderer.model.SandBreathGeoAnimatable;
import com.aldeto.mod.core.entity.others.MarkedEntity;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class RenderEventHandler {

    /** Golden sparkle render type */
    private static final RenderType MARKED_ENTITY_SPARKLE = RenderType.m_110475_();

    /** First-person sand breath animatable, reused across frames */
    private static SandBreathGeoAnimatable firstPersonSandBreath;

    /**
     * Every other stage returns at once, so the thread lines, sand breath, sparkles and particles
     * run in that order exactly once per frame.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        Vec3 camPos = event.getCamera().m_90583_();

        // Render grapple rope lines for all players
        for (Player player : mc.f_91073_.m_6907_()) {
            SpiderCapability.getSpiderData(player).ifPresent(data -> {

                // A positive tick count and a non-null anchor are both needed; a player with ticks
                // left but no anchor draws nothing.
                if (data.getGrappleTicks() > 0 && data.getGrappleAnchor() != null) {
                    Vec3 anchor = data.getGrappleAnchor();

                    Vec3 start;
                    // The start point depends on m_146909_. When it is non-zero, the thread leaves
                    // 0.2 below the m_146892_ position; otherwise it leaves from half of m_20206_
                    // above the m_20182_ position.
                    if (player.m_146909_() != 0) {
                        start = player.m_146892_().m_82492_(0, 0.2, 0);
                    } else {
                        start = player.m_20182_().m_82520_(0, player.m_20206_() * 0.5, 0);
                    }

                    MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
                    VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110475_());

                    // Push and pop bracket each line so pose stack changes do not carry over to
                    // the next player. 0xF000F0 is passed as the light value, the same value the
                    // sparkles and sand breath use.
                    event.getPoseStack().m_85836_();
                    renderThreadLine(event.getPoseStack(), buffer, start, anchor, camPos, 0xF000F0);
                    event.getPoseStack().m_85849_();
                }
            });
        }

        // Render first-person sand breath for the local player
        renderFirstPersonSandBreath(mc, event, camPos);

        // Render golden sparkle above marked entities (local player only)
        renderMarkedEntitySparkles(mc, event, camPos);

        // Render Hades channeling aura (flame particles visible to others in third-person)
        renderHadesAura(mc, event, camPos);
    }

    /** Game tick of the last Hades particle spawn, so particles are spawned at most once per tick */
    private static long lastSpawnTick = -1L;

    private static void renderHadesAura(Minecraft mc, RenderLevelStageEvent event, Vec3 camPos) {
        if (mc.f_91073_ == null) return;
        long currentTick = mc.f_91073_.m_46467_();
        if (currentTick == lastSpawnTick) return; // Only spawn once per tick (renderer fires per frame, not per tick)
        lastSpawnTick = currentTick;

        for (Player player : mc.f_91073_.m_6907_()) {
            // Players without data, without a hades instance or not channeling are skipped one at
            // a time, so each channeling player in the list gets its own burst.
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data == null) continue;

            SkillInstance hadesInstance = data.getSkillInstance("hades");
            if (hadesInstance == null) continue;
            if (!hadesInstance.isChannelingActive()) continue;

            // Skip own player in first person
            if (player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) continue;

            spawnHadesParticles(mc, player, event.getPartialTick());
        }
    }

    /**
     * Each call spawns 17 particles: 14 flames around the body and 3 spikes near the top, all
     * placed with the client world's random source.
     */
    private static void spawnHadesParticles(Minecraft mc, Player player, float partialTick) {
        if (mc.f_91073_ == null) return;
        double bodyX = player.m_20185_();
        double bodyY = player.m_20186_();
        double bodyZ = player.m_20189_();

        // For GeckoLib monster forms, use the model body offset for the particle bounds.
        // Other forms use the collision box size.
        double playerWidth;
        double bodyHeight;
        PlayerSpiderData data = SpiderCapability.get(player);
        // Only a non-human race that renders its race model while not in human form takes the
        // model-offset path. There, bodyOffset[0] lifts the base height and bodyOffset[1] is
        // doubled into the width, so an offset of {0.5, 0.4} gives bodyY 0.5 above m_20186_ and
        // playerWidth 0.8. A null offset falls back to the m_20206_ and m_20205_ sizes.
        boolean isGeoModelForm = data != null && !data.isHumanRace()
                && data.isRenderRaceModel() && !data.isHumanForm();
        if (isGeoModelForm) {
            float[] bodyOffset = SpiderGeoHelper.getMonsterFormBodyOffset(player);
            if (bodyOffset != null) {
                bodyY = player.m_20186_() + bodyOffset[0];
                bodyHeight = player.m_20206_();
                playerWidth = bodyOffset[1] * 2.0;
            } else {
                bodyHeight = player.m_20206_();
                playerWidth = player.m_20205_();
            }
        } else {
            bodyHeight = player.m_20206_();
            playerWidth = player.m_20205_();
        }

        // 1. Main flame body — 14 particles per tick
        //    Distribution: wide aura at waist/torso level, then upward sweep, minimal at feet
        int flameCount = 14;
        for (int i = 0; i < flameCount; i++) {
            // Height-weighted distribution: t from -0.1 (feet) to 1.3 (above head)
            double heightPct = mc.f_91073_.f_46441_.m_188500_() * 1.4 - 0.1;
            double py = bodyY + heightPct * bodyHeight;

            // Aura shape radius: small at feet, wide at middle (waist/torso), still wide at head
            // 2.6179938779914944 = 5π/6
            double shapeFactor = Math.sin(Math.max(0, Math.min(1.3, heightPct))
                    * 2.6179938779914944);
            // Worked radii in widths: at heightPct -0.1 the clamp gives sine 0 and radius 0.4. At
            // 0.6 the sine peaks at 1 and the radius at 1.8. At 1.0 the sine is 0.5 and the radius
            // 1.1. At 1.2 the sine is back to 0 and the radius to 0.4. With width 0.6, the widest
            // ring is about 1.08 blocks out.
            double auraRadius = playerWidth * (0.4 + shapeFactor * 1.4);

            double angle = mc.f_91073_.f_46441_.m_188500_() * Math.PI * 2.0;
            double px = bodyX + Math.cos(angle) * auraRadius;
            double pz = bodyZ + Math.sin(angle) * auraRadius;

            // Particles spray upward and slightly outward
            double pushOut = heightPct > 0.8 ? 0.04 : -0.01;
            double vx = Math.cos(angle) * pushOut;
            double vy = 0.12 + mc.f_91073_.f_46441_.m_188500_() * 0.08;
            double vz = Math.sin(angle) * pushOut;

            mc.f_91073_.m_7106_(ParticleTypes.f_123745_, px, py, pz, vx, vy, vz);
        }

        // 2. Burst spikes
        int spikeCount = 3;
        // Spikes start at 0.9 of bodyHeight within half a width of the centre. They rise faster,
        // at 0.22 to 0.34, with a sideways jitter of at most 0.025 each way, and use a different
        // particle type from the flames.
        for (int i = 0; i < spikeCount; i++) {
            double angle = mc.f_91073_.f_46441_.m_188500_() * Math.PI * 2.0;
            double auraRadius = playerWidth * (mc.f_91073_.f_46441_.m_188500_() * 0.5);
            double px = bodyX + Math.cos(angle) * auraRadius;
            double py = bodyY + bodyHeight * 0.90;
            double pz = bodyZ + Math.sin(angle) * auraRadius;

            double vx = (mc.f_91073_.f_46441_.m_188500_() - 0.5) * 0.05;
            double vy = 0.22 + mc.f_91073_.f_46441_.m_188500_() * 0.12;
            double vz = (mc.f_91073_.f_46441_.m_188500_() - 0.5) * 0.05;

            mc.f_91073_.m_7106_(ParticleTypes.f_123746_, px, py, pz, vx, vy, vz);
        }
    }

    private static void renderMarkedEntitySparkles(Minecraft mc, RenderLevelStageEvent event, Vec3 camPos) {
        // Only the local player's marked map is read, and entities are matched by UUID, so a
        // marked entity gets a sparkle only while it appears in the m_104735_ iteration. An empty
        // map returns before the loop.
        PlayerSpiderData playerData = SpiderCapability.get(mc.f_91074_);
        if (playerData == null) return;

        Map<UUID, MarkedEntity> markedEntities = playerData.getMarkedEntities();
        if (markedEntities.isEmpty()) return;

        Set<UUID> markedUUIDs = markedEntities.keySet();
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (markedUUIDs.contains(entity.m_20148_())) {
                renderSparkleAboveEntity(mc, event, entity, camPos);
            }
        }
    }

    private static void renderSparkleAboveEntity(Minecraft mc, RenderLevelStageEvent event, Entity entity, Vec3 camPos) {
        // Fixed height above entity's top + sinusoidal bob for subtle animation
        double bobOffset = Math.sin((double) mc.f_91073_.m_46467_() * 0.1) * 0.1;
        double sparkleY = entity.m_20186_() + entity.m_20206_() + 0.3 + bobOffset;
        double sparkleX = entity.m_20185_();
        double sparkleZ = entity.m_20189_();

        // Subtracting camPos gives camera-relative coordinates, as every draw in this class uses.
        float x = (float)(sparkleX - camPos.f_82479_);
        float y = (float)(sparkleY - camPos.f_82480_);
        float z = (float)(sparkleZ - camPos.f_82481_);

        double distance = Math.sqrt(x * x + y * y + z * z);

        // Fixed base size
        float baseSize = 0.08f;
        float size = baseSize;

        // Pulsing size (subtle breathing effect)
        float pulse = (float) Math.sin(mc.f_91073_.m_46467_() * 0.15) * 0.5f + 0.5f;
        // pulse runs from 0 to 1, so size ranges 0.064 to 0.096, alpha 200 to 255, green 215 to
        // 255 and blue 50 to 100. At pulse 0.5 that is size 0.08, alpha 227, green 235 and blue
        // 75.
        size *= 0.8f + pulse * 0.4f;

        // Pulsing alpha
        int alpha = (int)(200 + pulse * 55);

        // Golden color with slight variation
        int r = 255;
        int g = (int)(215 + pulse * 40);
        int b = (int)(50 + pulse * 50);

        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        VertexConsumer buffer = bufferSource.m_6299_(MARKED_ENTITY_SPARKLE);

        event.getPoseStack().m_85836_();

        // Get the model view matrix from the pose stack
        org.joml.Matrix4f mat = event.getPoseStack().m_85850_().m_252922_();

        // Diamond shape: top, right, bottom, left vertices
        buffer.m_252986_(mat, x, y + size, z).m_6122_(r, g, b, alpha).m_85969_(0xF000F0).m_5752_();
        buffer.m_252986_(mat, x + size * 0.6f, y, z).m_6122_(r, g, b, alpha).m_85969_(0xF000F0).m_5752_();
        buffer.m_252986_(mat, x, y - size * 0.5f, z).m_6122_(r, g, b, alpha).m_85969_(0xF000F0).m_5752_();
        buffer.m_252986_(mat, x - size * 0.6f, y, z).m_6122_(r, g, b, alpha).m_85969_(0xF000F0).m_5752_();

        // Same diamond emitted a second time at the same position
        buffer.m_252986_(mat, x, y + size, z).m_6122_(r, g, b, alpha).m_85969_(0xF000F0).m_5752_();
        buffer.m_252986_(mat, x + size * 0.6f, y, z).m_6122_(r, g, b, alpha).m_85969_(0xF000F0).m_5752_();
        buffer.m_252986_(mat, x, y - size * 0.5f, z).m_6122_(r, g, b, alpha).m_85969_(0xF000F0).m_5752_();
        buffer.m_252986_(mat, x - size * 0.6f, y, z).m_6122_(r, g, b, alpha).m_85969_(0xF000F0).m_5752_();

        event.getPoseStack().m_85849_();
    }

    private static void renderFirstPersonSandBreath(Minecraft mc, RenderLevelStageEvent event, Vec3 camPos) {
        // Runs every frame for the local player. Any frame without an active sand breath drops
        // firstPersonSandBreath, so the next activation starts with a newly built animatable.
        Player player = mc.f_91074_;
        Options options = mc.f_91066_;

        // Only in first person
        if (!options.m_92176_().m_90612_()) {
            return;
        }

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null || !data.isInitialized()) return;

        // Check if SAND_BREATH is active
        var earthWyrmInstance = data.getSkillInstance("earth_wyrm");
        var earthDragonInstance = data.getSkillInstance("earth_dragon");

        // Sand breath means pending mode index 3 on a channeling earth_wyrm or earth_dragon
        // instance, and either skill alone is enough. The earth_dragon case also requires
        // isEarthDragonModeActive to be false.
        boolean isSandBreathing = (earthWyrmInstance != null && earthWyrmInstance.isChannelingActive()
                && earthWyrmInstance.getPendingModeIndex() == 3)
                || (earthDragonInstance != null && earthDragonInstance.isChannelingActive()
                && earthDragonInstance.getPendingModeIndex() == 3
                && !data.isEarthDragonModeActive());

        if (!isSandBreathing) {
            firstPersonSandBreath = null;
            return;
        }

        // Lazy init the animatable
        if (firstPersonSandBreath == null) {
            firstPersonSandBreath = new SandBreathGeoAnimatable(player);
        }
        // setActive and the partial tick are refreshed every frame, including on a reused
        // animatable.
        firstPersonSandBreath.setActive(true);
        firstPersonSandBreath.setPartialTick(event.getPartialTick());

        // Get the pose stack and render
        com.mojang.blaze3d.vertex.PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();

        // Position at player's eye
        Vec3 eyePos = player.m_20299_(event.getPartialTick());
        float x = (float)(eyePos.f_82479_ - camPos.f_82479_);
        float y = (float)(eyePos.f_82480_ - camPos.f_82480_);
        float z = (float)(eyePos.f_82481_ - camPos.f_82481_);

        // Order matters: the eye translation comes first, then the two camera-angle rotations,
        // then the Y flip. The final (0, -0.5, -0.3) offset is therefore applied in the rotated,
        // flipped frame and follows the view. Because of the flip, its -0.5 is +0.5 along the
        // rotated frame's Y axis.
        poseStack.m_252880_(x, y, z);

        // Apply camera rotation so model points forward
        Camera camera = event.getCamera();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-camera.m_90590_()));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(camera.m_90589_()));

        // Flip Y axis
        poseStack.m_85841_(1.0f, -1.0f, 1.0f);

        // Apply local attachment offset (in local space after rotation)
        poseStack.m_252880_(0, -0.5f, -0.3f);

        // Render the model
        SandBreathGeoHelper.render(
                firstPersonSandBreath,
                poseStack,
                mc.m_91269_().m_110104_(),
                0xF000F0,
                event.getPartialTick()
        );

        poseStack.m_85849_();
    }

    /**
     * Draws a flat ribbon 0.07 wide. The cross product of the line direction and the
     * camera-to-start direction, scaled to 0.035, is added and subtracted at each end, so the
     * ribbon faces a viewer looking at the start point. The four white vertices at alpha 220 go
     * out as start+, start-, end+, end-.
     */
    private static void renderThreadLine(PoseStack poseStack, VertexConsumer buffer,
                                          Vec3 start, Vec3 end, Vec3 camPos, int light) {
        double dx = end.f_82479_ - start.f_82479_;
        double dy = end.f_82480_ - start.f_82480_;
        double dz = end.f_82481_ - start.f_82481_;

        Vec3 dir = new Vec3(dx, dy, dz).m_82541_();
        Vec3 camToStart = start.m_82546_(camPos).m_82541_();

        // Width vector perpendicular to both the line direction and camera view
        Vec3 normal = dir.m_82537_(camToStart).m_82541_().m_82490_(0.035);

        float nx = (float) normal.f_82479_;
        float ny = (float) normal.f_82480_;
        float nz = (float) normal.f_82481_;

        float sx = (float)(start.f_82479_ - camPos.f_82479_);
        float sy = (float)(start.f_82480_ - camPos.f_82480_);
        float sz = (float)(start.f_82481_ - camPos.f_82481_);
        float ex = (float)(end.f_82479_ - camPos.f_82479_);
        float ey = (float)(end.f_82480_ - camPos.f_82480_);
        float ez = (float)(end.f_82481_ - camPos.f_82481_);

        org.joml.Matrix4f mat = poseStack.m_85850_().m_252922_();

        // White thread facing the camera, its corners zigzagging for the leash type's triangle strip
        buffer.m_252986_(mat, sx + nx, sy + ny, sz + nz).m_6122_(255, 255, 255, 220).m_85969_(light).m_5752_();
        buffer.m_252986_(mat, sx - nx, sy - ny, sz - nz).m_6122_(255, 255, 255, 220).m_85969_(light).m_5752_();
        buffer.m_252986_(mat, ex + nx, ey + ny, ez + nz).m_6122_(255, 255, 255, 220).m_85969_(light).m_5752_();
        buffer.m_252986_(mat, ex - nx, ey - ny, ez - nz).m_6122_(255, 255, 255, 220).m_85969_(light).m_5752_();
    }

}
