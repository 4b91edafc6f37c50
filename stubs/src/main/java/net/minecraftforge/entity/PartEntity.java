// Stand-in for Forge's net.minecraftforge.entity.PartEntity: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.entity;

import net.minecraft.world.entity.Entity;

// A piece of a larger entity (e.g. a body segment) that belongs to its parent.
public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    public PartEntity(T parent) {
        super(parent.m_6095_(), parent.m_9236_());
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
