// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileUtil: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

// Entity hits only (the host has no block collision): the nearest entity of the level whose box
// the segment from start to end crosses.
public class ProjectileUtil {
    public static HitResult m_278158_(Entity projectile, Predicate<Entity> filter) {
        Vec3 start = projectile.m_20182_();
        Vec3 end = start.m_82549_(projectile.m_20184_());
        AABB box = projectile.m_20191_().m_82369_(projectile.m_20184_()).m_82400_(1.0);
        EntityHitResult hit = nearest(projectile.m_9236_(), projectile, start, end, box, filter, Double.MAX_VALUE);
        return hit != null ? hit : BlockHitResult.m_82426_(end, Direction.UP, projectile.m_20183_());
    }

    public static EntityHitResult m_37287_(Entity shooter, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter, double maxDistanceSq) {
        return nearest(shooter.m_9236_(), shooter, start, end, box, filter, maxDistanceSq);
    }

    /**
     * Entity boxes are tested as they are here, while Minecraft's level variant first widens each
     * one by 0.3 before clipping the segment.
     */
    public static EntityHitResult m_37304_(Level level, Entity shooter, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter) {
        return nearest(level, shooter, start, end, box, filter, Double.MAX_VALUE);
    }

    private static EntityHitResult nearest(Level level, Entity shooter, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter, double maxDistanceSq) {
        if (level == null) {
            return null;
        }
        Entity best = null;
        Vec3 bestPos = null;
        double bestDistance = maxDistanceSq;
        for (Entity entity : level.m_6249_(shooter, box, filter)) {
            AABB entityBox = entity.m_20191_();
            if (entityBox.m_82390_(start)) {
                return new EntityHitResult(entity, start);
            }
            Optional<Vec3> clip = entityBox.m_82371_(start, end);
            if (clip.isPresent()) {
                double distance = start.m_82557_(clip.get());
                if (distance < bestDistance) {
                    best = entity;
                    bestPos = clip.get();
                    bestDistance = distance;
                }
            }
        }
        return best == null ? null : new EntityHitResult(best, bestPos);
    }
}
