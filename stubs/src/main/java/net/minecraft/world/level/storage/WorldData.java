// Stand-in for Minecraft's net.minecraft.world.level.storage.WorldData: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.storage;

public interface WorldData {
    default String m_5462_() {
        return "world";
    }
}
