// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.DefaultAttributes: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

// The host's attribute suppliers per entity type: the start hands suppliers() to
// EntityAttributeCreationEvent, and a new living entity takes its attributes from here.
public class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> suppliers() {
        return SUPPLIERS;
    }

    public static AttributeSupplier getSupplier(EntityType<?> type) {
        return SUPPLIERS.get(type);
    }
}
