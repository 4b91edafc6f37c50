// Stand-in for Minecraft's net.minecraft.world.entity.ai.Brain: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Optional<?>> memories = new HashMap<>();

    public boolean m_21874_(MemoryModuleType<?> type) {
        Optional<?> value = this.memories.get(type);
        return value != null && value.isPresent();
    }

    public void m_21936_(MemoryModuleType<?> type) {
        this.memories.remove(type);
    }
}
