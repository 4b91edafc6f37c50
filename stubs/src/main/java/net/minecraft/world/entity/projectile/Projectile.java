// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Projectile: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void m_5602_(Entity owner) {
        this.cachedOwner = owner;
        this.ownerUUID = owner != null ? owner.m_20148_() : null;
    }

    public Entity m_19749_() {
        return this.cachedOwner;
    }

    /**
     * The stub ignores inaccuracy, so the shot follows the given direction exactly; Minecraft adds
     * a random spread that grows with inaccuracy.
     */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        double len = Math.sqrt(x * x + y * y + z * z);
        if (len == 0.0) {
            return;
        }
        Vec3 motion = new Vec3(x / len * velocity, y / len * velocity, z / len * velocity);
        this.m_20256_(motion);
        double horizontal = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_);
        this.m_146922_((float) Math.toDegrees(Math.atan2(motion.f_82479_, motion.f_82481_)));
        this.m_146926_((float) Math.toDegrees(Math.atan2(motion.f_82480_, horizontal)));
    }

    /**
     * Minecraft also adds the shooter's own motion to the projectile (without its vertical part
     * while the shooter is on the ground), but this stub ignores the shooter.
     */
    public void m_37251_(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
        double rx = Math.toRadians(xRot);
        double ry = Math.toRadians(yRot);
        double x = -Math.sin(ry) * Math.cos(rx);
        double y = -Math.sin(Math.toRadians(xRot + roll));
        double z = Math.cos(ry) * Math.cos(rx);
        this.m_6686_(x, y, z, velocity, inaccuracy);
    }

    protected boolean m_5603_(Entity target) {
        return target != this.cachedOwner;
    }

    protected void m_6532_(HitResult result) {
    }

    protected void m_5790_(EntityHitResult result) {
    }

    protected void m_8060_(BlockHitResult result) {
    }
}
