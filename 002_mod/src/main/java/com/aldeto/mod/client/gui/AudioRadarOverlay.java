/*
 * Draws a square radar on the HUD showing server-reported sound sources as coloured dots around a
 * rotating player arrow. receiveSync merges packet data into a shared static list keyed by entity
 * id. onRenderGui reads that list each time the hotbar overlay finishes drawing, fades each dot by
 * age and prunes old entries. Both paths depend on AuditoryExpansionHandler.isActive, and both
 * drop entries older than REMOVE_TICKS. When the skill turns off, the next render empties the
 * list; clear empties it at any time.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.client.AuditoryExpansionHandler;
import com.aldeto.mod.client.ModSettings;
import com.aldeto.mod.network.AudioRadarSyncPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class AudioRadarOverlay {

    /**
     * Mutable on purpose: receiveSync updates position and lastSeenTime in place while the
     * renderer reads the same object.
     */
    public static class SoundEntry {
        public int entityId;
        public Vec3 position;
        public String entityType;
        public boolean isHostile;
        /**
         * Compared with the client level's game time; age = gameTime - lastSeenTime drives both
         * fading and removal.
         */
        public long lastSeenTime;

        public SoundEntry(int entityId, Vec3 position, String entityType, boolean isHostile, long lastSeenTime) {
            this.entityId = entityId;
            this.position = position;
            this.entityType = entityType;
            this.isHostile = isHostile;
            this.lastSeenTime = lastSeenTime;
        }

        /**
         * Chooses the colour from the entityType string alone and ignores isHostile. Any type
         * other than "player", "hostile" or "passive" gets COLOR_NEUTRAL.
         */
        public int getColor() {
            if ("player".equals(entityType)) return COLOR_PLAYER;
            if ("hostile".equals(entityType)) return COLOR_HOSTILE;
            if ("passive".equals(entityType)) return COLOR_PASSIVE;
            return COLOR_NEUTRAL;
        }
    }

    /**
     * Shared by receiveSync, onRenderGui and clear. findEntry scans it linearly, so it holds at
     * most one entry per entity id as long as only receiveSync adds to it.
     */
    private static final List<SoundEntry> SOUND_ENTRIES = new ArrayList<>();

    // Entity type color constants
    private static final int COLOR_HOSTILE = 0xFFFF4444;
    private static final int COLOR_PASSIVE = 0xFF44FF44;
    private static final int COLOR_NEUTRAL = 0xFFFFFF44;
    private static final int COLOR_PLAYER  = 0xFF4444FF;

    // Radar appearance constants
    private static final int COLOR_BG = 0xCC1A1625;
    private static final int COLOR_BORDER = 0xFF4A3461;
    private static final int BASE_RADAR_SIZE = 100;

    private static final ResourceLocation PLAYER_ARROW_TEXTURE =
        new ResourceLocation("aldeto", "textures/gui/map/player_arrow.png");

    /**
     * Alpha falls linearly from 1.0 at age 0 and reaches its 0.1 floor at age 72 (1 - 72/80). The
     * dot then stays faint until its age passes REMOVE_TICKS.
     */
    private static final long FADE_TICKS = 80;
    private static final long REMOVE_TICKS = 160;

    /**
     * Ignored while the skill is off or no level is loaded. An existing entry gets a new
     * position and lastSeenTime; its type and hostility keep their first values.
     */
    public static void receiveSync(List<AudioRadarSyncPacket.SoundSourceData> sounds, long serverTick) {
        if (!AuditoryExpansionHandler.isActive()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Staleness is measured against the client level's game time; the serverTick argument is
        // not read in this method.
        long gameTime = mc.f_91073_.m_46467_();

        for (AudioRadarSyncPacket.SoundSourceData sd : sounds) {
            Vec3 pos = new Vec3(sd.x, sd.y, sd.z);
            SoundEntry entry = findEntry(sd.entityId);
            if (entry != null) {
                entry.position = pos;
                entry.lastSeenTime = sd.lastSeenTime;
            } else {
                SOUND_ENTRIES.add(new SoundEntry(sd.entityId, pos, sd.entityType, sd.isHostile, sd.lastSeenTime));
            }
        }

        // Remove stale entries
        SOUND_ENTRIES.removeIf(e -> gameTime - e.lastSeenTime > REMOVE_TICKS);
    }

    private static SoundEntry findEntry(int entityId) {
        for (SoundEntry e : SOUND_ENTRIES) {
            if (e.entityId == entityId) return e;
        }
        return null;
    }

    public static void clear() {
        SOUND_ENTRIES.clear();
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiOverlayEvent.Post event) {
        // Acts only on the post event of the hotbar overlay, so the radar is drawn once per HUD
        // pass and on top of the hotbar.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;

        // Turning the skill off wipes all tracked entries here, so after reactivation the radar
        // starts empty.
        if (!AuditoryExpansionHandler.isActive()) {
            if (!SOUND_ENTRIES.isEmpty()) {
                SOUND_ENTRIES.clear();
            }
            return;
        }

        long gameTime = mc.f_91073_.m_46467_();
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        // A configured width below 10 falls back to BASE_RADAR_SIZE. A negative X or Y anchors the
        // radar 10 px from the right or bottom edge, e.g. a 480x270 screen with size 100 puts it
        // at (370, 160).
        int radarSize = ModSettings.hudAudioRadarW >= 10 ? ModSettings.hudAudioRadarW : BASE_RADAR_SIZE;
        int radarX = ModSettings.hudAudioRadarX >= 0 ? ModSettings.hudAudioRadarX : (screenWidth - radarSize - 10);
        int radarY = ModSettings.hudAudioRadarY >= 0 ? ModSettings.hudAudioRadarY : (screenHeight - radarSize - 10);

        GuiGraphics guiGraphics = event.getGuiGraphics();

        int centerX = radarX + radarSize / 2;
        int centerY = radarY + radarSize / 2;
        // Leaves a 4 px margin inside the square, so size 100 gives a 46 px plotting radius.
        int radius = radarSize / 2 - 4;

        guiGraphics.m_280509_(radarX, radarY, radarX + radarSize, radarY + radarSize, COLOR_BG);
        drawRectBorder(guiGraphics, radarX, radarY, radarSize, radarSize, COLOR_BORDER);
        guiGraphics.m_280137_(mc.f_91062_, "AUDIO RADAR", centerX, radarY + 3, -1);

        drawPlayerArrow(guiGraphics, centerX, centerY, mc);

        for (SoundEntry entry : SOUND_ENTRIES) {
            double dx = entry.position.f_82479_ - mc.f_91074_.m_20185_();
            double dz = entry.position.f_82481_ - mc.f_91074_.m_20189_();
            double maxDist = AuditoryExpansionHandler.getRadius();
            // A non-positive radius from the handler falls back to 48 blocks, which keeps the
            // division by maxDist below from using zero.
            if (maxDist <= 0) maxDist = 48;
            double dist = Math.sqrt(dx * dx + dz * dz);
            // Sources beyond the range are skipped, not pinned to the edge. Only horizontal X/Z
            // distance counts; height is ignored.
            if (dist > maxDist) continue;

            // The map keeps fixed world axes: +X plots to the right and +Z plots upward, because
            // sin(atan2(-dz, dx)) equals -dz/dist. Example: dx 0, dz 24, range 48 and radius 46
            // give a dot 23 px above the centre.
            double angle = Math.atan2(-dz, dx);
            double displayDist = Math.min(dist / maxDist, 1.0) * radius;
            int dotX = centerX + (int) (Math.cos(angle) * displayDist);
            int dotY = centerY + (int) (Math.sin(angle) * displayDist);

            long age = gameTime - entry.lastSeenTime;
            float alpha = Math.max(0.1f, 1.0f - (float) age / FADE_TICKS);

            int color = entry.getColor();
            // Replaces the colour's own alpha byte with the faded alpha, e.g. age 40 gives alpha
            // 0.5 and (int)(0.5*255) = 127 in the top byte.
            int finalColor = ((int) (alpha * 255) << 24) | (color & 0xFFFFFF);
            // Fills a 5x5 square spanning dot-2 to dot+3.
            guiGraphics.m_280509_(dotX - 2, dotY - 2, dotX + 3, dotY + 3, finalColor);
        }

        // Pruning here as well lets dots expire even when no sync packets arrive.
        SOUND_ENTRIES.removeIf(e -> gameTime - e.lastSeenTime > REMOVE_TICKS);

        float range = AuditoryExpansionHandler.getRadius();
        // Truncates the handler radius to an int for the label; the 48-block plotting fallback is
        // not applied to it.
        int rangeText = (int) range;
        guiGraphics.m_280137_(mc.f_91062_, "Range: " + rangeText, centerX, radarY + radarSize - 10, 0xFFCCCCCC);
    }

    /**
     * Translates to the radar centre, rotates by 180 - yaw degrees, then offsets by half the 12 px
     * size so the texture turns about its middle. The pose calls at the start and end enclose this
     * transform so later HUD drawing is not affected.
     */
    private static void drawPlayerArrow(GuiGraphics guiGraphics, float centerX, float centerY, Minecraft mc) {
        if (mc.f_91074_ == null) return;
        float yaw = mc.f_91074_.m_146908_();

        float drawSize = 12.0f;

        PoseStack pose = guiGraphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(centerX, centerY, 0.0f);
        pose.m_252781_(Axis.f_252403_.m_252977_(180.0f - yaw));
        pose.m_252880_(-drawSize / 2.0f, -drawSize / 2.0f, 0.0f);

        guiGraphics.m_280163_(PLAYER_ARROW_TEXTURE, 0, 0, 0.0f, 0.0f,
            (int) drawSize, (int) drawSize, (int) drawSize, (int) drawSize);

        pose.m_85849_();
    }

    /**
     * Draws four 1 px fills along the inside edge of the rectangle. Corner pixels are filled
     * twice, which only shows with translucent colours.
     */
    private static void drawRectBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }
}
