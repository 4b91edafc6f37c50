/*
 * A passive Perception skill that records teleport positions per dimension in one static map. It
 * shows recent positions as particles to players who have the skill enabled and stand close
 * enough. registerTeleport stamps a position with System.currentTimeMillis. tickPlayers, called
 * per ServerPlayer, walks the entries for that player's dimension and spawns one particle per
 * trace no older than 30 seconds and within getRange of the player. onToggle applies the same
 * Detection exclusion as the sibling Perception skills. onTick takes 1 MP per second, grants
 * experience and tells the player when MP runs out.
 */
package com.aldeto.mod.core.skill.impl.perception;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class SpacePerceptionSkill extends Skill {

    private static final double RANGE_BASE = 10.0;
    /**
     * Makes Lv10 land exactly on 30: 10 + 9 × 20/9 = 30. Lv4 gives 10 + 3 × 2.22 ≈ 16.7.
     */
    private static final double RANGE_PER_LEVEL = 20.0 / 9.0; // ≈2.22

    // 传送痕迹保存时间：30秒（600 ticks）
    private static final long TRACE_DURATION_MS = 30 * 1000L;

    // 存储传送痕迹位置（按维度分组）
    private static final Map<ResourceKey<Level>, Map<BlockPos, Long>> teleportTraces = new ConcurrentHashMap<>();

    public SpacePerceptionSkill() {
        super(
                "space_perception",
                "Space Perception",
                new ResourceLocation("aldeto", "textures/gui/skills/space_perception.png"),
                SkillType.PASSIVE,
                false,
                "Perception"
        );
    }

    public static double getRange(int level) {
        // Level 0 and Lv1 both give 10, because the level is clamped to at least 1 before the
        // steps are counted.
        return RANGE_BASE + RANGE_PER_LEVEL * (Math.max(1, level) - 1);
    }

    /**
     * The size factor is 0.5 plus half the larger of owner.m_20205_() and owner.m_20206_(), and a
     * null owner keeps the plain range. For example, a larger value of 2.0 gives a factor of 1.5,
     * so Lv1's 10 blocks become 15. tickPlayers does not use this overload.
     */
    public static double getRange(int level, Entity owner) {
        double baseRange = getRange(level);
        if (owner == null) return baseRange;
        double ownerSize = Math.max(owner.m_20205_(), owner.m_20206_()) / 2.0;
        double sizeFactor = 0.5 + ownerSize;
        return baseRange * sizeFactor;
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        // 互斥检查：Perception 选择技能不能与 Detection 同时启用
        SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
            SkillInstance detection = spiderData.getSkillInstance("detection");

            // 如果尝试启用但 Detection 已经启用，拒绝操作
            if (active && detection != null && detection.isEnabled()) {
                if (instance != null) {
                    instance.setEnabled(false);
                }
                if (player instanceof ServerPlayer sp) {
                    sp.m_5661_(
                            Component.m_237113_("§cCannot enable Space Perception while Detection is active!"),
                            true
                    );
                }
                return;
            }

            // 通知 PlayerSpiderData 更新其他 Perception 技能
            spiderData.onPerceptionSkillToggled(active);
        });
    }
    /**
     * 记录传送痕迹
     */
    public static void registerTeleport(Level level, BlockPos pos) {
        // A trace is stored only when level.f_46443_ is false. The key is pos.m_7949_(), so a
        // later call that yields an equal key overwrites the timestamp instead of adding an entry,
        // which restarts that trace's 30-second window.
        if (level.f_46443_) return;

        ResourceKey<Level> dim = level.m_46472_();
        // Creates the dimension's inner ConcurrentHashMap on first use. Concurrent maps at both
        // levels let tickPlayers iterate while registerTeleport adds entries, without a
        // ConcurrentModificationException.
        teleportTraces.computeIfAbsent(dim, k -> new ConcurrentHashMap<>());
        teleportTraces.get(dim).put(pos.m_7949_(), System.currentTimeMillis());
    }

    /**
     * 获取传送痕迹数据
     */
    public static Map<ResourceKey<Level>, Map<BlockPos, Long>> getTeleportTraces() {
        // Returns the static map itself rather than a copy, so any change a caller makes is seen
        // by registerTeleport and tickPlayers.
        return teleportTraces;
    }

    /**
     * 获取痕迹持续时间
     */
    public static long getTraceDurationMs() {
        // 30000 ms. Ages compared against it must come from System.currentTimeMillis, the clock
        // registerTeleport stamps with, not from tick counts.
        return TRACE_DURATION_MS;
    }

    /**
     * 服务端Tick时处理传送痕迹粒子
     */
    public static void tickPlayers(ServerPlayer player) {
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
            SkillInstance skill = spiderData.getSkillInstance("space_perception");

            if (skill == null || !skill.isEnabled()) return;

            // Uses the instance's stored level and the size-free getRange overload, so the radius
            // ignores the player's dimensions: Lv1 shows traces within 10 blocks and Lv10 within
            // 30.
            int level = skill.getLevel();
            double radius = getRange(level);
            BlockPos playerPos = player.m_20183_();

            // 检查传送痕迹
            ResourceKey<Level> dim = player.m_9236_().m_46472_();
            Map<BlockPos, Long> dimTraces = teleportTraces.get(dim);
            // A dimension that has never had a trace, or whose map is empty, ends the pass before
            // the time is read or any particle is spawned.
            if (dimTraces == null || dimTraces.isEmpty()) return;

            // Read once per pass, so every trace in this call is aged against the same instant.
            long now = System.currentTimeMillis();

            // 渲染范围内的传送痕迹给这个玩家
            for (Map.Entry<BlockPos, Long> entry : dimTraces.entrySet()) {
                // Each trace that passes both the age and range tests gets one
                // ParticleTypes.f_123760_ particle through m_8624_ with this player as the first
                // argument. The x and z values are the block coordinates plus a random m_188500_()
                // value, and y is raised by 0.5 plus half such a value.
                BlockPos tracePos = entry.getKey();

                // 超过持续时间，跳过
                if (now - entry.getValue() > TRACE_DURATION_MS) {
                    // Skips only ages strictly greater than 30000 ms, so a trace exactly 30000 ms
                    // old still shows. Expired entries are passed over here, not removed from the
                    // map.
                    continue;
                }

                // 检查范围
                if (playerPos.m_123314_(tracePos, radius)) {
                    // 向这个玩家渲染粒子
                    ((ServerLevel)player.m_9236_())
                            .m_8624_(player, ParticleTypes.f_123760_, false,
                                    tracePos.m_123341_() + player.m_9236_().m_213780_().m_188500_(),
                                    tracePos.m_123342_() + 0.5 + player.m_9236_().m_213780_().m_188500_() * 0.5,
                                    tracePos.m_123343_() + player.m_9236_().m_213780_().m_188500_(),
                                    1, 0.05, 0.1, 0.05, 0.0);
                }
            }
        });
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
            // Unlike tickPlayers, experience here is scaled by the level parameter rather than the
            // instance's stored level.
            SkillInstance instance = spiderData.getSkillInstance("space_perception");

            if (instance == null || !instance.isEnabled()) {
                return;
            }

            // 每秒消耗 1 MP
            if (player.m_9236_().m_46467_() % 20 == 0) {
                // When consumeMP(1) fails, the skill is switched off and a warning goes to the
                // player; the sibling Perception skills switch off silently. The return then skips
                // experience for that second.
                if (!spiderData.consumeMP(1)) {
                    instance.setEnabled(false);
                    player.m_5661_(
                            Component.m_237113_("§cSpace Perception: Not enough MP!"),
                            true
                    );
                    return;
                }

                // 经验获取
                float baseGain = getBaseGain();

                // Ruler of Sloth 头衔：+10%
                if (spiderData.hasTitle("Ruler of Sloth")) {
                    baseGain *= 1.1f;
                }

                // Lv1 gives 3 / 1.1 ≈ 2.73, which truncates to 2, and Lv10 gives 1.5, which
                // truncates to 1. The 1.1 title multiplier lifts Lv10 only to 1.65, which still
                // truncates to 1.
                float levelFactor = 1.0f / (1.0f + level * 0.1f);
                instance.addExperience((int)(baseGain * levelFactor), player);
            }
        });
    }

    @Override
    public int getCooldown(int level) {
        // No cooldown and no per-use MP; the only charge is the per-second drain in onTick.
        return 0;
    }

    @Override
    public int getMpCost() {
        return 0;
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public float getBaseGain() {
        return 3f;
    }

    @Override
    public float getBaseExp() {
        return 45f;
    }

    @Override
    public float getGrowthRate() {
        return 1.35f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.4f;
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;
    }

    @Override
    public String getDescription() {
        return "Space itself remembers those who violate its fabric. When beings step between dimensions, leaving wounds in the ether, this sense marks the violation — distortions in reality shimmer with ghostly light, betraying those who think themselves hidden.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: Detects teleport traces (portal particles) within range",
                "  • Range: 10 blocks at Lv1, up to 30 blocks at Lv10",
                "  • Formula: 10 + (level - 1) × 2.22 blocks",
                "  • Trace Duration: 30 seconds",
                "  • MP Cost: 1 per second while active",
                "",
                "EXP Sources: Tick-based while active",
                "  • baseGain = 3",
                "  • levelFactor = 1 / (1 + level × 0.1)",
                "  • EXP per second = baseGain × levelFactor",
                "  • Title Bonus: +10% EXP (Ruler of Sloth)",
                "",
                "Note: Cannot be enabled while Detection is active"
        );
    }
}
