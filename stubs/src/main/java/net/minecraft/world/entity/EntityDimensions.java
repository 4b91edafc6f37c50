// Stand-in for Minecraft's net.minecraft.world.entity.EntityDimensions: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;

/**
 * Holds a width and a height; scaling returns the same object for a fixed size, and otherwise a
 * new non-fixed size with both sides multiplied by the factor.
 */
public class EntityDimensions {
    public final float f_20377_;
    public final float f_20378_;
    private final boolean fixed;

    public EntityDimensions(float width, float height, boolean fixed) {
        this.f_20377_ = width;
        this.f_20378_ = height;
        this.fixed = fixed;
    }

    public static EntityDimensions m_20395_(float width, float height) {
        return new EntityDimensions(width, height, false);
    }

    public static EntityDimensions m_20398_(float width, float height) {
        return new EntityDimensions(width, height, true);
    }

    public EntityDimensions m_20388_(float factor) {
        return this.fixed ? this : new EntityDimensions(this.f_20377_ * factor, this.f_20378_ * factor, false);
    }

    public AABB m_20384_(double x, double y, double z) {
        double hw = this.f_20377_ / 2.0;
        return new AABB(x - hw, y, z - hw, x + hw, y + this.f_20378_, z + hw);
    }

    @Override
    public String toString() {
        return "EntityDimensions w=" + this.f_20377_ + ", h=" + this.f_20378_ + ", fixed=" + this.fixed;
    }
}
