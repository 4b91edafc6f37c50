// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureType: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;

@FunctionalInterface
public interface StructureType<S extends Structure> {
    Codec<S> m_226880_();
}
