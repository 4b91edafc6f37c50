/*
 * Teleports living entities to one another's positions in random disjoint pairs. The input list is
 * copied and shuffled, then pairs are drawn until fewer than two remain. With an odd count, one
 * entity stays where it is.
 */
package com.aldeto.mod.core.logic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class EntitySwapHandler {

    private static final Random RANDOM = new Random();

    /**
     * 随机交换列表中实体的位置
     * @param entities 受影响的实体列表
     * @param level 所在世界
     */
    public static void swapEntities(List<LivingEntity> entities, ServerLevel level) {
        // 至少需要两个实体才能交换
        if (entities.size() < 2) return;

        // 复制列表以避免修改原始引用
        List<LivingEntity> remaining = new ArrayList<>(entities);

        // 随机打乱顺序，决定配对顺序
        Collections.shuffle(remaining, RANDOM);

        // 两两配对交换：A <-> B, C <-> D ...
        while (remaining.size() >= 2) {
            LivingEntity first = remaining.remove(remaining.size() - 1); // 取最后一个

            // 确保还有人可以交换
            if (remaining.isEmpty()) break;

            // 从剩余人中随机选一个配对
            int pairIndex = RANDOM.nextInt(remaining.size());
            // The partner comes from a random index among those left; with 4 entities, the first
            // pair is the last one plus a random one of the other 3.
            LivingEntity second = remaining.get(pairIndex);
            remaining.remove(second);

            // 执行交换
            Vec3 posA = first.m_20182_();
            // Both positions are read before either entity moves, so each one lands on the other's
            // old spot.
            Vec3 posB = second.m_20182_();

            first.m_6021_(posB.f_82479_, posB.f_82480_, posB.f_82481_);
            second.m_6021_(posA.f_82479_, posA.f_82480_, posA.f_82481_);
        }
    }
}
