// Stand-in for Minecraft's net.minecraft.world.entity.ai.memory.MemoryModuleType: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType {
}
