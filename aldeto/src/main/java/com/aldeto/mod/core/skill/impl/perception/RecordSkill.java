/*
 * An active Perception skill that, on activation, sends an OpenRecordBookPacket to the activating
 * ServerPlayer. While enabled, it grants experience on every 20th value of player.f_19797_. Unlike
 * the sibling Perception skills, onToggle sets the enabled flag directly, with no Detection check
 * and no group notification, and no MP is taken. The static getters map a level to fixed minimap,
 * mob-tracking and map limits, or to stepped waypoint and book-image limits. Each getter returns 0
 * for level 0 or below.
 */
package com.aldeto.mod.core.skill.impl.perception;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.OpenRecordBookPacket;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

/**
 * Record 技能 - 珍贵回忆
 *
 * - Active Mode: 点击时打开截图回忆（GUI）
 * - 开启时每秒获得经验
 */
public class RecordSkill extends Skill {

    public RecordSkill() {
        super(
                "record",
                "Record",
                new ResourceLocation("aldeto", "textures/gui/skills/record.png"),
                SkillType.ACTIVE,
                false,
                "Perception"
        );
    }

    // ==================== Getter 方法 ====================

    public static int getMinimapRadius(int level) {
        // Level 0 or below gives 0, and every level from 1 up, with no upper bound, gives the same
        // 10. The five getters below follow the same two-case pattern.
        if (level <= 0) return 0;
        return 10;              // 统一小地图半径10
    }

    public static int getMobMemoryTicks(int level) {
        if (level <= 0) return 0;
        return 300;             // 统一生物记忆15秒
    }

    public static int getMaxTrackedMobs(int level) {
        if (level <= 0) return 0;
        return 20;              // 统一最多跟踪20个生物
    }

    public static int getMobDetectionRadius(int level) {
        if (level <= 0) return 0;
        return 80;              // 统一80格检测半径
    }

    public static int getFullMapRadius(int level) {
        if (level <= 0) return 0;
        return 12;              // 统一完整地图范围12
    }

    public static int getRecentChunksRemembered(int level) {
        if (level <= 0) return 0;
        return 70;              // 统一记忆70个区块
    }

    public static int getMaxWaypoints(int level) {
        // The checks run from low to high, so the first bound not exceeded wins. Lv5 fails the ≤2
        // and ≤4 tests and returns 5. Any level from 10 up, including levels past getMaxLevel,
        // returns 10.
        if (level <= 0) return 0;
        // 按等级分段递增
        if (level <= 2) return 3;
        if (level <= 4) return 4;
        if (level <= 6) return 5;
        if (level <= 8) return 7;
        if (level <= 9) return 8;
        return 10;
    }

    /** 根据等级返回最大图片数量 (Lv1=3, Lv10=12) */
    public static int getMaxBookImages(int level) {
        // Same ladder as getMaxWaypoints but with different values in the middle rungs: Lv6
        // returns 6 images where waypoints give 5, and Lv9 returns 10 where waypoints give 8.
        if (level <= 0) return 0;
        if (level <= 2) return 3;
        if (level <= 4) return 4;
        if (level <= 6) return 6;
        if (level <= 8) return 8;
        if (level <= 9) return 10;
        return 12;
    }

    // ==================== 生命周期 ====================

    /**
     * Record 始终可从技能列表开关
     */
    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        return true;
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        // Applies the requested state as is. Calling this with a null instance throws, unlike
        // isToggleActive below, which treats null as inactive.
        instance.setEnabled(active);
    }

    @Override
    public boolean isToggleActive(Player player, SkillInstance instance) {
        return instance != null && instance.isEnabled();
    }

    /**
     * 每 Tick 调用，开启时每秒给经验
     */
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        // 每20 ticks（1秒）给予经验
        SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
            // Returns without experience when no "record" instance exists or it is disabled, so a
            // toggle that turns it off stops the gain on the next tick.
            SkillInstance instance = spiderData.getSkillInstance("record");

            if (instance == null || !instance.isEnabled()) return;
            // Timed by player.f_19797_ rather than the m_46467_() used by the other Perception
            // skills, and no MP is charged. The divisor grows by 0.12 per level. Lv1 gives 3 /
            // 1.12 ≈ 2.68, which truncates to 2, and Lv10 gives 3 / 2.2 ≈ 1.36, which truncates to
            // 1.
            if (player.f_19797_ % 20 == 0) {
                float baseGain = getBaseGain();
                float levelFactor = 1.0f / (1.0f + level * 0.12f);
                instance.addExperience((int)(baseGain * levelFactor), player);
            }
        });
    }

    /**
     * Active Mode: 点击时打开截图回忆 GUI
     */
    @Override
    public void onActivate(Player player, int modeIndex) {
        // The packet is sent only when f_46443_ is false and the player is a ServerPlayer. It is
        // addressed through PacketDistributor.PLAYER to that player, and in any other case
        // activation does nothing.
        if (!player.m_9236_().f_46443_ && player instanceof ServerPlayer sp) {
            // 打开回忆录 GUI
            NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp),
                    new OpenRecordBookPacket());
        }
    }

    @Override
    public int getCooldown(int level) {
        // The same 20 at every level; getBehavior presents it as 1 second.
        return 20;
    }

    @Override
    public int getBaseCost() {
        // Returns -1 where the sibling Perception skills return 100.
        return -1;
    }

    @Override
    public float getBaseGain() {
        return 3f;
    }

    @Override
    public float getBaseExp() {
        return 80f;
    }

    @Override
    public float getGrowthRate() {
        return 1.45f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.4f;
    }

    @Override
    public float getTypeModifier() {
        return 1.2f;
    }

    @Override
    public int getMaxLevel() {
        // Caps Record at 10, the level where getMaxWaypoints and getMaxBookImages reach their top
        // values of 10 and 12.
        return 10;
    }

    @Override
    public String getDescription() {
        return "Beyond mere memory lies the art of preservation. Every sight, every path, every forgotten corner of the world can be etched into an ever-growing chronicle. Mark your discoveries with waypoints upon your map, and capture images within your bound journal — a testament to your explorations that future generations may marvel at.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: Minimap (Memory Lv10) + waypoints + screenshot book",
                "  • Minimap: Always full 10-chunk radius (Memory Lv10 equivalent)",
                "  • Mob tracking: 15s memory, 20 max mobs, 80b detection radius",
                "  • Full map: 12-chunk radius (M key)",
                "",
                "Waypoint & Book Scaling:",
                "  • Waypoint limit: Lv1-2=3, Lv3-4=4, Lv5-6=5, Lv7-8=7, Lv9=8, Lv10=10",
                "  • Book image limit: Lv1-2=3, Lv3-4=4, Lv5-6=6, Lv7-8=8, Lv9=10, Lv10=12",
                "",
                "Active Use: Opens screenshot book GUI",
                "  • Cooldown: 1 second (20 ticks)",
                "",
                "EXP Sources: Tick-based while active",
                "  • baseGain = 3",
                "  • levelFactor = 1 / (1 + level × 0.12)",
                "  • EXP per second = baseGain × levelFactor"
        );
    }
}
