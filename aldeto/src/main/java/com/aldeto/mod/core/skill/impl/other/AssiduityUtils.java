package com.aldeto.mod.core.skill.impl.other;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Static helpers for soul-mark ranges and entity targeting.
 */
public class AssiduityUtils {


    /**
     * Gets the max range for Assiduity soul marking.
     * Range increases with skill level: level * 1000 blocks
     * @param level Current skill level (1-10)
     * @return Max range in blocks
     */
    public static int getAssiduityMaxRange(int level) {
        // No clamping. Level 10 gives 10000, equal to the fixed ranges of the later tiers, and
        // level 0 gives 0.
        return level * 1000;
    }

    /**
     * Gets the max range for Industriousness soul marking.
     * Fixed at 10,000 blocks.
     * @return Max range in blocks
     */
    public static int getIndustriousnessMaxRange() {
        return 10000;
    }

    /**
     * Gets the max range for Diligence soul marking.
     * Fixed at 10,000 blocks.
     * @return Max range in blocks
     */
    public static int getDiligenceMaxRange() {
        return 10000;
    }

    /**
     * Finds the entity at the player's crosshair using raycasting.
     * @param player The player
     * @param start Start position
     * @param end End position
     * @param maxDist Maximum distance to check
     * @return The entity at the crosshair, or null if none
     */
    public static Entity findEntityAtCrosshair(ServerPlayer player, Vec3 start, Vec3 end, double maxDist) {
        // Starting at maxDist with a strict comparison drops hits exactly at maxDist. On equal
        // distances, the entity earlier in the list wins.
        double closestDist = maxDist;
        Entity closest = null;

        // Get all entities in the player's view
        List<Entity> entityList = player.m_9236_().m_45933_(player,
                player.m_20191_().m_82369_(
                        player.m_20252_(1.0f).m_82490_(maxDist)).m_82377_(1.0, 1.0, 1.0));

        for (Entity entity : entityList) {
            // Only entity boxes are tested. No block collision is checked along the ray.
            if (entity.m_6087_()) {
                // The 0.3 inflation widens each box on every side.
                AABB aabb = entity.m_20191_().m_82400_(0.3); // Slightly larger for easier targeting

                Vec3 hit = aabb.m_82371_(start, end).orElse(null);
                if (hit != null) {
                    double dist = start.m_82554_(hit);
                    if (dist < closestDist) {
                        closestDist = dist;
                        closest = entity;
                    }
                }
            }
        }

        return closest;
    }
}
