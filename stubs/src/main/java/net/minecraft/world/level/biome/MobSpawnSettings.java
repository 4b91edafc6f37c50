// Stand-in for Minecraft's net.minecraft.world.level.biome.MobSpawnSettings: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * Build hands over the builder's live map, so later adds still show; Minecraft's build copies it
 * into immutable weighted lists.
 */
public class MobSpawnSettings {
    private final Map<MobCategory, List<SpawnerData>> spawners;

    MobSpawnSettings(Map<MobCategory, List<SpawnerData>> spawners) {
        this.spawners = spawners;
    }

    public static class SpawnerData {
        public final EntityType<?> f_48404_;
        public final int f_48405_;
        public final int f_48406_;
        public final int f_48407_;

        public SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
            this.f_48404_ = type;
            this.f_48405_ = weight;
            this.f_48406_ = minCount;
            this.f_48407_ = maxCount;
        }
    }

    public static class Builder {
        private final Map<MobCategory, List<SpawnerData>> spawners = new EnumMap<>(MobCategory.class);

        public Builder m_48376_(MobCategory category, SpawnerData data) {
            spawners.computeIfAbsent(category, c -> new ArrayList<>()).add(data);
            return this;
        }

        public MobSpawnSettings m_48381_() {
            return new MobSpawnSettings(spawners);
        }
    }
}
