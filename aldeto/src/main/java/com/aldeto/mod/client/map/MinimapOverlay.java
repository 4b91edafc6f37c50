/*
 * Draws the HUD minimap each frame from the texture held by MapTextureManager. It crops a
 * displaySize-square window of that texture around the player's offset from the texture centre,
 * clamped to the texture edges. On top it layers mob dots, waypoint diamonds, a rotated arrow, a
 * one-pixel border and a coordinate line. Mob dots come from trackedMobs, a map from entity id to
 * last known position and expiry tick. updateTrackedMobs refreshes the positions on every frame
 * and rescans once per new value of the tick counter. Each draw helper repeats render's crop
 * calculation, so markers and the map pixels under them share one mapping from world to screen.
 */
package com.aldeto.mod.client.map;

import com.aldeto.mod.core.skill.impl.perception.MemorySkill;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * 小地图 HUD 叠加层
 * <p>
 * 在屏幕指定位置渲染地图纹理 + 玩家位置 + 坐标。
 */
public class MinimapOverlay {

    /**
     * Shared with MinimapManager. Its texture location, centre and size are read again on every
     * frame.
     */
    private final MapTextureManager textureManager;

    // 玩家箭头纹理
    private static final ResourceLocation PLAYER_ARROW_TEXTURE =
            new ResourceLocation("aldeto", "textures/gui/map/player_arrow.png");

    // 下界位置箭头（下界中始终使用此箭头）
    private static final ResourceLocation NETHER_PLAYER_ARROW_TEXTURE =
            new ResourceLocation("aldeto", "textures/gui/map/nether_player_arrow.png");

    // 已追踪的实体（用于动态怪物外观）
    // 敌对与非敌对生物使用不同颜色；记录过期 tick 用于动态时间范围
    private final Map<Integer, TrackedMob> trackedMobs = new HashMap<>();
    /**
     * Counter value at the last full scan. -1 makes the first call differ from any non-negative
     * counter.
     */
    private int lastTrackingUpdateTick = -1;

    /**
     * 追踪过的生物记录
     */
    private static class TrackedMob {
        /**
         * Refreshed each frame while the id still resolves to a live LivingEntity; otherwise it
         * stays where the mob was last seen until it expires.
         */
        double worldX, worldZ;
        int expiryTick; // 过期 tick（客户端绝对 tick）
        boolean hostile;

        TrackedMob(double x, double z, int expiryTick, boolean hostile) {
            this.worldX = x;
            this.worldZ = z;
            this.expiryTick = expiryTick;
            this.hostile = hostile;
        }
    }

    public MinimapOverlay(MapTextureManager textureManager) {
        this.textureManager = textureManager;
    }

    /**
     * 渲染小地图叠加层到屏幕
     *
     * @param guiGraphics 渲染上下文
     * @param partialTick 分数帧的 tick
     */
    public void render(GuiGraphics guiGraphics, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        ResourceLocation texture = textureManager.getTextureLocation();
        // Before the texture exists nothing is drawn at all, not even the border or the
        // coordinates.
        if (texture == null) return;

        MinimapSettings settings = MinimapSettings.getInstance();

        // ===== 屏幕尺寸 =====
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        int displaySize = settings.getSize(); // 显示大小（像素）
        int posX = settings.getPixelX(screenWidth);
        int posY = settings.getPixelY(screenHeight);

        // ===== 当前玩家在世界坐标中的位置 =====
        double playerX = mc.f_91074_.m_20185_();
        double playerZ = mc.f_91074_.m_20189_();

        // 玩家相对于地图中心的位移（世界坐标）
        double dx = playerX - textureManager.getCenterX();
        double dz = playerZ - textureManager.getCenterZ();

        // ===== 计算纹理坐标（UV）=====
        // 纹理像素空间中的中心
        int texSize = textureManager.getTextureSize();
        int texCenter = texSize / 2;

        // 从中心偏移到像素空间
        int texX = texCenter - displaySize / 2 + (int) Math.floor(dx);
        // Example: texSize 256, displaySize 100, dx 10.7 gives texX = 128 - 50 + 10 = 88. The
        // window covers columns 88 to 187, and the player's column 138 lies at its middle.
        int texY = texCenter - displaySize / 2 + (int) Math.floor(dz);

        // 限制范围
        texX = Math.max(0, Math.min(texSize - displaySize, texX));
        // Keeps the window inside the texture. With texSize 256 and displaySize 100, texX can
        // range from 0 to 156; dx 100 would give 178, which is clamped to 156.
        texY = Math.max(0, Math.min(texSize - displaySize, texY));

        // ===== 绑定纹理并渲染 =====
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1, 1, 1, 1);

        PoseStack pose = guiGraphics.m_280168_();
        // The pose is pushed here and popped after the arrow, so the map blit and every marker
        // share one pose level.
        pose.m_85836_();

        // blit(texture, x, y, u, v, width, height, textureWidth, textureHeight)
        guiGraphics.m_280163_(
                texture,
                posX, posY,
                texX, texY,
                displaySize, displaySize,
                texSize, texSize
        );

        // ===== 怪物点（动态外观，不使用盖印） =====
        MinimapManager mgr = MinimapManager.getInstance();
        // Whatever the last tick stored; it is never recomputed during rendering.
        int memoryLevel = mgr.getMemoryLevel();
        if (memoryLevel > 0) {
            // 更新追踪的实体
            updateTrackedMobs(mc, memoryLevel);

            // 绘制怪物点（在箭头之前，使箭头显示在最顶层）
            drawMobDots(guiGraphics, posX, posY, displaySize, displaySize, playerX, playerZ);
        }

        // ===== 绘制 Waypoint 标记 =====
        drawWaypointMarkers(guiGraphics, posX, posY, displaySize, displaySize, playerX, playerZ);

        // ===== 绘制玩家箭头 =====
        // 小地图中心即为玩家位置（因为地图以玩家为中心）
        drawPlayerArrow(guiGraphics, mc, posX, posY, displaySize / 2);

        pose.m_85849_();

        // ===== 绘制边框 =====
        int borderPadding = 1;
        int bx = posX - borderPadding;
        int by = posY - borderPadding;
        // With size 100 the border is a 102-pixel square that starts one pixel up and left of the
        // map.
        int bw = displaySize + borderPadding * 2;
        int bh = displaySize + borderPadding * 2;

        // 边框（深灰色，半透明）
        guiGraphics.m_280509_(bx, by, bx + bw, by + 1, 0xCC111111);
        guiGraphics.m_280509_(bx, by + bh - 1, bx + bw, by + bh, 0xCC111111);
        // The side strips run from by + 1 to by + bh - 1, so the corners are not filled twice. A
        // second fill would blend the translucent 0xCC colour over itself.
        guiGraphics.m_280509_(bx, by + 1, bx + 1, by + bh - 1, 0xCC111111);
        guiGraphics.m_280509_(bx + bw - 1, by + 1, bx + bw, by + bh - 1, 0xCC111111);

        // ===== 绘制坐标文本 =====
        int px = Mth.m_14107_(playerX);
        int py = Mth.m_14107_(mc.f_91074_.m_20186_());
        int pz = Mth.m_14107_(playerZ);
        // Drawn 2 pixels below the map's bottom edge, aligned with its left edge.
        String coordText = px + ", " + py + ", " + pz;

        guiGraphics.m_280056_(
                mc.f_91062_,
                coordText,
                posX,
                posY + displaySize + 2,
                0xFFAAAAAA,
                false
        );

        // 恢复着色器颜色，避免污染后续的 GUI 渲染
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /** 更新追踪的怪物列表：更新已知怪物位置、清理过期条目（保留最近搜索范围内的） */
    private void updateTrackedMobs(Minecraft mc, int memoryLevel) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        int currentTick = mc.f_91074_.f_19797_; // 客户端玩家的 tick 计数器
        // A new client player (respawn or dimension change) restarts the counter, so older records no longer apply.
        if (currentTick < lastTrackingUpdateTick) {
            trackedMobs.clear();
        }
        // All three limits are derived afresh from memoryLevel on each call.
        int maxMobs = MemorySkill.getMaxTrackedMobs(memoryLevel);
        int detectionRadius = MemorySkill.getMobDetectionRadius(memoryLevel);
        int memoryTicks = MemorySkill.getMobMemoryTicks(memoryLevel);

        // ① 始终更新已知怪物位置（无论全景扫描是否触发）

        for (Iterator<Map.Entry<Integer, TrackedMob>> posIt = trackedMobs.entrySet().iterator(); posIt.hasNext(); ) {
            // Runs every rendered frame, so dots follow their entities between scans. Ids that no
            // longer resolve to a live LivingEntity keep their last position.
            Map.Entry<Integer, TrackedMob> entry = posIt.next();
            Entity entity = mc.f_91073_.m_6815_(entry.getKey());
            if (entity instanceof LivingEntity living && living.m_6084_()) {
                entry.getValue().worldX = living.m_20185_();
                entry.getValue().worldZ = living.m_20189_();
            }
        }

        // ② 仅在新 tick 执行一次全景扫描
        if (currentTick == lastTrackingUpdateTick) return;
        // Set before scanning, so later frames with the same counter value return at the check
        // above.
        lastTrackingUpdateTick = currentTick;

        // ③ 全景扫描：添加新生物
        int scanRadius = detectionRadius + 4;
        // The box grows out from the bounding box, so its corners reach beyond the radius.
        // Example: detectionRadius 16 gives scanRadius 20, and only entities with distSq <= 400
        // are kept below.
        AABB searchBox = mc.f_91074_.m_20191_().m_82400_(scanRadius);

        List<LivingEntity> nearby = mc.f_91073_.m_6443_(LivingEntity.class, searchBox,
            e -> e != mc.f_91074_ && e.m_6084_());

        for (LivingEntity entity : nearby) {
            double distSq = entity.m_20280_(mc.f_91074_);
            if (distSq > (double) scanRadius * scanRadius) continue;

            int id = entity.m_19879_();
            boolean hostile = isHostile(entity);
            // Re-adding an id replaces its record and pushes expiry to currentTick + memoryTicks.
            // A mob seen on every scan never expires, while one that leaves range lingers.
            // Example: memoryTicks 100 and last seen at 500 means removal at the first scan at 600
            // or later.
            trackedMobs.put(id, new TrackedMob(entity.m_20185_(), entity.m_20189_(), currentTick + memoryTicks, hostile));
        }

        // ④ 移除过期条目（仅时间判断，位置无关）
        for (Iterator<Map.Entry<Integer, TrackedMob>> it = trackedMobs.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, TrackedMob> entry = it.next();
            TrackedMob mob = entry.getValue();
            // Uses >=, so with memoryTicks 0 an entry is removed in the same scan that added it.
            if (currentTick >= mob.expiryTick) {
                it.remove();
            }
        }

        // ⑤ 若超过最大数量，裁剪到最大数量（移除最早的过期记录）
        if (trackedMobs.size() > maxMobs) {
            // Ascending sort drops the entries closest to expiry. Example: maxMobs 3 with 5
            // entries removes the 2 smallest expiryTick values. toList collects the keys first, so
            // the map is not changed while it is being streamed.
            trackedMobs.entrySet().stream()
                .sorted((a, b) -> Integer.compare(a.getValue().expiryTick, b.getValue().expiryTick))
                .limit(trackedMobs.size() - maxMobs)
                .map(Map.Entry::getKey)
                .toList()
                .forEach(trackedMobs::remove);
        }
    }

    /** 在小地图中以动态颜色绘制生物位置点 */
    private void drawMobDots(GuiGraphics guiGraphics,
                             int posX, int posY, int visibleW, int visibleH,
                             double playerX, double playerZ) {

        // Same crop as render, so each dot sits over the matching map pixel.
        double centerX = textureManager.getCenterX();
        double centerZ = textureManager.getCenterZ();
        double dx = playerX - centerX;
        double dz = playerZ - centerZ;

        int texSize = textureManager.getTextureSize();
        int texCenter = texSize / 2;
        int texX = Math.max(0, Math.min(texSize - visibleW, texCenter - visibleW / 2 + (int) Math.floor(dx)));
        int texY = Math.max(0, Math.min(texSize - visibleH, texCenter - visibleH / 2 + (int) Math.floor(dz)));

        for (TrackedMob mob : trackedMobs.values()) {
            // Example: centre pixel 128, texX 88, mob 30.2 blocks east of the centre gives pixel
            // 158, so localX = posX + 70.
            int mobPixelX = texCenter + (int) Math.floor(mob.worldX - centerX);
            int mobPixelY = texCenter + (int) Math.floor(mob.worldZ - centerZ);

            int localX = posX + (mobPixelX - texX);
            int localY = posY + (mobPixelY - texY);

            // The test uses the dot's centre pixel, so the 3x3 square can spill one pixel past the
            // map edge.
            if (localX >= posX && localX < posX + visibleW
                    && localY >= posY && localY < posY + visibleH) {
                // 生物点：非敌对=绿色，敌对=红色（不使用盖印，而是动态颜色）
                int color;
                if (mob.hostile) {
                    color = 0xFFFF4444; // 红色 - 敌对
                } else {
                    color = 0xFF44FF44; // 绿色 - 普通
                }
                // Filling from -1 to +2 (end exclusive) gives a 3x3 square centred on the point.
                guiGraphics.m_280509_(localX - 1, localY - 1, localX + 2, localY + 2, color);
            }
        }
    }

    /** 小地图中心的玩家圆点 */
    private void drawPlayerDot(GuiGraphics guiGraphics, int posX, int posY, int halfD) {
        // With dotSize 2 this draws a 4x4 cyan square from centre - 2 to centre + 2, then a 2x2
        // white core.
        float centerX = posX + halfD;
        float centerY = posY + halfD;

        // 绘制一个青色点
        int dotSize = 2;
        int color = 0xFF00FFFF; // 青色
        guiGraphics.m_280509_((int) centerX - dotSize, (int) centerY - dotSize,
                         (int) centerX + dotSize, (int) centerY + dotSize,
                         color);

        // 中心绘制白色内点使点更清晰
        guiGraphics.m_280509_((int) centerX - dotSize / 2, (int) centerY - dotSize / 2,
                         (int) centerX + dotSize / 2, (int) centerY + dotSize / 2,
                         0xFFFFFFFF);
    }

    /**
     * 渲染玩家箭头
     * 箭头位于小地图中心，旋转角度对齐玩家朝向与 Minecraft 渲染方向相反
     */
    private void drawPlayerArrow(GuiGraphics guiGraphics, Minecraft mc,
                                 int posX, int posY, int halfD) {
        if (mc.f_91074_ == null) return;

        // The arrow is pinned to the map square's centre, not to the player's pixel in the cropped
        // window.
        float centerX = posX + halfD;
        float centerY = posY + halfD;
        float yaw = mc.f_91074_.m_146908_();

        float drawSize = 12.0f;

        // 下界中使用单独的箭头区分
        ResourceLocation arrowTexture = (isInNether(mc))
                ? NETHER_PLAYER_ARROW_TEXTURE
                : PLAYER_ARROW_TEXTURE;

        // 使用 PoseStack 旋转渲染箭头纹理（纹理朝北，MC yaw 朝南=0，向右旋转）
        PoseStack pose = guiGraphics.m_280168_();
        pose.m_85836_();
        // Order matters: move to the centre, rotate by yaw - 180, then shift back by half of
        // drawSize so the 12-pixel texture turns about its own middle.
        pose.m_252880_(centerX, centerY, 0);
        pose.m_252781_(Axis.f_252403_.m_252977_(yaw - 180));
        pose.m_252880_(-drawSize / 2f, -drawSize / 2f, 0);

        guiGraphics.m_280163_(
                arrowTexture,
                0, 0,
                0, 0,
                (int) drawSize, (int) drawSize,
                (int) drawSize, (int) drawSize
        );

        pose.m_85849_();
    }

    /** 当前是否在下界维度 */
    private boolean isInNether(Minecraft mc) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) return false;
        return mc.f_91073_.m_46472_() == Level.f_46429_;
    }

    /**
     * 在小地图上绘制所有 Waypoint 标记（菱形）
     */
    private void drawWaypointMarkers(GuiGraphics guiGraphics,
                                     int posX, int posY, int displaySize, int displaySizeH,
                                     double playerX, double playerZ) {
        // An empty list returns before any crop math is done.
        List<WaypointManager.WaypointEntry> waypoints = WaypointManager.getWaypoints();
        if (waypoints.isEmpty()) return;

        double centerX = textureManager.getCenterX();
        double centerZ = textureManager.getCenterZ();
        int texSize = textureManager.getTextureSize();
        int texCenter = texSize / 2;

        // 视口原点（地图裁剪区域）
        double dx = playerX - centerX;
        double dz = playerZ - centerZ;
        // Same clamp as render. Width and height are passed separately but both receive
        // displaySize.
        int texX = Math.max(0, Math.min(texSize - displaySize, texCenter - displaySize / 2 + (int) Math.floor(dx)));
        int texY = Math.max(0, Math.min(texSize - displaySizeH, texCenter - displaySizeH / 2 + (int) Math.floor(dz)));

        for (WaypointManager.WaypointEntry wp : waypoints) {
            // Waypoint 在纹理像素空间中的位置
            int wpTexX = texCenter + (int) Math.floor(wp.x - centerX);
            int wpTexY = texCenter + (int) Math.floor(wp.z - centerZ);

            // 转换到屏幕坐标
            int localX = posX + (wpTexX - texX);
            int localY = posY + (wpTexY - texY);

            // 仅在小地图范围内渲染
            if (localX < posX || localX >= posX + displaySize
                    || localY < posY || localY >= posY + displaySizeH) continue;

            // OR-ing in 0xFF000000 forces the alpha byte to FF whatever the stored colour is.
            int color = wp.getColorARGB() | 0xFF000000; // 确保不透明
            int s = 3; // 半大小
            int w = 3; // 半宽度

            // 绘制垂直菱形形状：上半三角 + 下半三角
            // 上半（中心→上顶点）
            for (int row = 0; row < s; row++) {
                float t = (float) row / s;
                int rowW = (int) (t * w);
                guiGraphics.m_280509_(localX - rowW, localY - s + row,
                                 localX + rowW + 1, localY - s + row + 1, color);
            }
            // 下半（中心→下顶点）
            for (int row = 0; row < s; row++) {
                float t = 1.0f - (float) row / s;
                int rowW = (int) (t * w);
                guiGraphics.m_280509_(localX - rowW, localY + row,
                                 localX + rowW + 1, localY + row + 1, color);
            }
        }
    }

    /** 判断生物是否为敌对生物 */
    private boolean isHostile(LivingEntity entity) {
        // Only Monster instances are drawn red; everything else, including players, is green.
        if (entity instanceof Player) return false;
        return entity instanceof Monster;
    }
}
