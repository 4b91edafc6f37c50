/*
 * Keeps a client-side list of sound sources sent by the server and draws them each frame as
 * colored dots on a square radar, on top of the hotbar overlay. receiveSync merges packet data
 * into the shared static SOUND_ENTRIES list by entity id and converts server tick stamps to the
 * level's game time. onRenderGui reads the same list, fades each dot by its age, and drops entries
 * older than REMOVE_TICKS. Both paths prune the list, so entries expire even when no packets
 * arrive, and rendering empties the list whenever AuditoryExpansionHandler is inactive.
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
     * Shared by receiveSync and onRenderGui. receiveSync appends only when findEntry misses, so
     * each entityId appears at most once.
     */
    private static final List<SoundEntry> SOUND_ENTRIES = new ArrayList<>();

    private static final int COLOR_HOSTILE = 0xFFFF4444 ;

    private static final int COLOR_PASSIVE = 0xFF44FF44 ;

    private static final int COLOR_NEUTRAL = 0xFFFFFF44 ;

    private static final int COLOR_PLAYER = 0xFF4444FF ;

    private static final int COLOR_BG = 0xCC1A1625 ;

    private static final int COLOR_BORDER = 0xFF4A3461 ;

    /**
     * Used when the configured width is below 10. The radar is square, so this value is both its
     * width and its height.
     */
    private static final int BASE_RADAR_SIZE = 100 ;

    private static final ResourceLocation PLAYER_ARROW_TEXTURE =
            new ResourceLocation("aldeto", "textures/gui/map/player_arrow.png") ;

    private static final long FADE_TICKS = 80 ;  // 4 秒
    private static final long REMOVE_TICKS = 160 ;  // 8 秒后彻底移除

    /**
     * One tracked source. receiveSync overwrites position and lastSeenTime in place, while
     * entityType and isHostile keep the values from the first packet for that id.
     */
    public static class SoundEntry {
        public int entityId ;  // 实体 ID，用于更新位置
        public Vec3 position ;
        public String entityType ;
        public boolean isHostile ;
        public long lastSeenTime ;

        public SoundEntry(int entityId, Vec3 position, String entityType, boolean isHostile, long lastSeenTime) {
            this.entityId = entityId ;
            this.position = position ;
            this.entityType = entityType ;
            this.isHostile = isHostile ;
            this.lastSeenTime = lastSeenTime ;
        }

        /**
         * The color comes from entityType alone. Any other string, including null, falls through
         * to the neutral color.
         */
        public int getColor() {
            // 玩家优先识别
            if ("player".equals(entityType)) return COLOR_PLAYER ;
            if ("hostile".equals(entityType)) return COLOR_HOSTILE ;
            if ("passive".equals(entityType)) return COLOR_PASSIVE ;
            return COLOR_NEUTRAL ;
        }
    }

    /**
     * 接收服务端同步的声音数据（按 entityId 更新，实时刷新位置）
     */
    public static void receiveSync(List<AudioRadarSyncPacket.SoundSourceData> sounds, long serverTick) {
        if (!AuditoryExpansionHandler.isActive()) return ;

        Minecraft mc = Minecraft.m_91087_() ;
        if (mc.f_91073_ == null) return ;
        long gameTime = mc.f_91073_.m_46467_() ;
        // The server stamps sounds with its own tick counter (serverTick when sent); the stamps are
        // moved onto the level's game time, the clock the entries age by.
        long toGameTime = gameTime - serverTick ;

        // Sources missing from this packet are left untouched and expire only through the age
        // checks.
        for (AudioRadarSyncPacket.SoundSourceData sd : sounds) {
            Vec3 pos = new Vec3(sd.x, sd.y, sd.z) ;

            // 按 entityId 查找已有条目，只更新位置，不重建
            SoundEntry entry = findEntry(sd.entityId) ;
            if (entry != null) {
                // 更新现有实体的位置 + 时间
                entry.position = pos ;
                // Example: game time 1000, serverTick 5000 and a stamp of 4980 give lastSeenTime
                // 980, an age of 20 ticks, so the dot draws at alpha 0.75.
                entry.lastSeenTime = sd.lastSeenTime + toGameTime ;
            } else {
                // 新实体，创建条目
                SOUND_ENTRIES.add(new SoundEntry(sd.entityId, pos, sd.entityType, sd.isHostile, sd.lastSeenTime + toGameTime)) ;
            }
        }

        // 清理过期条目（超过 8 秒未更新）
        SOUND_ENTRIES.removeIf(e -> gameTime - e.lastSeenTime > REMOVE_TICKS) ;
    }

    /**
     * 按 entityId 查找已有条目
     */
    private static SoundEntry findEntry(int entityId) {
        // Returns the first match or null; receiveSync relies on null to decide that a new entry
        // must be created.
        for (SoundEntry entry : SOUND_ENTRIES) {
            if (entry.entityId == entityId) return entry ;
        }
        return null ;
    }

    /**
     * 清空雷达数据
     */
    public static void clear() {
        SOUND_ENTRIES.clear() ;
    }

    /**
     * 在 HOTBAR 后渲染声呐雷达
     */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiOverlayEvent.Post event) {
        // Runs only for the post event of the hotbar overlay, so the radar is drawn over it each
        // frame.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) return ;

        Minecraft mc = Minecraft.m_91087_() ;
        // Nothing is drawn without a local player or while the f_92062_ option flag is set.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return ;

        // While inactive the list is emptied, so sources from an earlier activation never
        // reappear.
        if (!AuditoryExpansionHandler.isActive()) {
            if (!SOUND_ENTRIES.isEmpty()) SOUND_ENTRIES.clear() ;
            return ;
        }

        long gameTime = mc.f_91073_.m_46467_() ;

        int screenWidth = mc.m_91268_().m_85445_() ;
        int screenHeight = mc.m_91268_().m_85446_() ;

        // Example: with no saved position, a width of 100 and a 427 px wide screen, radarX is 317.
        // A saved X of 0 puts the left edge at 213 instead, because saved values map -1..1 across
        // the screen.
        int radarSize = (ModSettings.hudAudioRadarW >= 10) ? ModSettings.hudAudioRadarW : BASE_RADAR_SIZE ;
        int radarX = Float.isNaN(ModSettings.hudAudioRadarX)
                ? screenWidth - radarSize - 10
                : (int)((ModSettings.hudAudioRadarX + 1f) * screenWidth / 2f) ;
        int radarY = Float.isNaN(ModSettings.hudAudioRadarY)
                ? screenHeight - radarSize - 10
                : (int)((ModSettings.hudAudioRadarY + 1f) * screenHeight / 2f) ;

        GuiGraphics guiGraphics = event.getGuiGraphics() ;

        int centerX = radarX + radarSize / 2 ;
        int centerY = radarY + radarSize / 2 ;
        // Dots land within this radius of the center. For size 100 that is 46 px, which leaves a 4
        // px margin inside the border.
        int radius = radarSize / 2 - 4 ;

        // 绘制背景和边框
        guiGraphics.m_280509_(radarX, radarY, radarX + radarSize, radarY + radarSize, COLOR_BG) ;
        drawRectBorder(guiGraphics, radarX, radarY, radarSize, radarSize, COLOR_BORDER) ;

        // 标题
        guiGraphics.m_280137_(mc.f_91062_, "AUDIO RADAR", centerX, radarY + 3, 0xFFFFFFFF) ;

        // 绘制玩家箭头（中心，旋转跟随视角）
        drawPlayerArrow(guiGraphics, centerX, centerY, mc) ;

        // 绘制声源点
        for (SoundEntry entry : SOUND_ENTRIES) {
            double dx = entry.position.f_82479_ - mc.f_91074_.m_20185_() ;
            double dz = entry.position.f_82481_ - mc.f_91074_.m_20189_() ;
            double maxDist = AuditoryExpansionHandler.getRadius() ;
            // A non-positive handler radius falls back to 48 blocks for scaling, but the bottom
            // label still prints the handler's value.
            if (maxDist <= 0) maxDist = 48.0 ;

            double dist = Math.sqrt(dx * dx + dz * dz) ;
            // Sources out of range are skipped but kept, so they show again if the player moves
            // closer.
            if (dist > maxDist) continue ;

            // Using -dz makes larger world z draw higher and larger x draw to the right. The map
            // does not turn with the player; only the arrow does. Example: with range 48 and
            // radius 46, dx 24 and dz 0 put the dot 23 px right of center.
            double angle = Math.atan2(-dz, dx) ;
            double displayDist = Math.min(dist / maxDist, 1.0) * radius ;

            int dotX = centerX + (int) (Math.cos(angle) * displayDist) ;
            int dotY = centerY + (int) (Math.sin(angle) * displayDist) ;

            long age = gameTime - entry.lastSeenTime ;
            // Fades linearly from full at age 0 down to the 0.1 floor, which it reaches at age 72,
            // so a dot stays faintly visible until its removal at 160.
            float alpha = Math.max(0.1f, 1.0f - (float) age / FADE_TICKS) ;

            int color = entry.getColor() ;
            // Keeps the RGB of the entity color and swaps in the faded alpha byte; alpha 0.5 gives
            // 0x7F.
            int finalColor = ((int)(alpha * 255) << 24) | (color & 0x00FFFFFF) ;

            // A 5 by 5 px square covering dotX-2 through dotX+2.
            guiGraphics.m_280509_(dotX - 2, dotY - 2, dotX + 3, dotY + 3, finalColor) ;
        }

        // 清理过期条目（超过 8 秒）
        SOUND_ENTRIES.removeIf(e -> gameTime - e.lastSeenTime > REMOVE_TICKS) ;

        // 底部：范围显示
        float range = AuditoryExpansionHandler.getRadius() ;
        guiGraphics.m_280137_(mc.f_91062_, "Range: " + (int) range, centerX, radarY + radarSize - 10, 0xFFCCCCCC) ;
    }

    /**
     * 绘制玩家朝向箭头（旋转跟随玩家视角）
     */
    private static void drawPlayerArrow(GuiGraphics guiGraphics, float centerX, float centerY, Minecraft mc) {
        if (mc.f_91074_ == null) return ;

        float yaw = mc.f_91074_.m_146908_() ;
        float drawSize = 12.0f ;

        PoseStack pose = guiGraphics.m_280168_() ;
        pose.m_85836_() ;
        // The transform moves to the center, rotates by -yaw, then offsets by -6 px on both axes,
        // so the 12 px texture turns about its own middle.
        pose.m_252880_(centerX, centerY, 0.0f) ;
        pose.m_252781_(Axis.f_252403_.m_252977_(-yaw)) ;
        pose.m_252880_(-drawSize / 2.0f, -drawSize / 2.0f, 0.0f) ;

        guiGraphics.m_280163_(
                PLAYER_ARROW_TEXTURE, 0, 0,
                0.0f, 0.0f,
                (int) drawSize, (int) drawSize,
                (int) drawSize, (int) drawSize
        ) ;

        pose.m_85849_() ;
    }


    /**
     * Draws four one-pixel strips along the edges. The side strips span the full height, so each
     * corner pixel is painted twice.
     */
    private static void drawRectBorder(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        graphics.m_280509_(x, y, x + w, y + 1, color) ;
        graphics.m_280509_(x, y + h - 1, x + w, y + h, color) ;
        graphics.m_280509_(x, y, x + 1, y + h, color) ;
        graphics.m_280509_(x + w - 1, y, x + w, y + h, color) ;
    }
}
