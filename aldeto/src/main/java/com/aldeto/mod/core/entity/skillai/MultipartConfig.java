/*
 * Static registry mapping an evolution ID to its segment count, segment spacing and a factory that
 * builds one body piece in a given Level. The static block fills it with two entries when the
 * class is first loaded. register simply puts into the map, so calling it again with an existing
 * ID replaces that entry. Each factory branches on isTail. True builds the tail entity and marks
 * it as the end segment, and false builds an ordinary body segment. Both branches call m_6210_ on
 * the new entity before returning it.
 */
package com.aldeto.mod.core.entity.skillai;

import com.aldeto.mod.core.entity.centipedes.CentipedeBodySegmentEntity;
import com.aldeto.mod.core.entity.centipedes.CentipedeTailEntity;
import com.aldeto.mod.core.entity.multipart.MultipartMonsterBody;
import com.aldeto.mod.core.entity.snakes.SnakeBodySegmentEntity;
import com.aldeto.mod.core.entity.snakes.SnakeTailEntity;
import com.aldeto.mod.data.MobRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * 多部位怪物演化注册表。
 * 在类加载时由静态块完成注册。
 *
 * 添加新多部位怪物：只需在 static 块中加一行 register(...)，无需其他改动。
 */
public final class MultipartConfig {

    /**
     * Keys are bare IDs such as "elroe_baladorado". It is a plain HashMap with no synchronization,
     * filled in the static block and by register.
     */
    private static final Map<String, Entry> REGISTRY = new HashMap<>();

    // ── 静态注册 ──────────────────────────────────────────────────────────────
    // 在此处集中声明所有多部位怪物。
    // 新增怪物时，在下方 static 块中加一行即可。
    static {
        // 深渊巨蛇
        register(
                "elroe_baladorado",
                10,
                1.2,
                (level, isTail) -> {
                    // A tail piece differs from a body piece only by its entity type and the
                    // setEndSegment(true) flag.
                    if (isTail) {
                        SnakeTailEntity tail = new SnakeTailEntity((EntityType) MobRegistry.SNAKE_TAIL.get(), level);
                        tail.setEndSegment(true);
                        tail.m_6210_();
                        return tail;
                    } else {
                        SnakeBodySegmentEntity body = new SnakeBodySegmentEntity((EntityType) MobRegistry.SNAKE_BODY_SEGMENT.get(), level);
                        body.m_6210_();
                        return body;
                    }
                }
        );

        // 深渊巨虫
        register(
                "elroe_ferect",
                12,
                1.0,
                (level, isTail) -> {
                    // Same pattern as the snake, with its own registry types, 12 segments and
                    // spacing 1.0 against the snake's 10 and 1.2.
                    if (isTail) {
                        CentipedeTailEntity tail = new CentipedeTailEntity((EntityType) MobRegistry.CENTIPEDE_TAIL.get(), level);
                        tail.setEndSegment(true);
                        tail.m_6210_();
                        return tail;
                    } else {
                        CentipedeBodySegmentEntity body =new  CentipedeBodySegmentEntity((EntityType) MobRegistry.CENTIPEDE_BODY_SEGMENT.get(), level);
                        body.m_6210_();
                        return body;
                    }
                }
        );
    }

    // ── 注册数据类 ────────────────────────────────────────────────────────────

    /**
     * 多部位怪物注册条目。
     */
    public static class Entry {
        /** 身躯节段总数（不含头部） */
        public final int segmentCount;

        /** 节段间距（方块单位） */
        public final double segmentSpacing;

        /**
         * 工厂：(level, isTail) → MultipartMonsterBody
         * isTail=true 时填 MonsterTail 槽位，否则填 MonsterBody 槽位。
         */
        public final BiFunction<Level, Boolean, MultipartMonsterBody> bodyFactory;

        /**
         * Fields are public and final, so an entry cannot change after registration. Count and
         * spacing are stored without any range check.
         */
        public Entry(int segmentCount,
                     double segmentSpacing,
                     BiFunction<Level, Boolean, MultipartMonsterBody> bodyFactory) {
            this.segmentCount = segmentCount;
            this.segmentSpacing = segmentSpacing;
            this.bodyFactory = bodyFactory;
        }
    }

    // ── 公开 API ──────────────────────────────────────────────────────────────

    /**
     * 注册一个多部位怪物演化。
     *
     * @param evolutionId  演化ID，如 "elroe_baladorado"
     * @param segmentCount 身躯节段总数（不含头部）
     * @param segmentSpacing 节段间距（方块单位）
     * @param bodyFactory  工厂：(level, isTail) → MultipartMonsterBody
     */
    public static void register(String evolutionId,
                                int segmentCount,
                                double segmentSpacing,
                                BiFunction<Level, Boolean, MultipartMonsterBody> bodyFactory) {
        // Registering an existing ID again overwrites the earlier entry without warning.
        REGISTRY.put(evolutionId, new Entry(segmentCount, segmentSpacing, bodyFactory));
    }

    /** 获取注册条目，未注册返回 null */
    public static Entry get(String evolutionId) {
        // Returns null for any ID not registered in exactly this form, including namespaced ones
        // like "aldeto:elroe_baladorado".
        return REGISTRY.get(evolutionId);
    }

    /** 判断是否注册为多部位怪物 */
    public static boolean isMultipart(String evolutionId) {
        // register always stores a non-null Entry, so this agrees with get(evolutionId) != null.
        return REGISTRY.containsKey(evolutionId);
    }
}
