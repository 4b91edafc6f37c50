// Stand-in for Minecraft's net.minecraft.world.phys.EntityHitResult: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity, Vec3 location) {
        super(location);
        this.entity = entity;
    }

    public EntityHitResult(Entity entity) {
        this(entity, Vec3.f_82478_);
    }

    public Entity m_82443_() {
        return entity;
    }

    @Override
    public Type m_6662_() {
        return Type.ENTITY;
    }
}
