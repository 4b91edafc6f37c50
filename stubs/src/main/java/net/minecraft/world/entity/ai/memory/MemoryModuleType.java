// Stand-in for Minecraft's net.minecraft.world.entity.ai.memory.MemoryModuleType: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.world.entity.LivingEntity;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<LivingEntity> f_26372_ = new MemoryModuleType<>();
    public static final MemoryModuleType<LivingEntity> f_26326_ = new MemoryModuleType<>();
}
