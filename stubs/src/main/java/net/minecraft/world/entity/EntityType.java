// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A type holds a factory and a size, and each one built is also kept in a string-keyed map under
 * its id, with "minecraft:" added when the id has no namespace. A lookup by string tries the Forge
 * registry first and falls back to that map. Declared types that have no factory give null when
 * created, whereas the game creates them.
 */
public class EntityType<T extends Entity> {
    private static final Map<String, EntityType<?>> BY_ID = new LinkedHashMap<>();

    public static final EntityType<LightningBolt> f_20465_ = vanilla("lightning_bolt", LightningBolt::new, MobCategory.MISC);
    public static final EntityType<Villager> f_20492_ = vanilla("villager", Villager::new, MobCategory.MISC);
    public static final EntityType<Zombie> f_20501_ = vanilla("zombie", Zombie::new, MobCategory.MONSTER);
    public static final EntityType<Display.BlockDisplay> f_268573_ = vanilla("block_display", Display.BlockDisplay::new, MobCategory.MISC);
    public static final EntityType<?> f_20479_ = vanilla("f_20479_", null, MobCategory.MONSTER);
    public static final EntityType<?> f_20481_ = vanilla("f_20481_", null, MobCategory.MONSTER);
    public static final EntityType<?> f_20520_ = vanilla("f_20520_", null, MobCategory.MONSTER);
    public static final EntityType<?> f_20524_ = vanilla("f_20524_", null, MobCategory.MONSTER);
    public static final EntityType<?> f_20549_ = vanilla("f_20549_", null, MobCategory.AMBIENT);
    public static final EntityType<?> f_20558_ = vanilla("f_20558_", null, MobCategory.MONSTER);
    public static final EntityType<?> f_20562_ = vanilla("f_20562_", null, MobCategory.MONSTER);
    public static final EntityType<?> f_147035_ = vanilla("f_147035_", null, MobCategory.CREATURE);

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;
    private String id;

    private EntityType(EntityFactory<T> factory, EntityDimensions dimensions) {
        this.factory = factory;
        this.dimensions = dimensions;
    }

    private static <T extends Entity> EntityType<T> vanilla(String name, EntityFactory<T> factory, MobCategory category) {
        EntityType<T> type = Builder.m_20704_(factory, category).m_20712_("minecraft:" + name);
        BY_ID.put(type.id, type);
        return type;
    }

    public T m_20615_(Level level) {
        return this.factory != null ? this.factory.create(this, level) : null;
    }

    public EntityDimensions m_20680_() {
        return this.dimensions;
    }

    public String m_20675_() {
        String path = this.id == null ? "unknown" : this.id.replace(':', '.');
        return "entity." + path;
    }

    public Component m_20676_() {
        return Component.m_237115_(this.m_20675_());
    }

    public String m_147048_() {
        if (this.id == null) {
            return "unknown";
        }
        int colon = this.id.indexOf(':');
        return colon >= 0 && this.id.startsWith("minecraft:") ? this.id.substring(colon + 1) : this.id;
    }

    // The registry key (a mod's types are registered under the mod's id); vanilla types keep their own "minecraft:" id.
    public static ResourceLocation m_20613_(EntityType<?> type) {
        return type == null || type.id == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(type);
    }

    public static Optional<EntityType<?>> m_20632_(String id) {
        String key = id.indexOf(':') >= 0 ? id : "minecraft:" + id;
        EntityType<?> registered = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(key));
        return Optional.ofNullable(registered != null ? registered : BY_ID.get(key));
    }

    @Override
    public String toString() {
        return this.id == null ? "EntityType" : this.id;
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        /**
         * The category is ignored, and the two setters below return the builder unchanged, while
         * the game's type keeps all of these values.
         */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        public Builder<T> m_20702_(int range) {
            return this;
        }

        public Builder<T> m_20717_(int interval) {
            return this;
        }

        public Builder<T> m_20716_() {
            return this;
        }

        public EntityType<T> m_20712_(String id) {
            EntityType<T> type = new EntityType<>(this.factory, this.dimensions);
            type.id = id.indexOf(':') >= 0 ? id : "minecraft:" + id;
            BY_ID.put(type.id, type);
            return type;
        }
    }
}
