// Stand-in for Forge's net.minecraftforge.event.entity.EntityAttributeModificationEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.event.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.eventbus.api.Event;

// Posted on the mod bus; listeners add attributes to existing entity types.
public class EntityAttributeModificationEvent extends Event {
    public record Addition(EntityType<? extends LivingEntity> entityType, Attribute attribute, Double value) {
    }

    private final List<Addition> additions = new ArrayList<>();

    public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute, double value) {
        additions.add(new Addition(entityType, attribute, value));
    }

    public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute) {
        additions.add(new Addition(entityType, attribute, null));
    }

    // What the listeners added (value null: the attribute's default).
    public List<Addition> getAdditions() {
        return additions;
    }
}
