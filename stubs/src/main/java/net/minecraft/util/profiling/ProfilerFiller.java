// Stand-in for Minecraft's net.minecraft.util.profiling.ProfilerFiller: not the real code; only what this project uses, with plain bodies.
package net.minecraft.util.profiling;

/** Profiling sections (plain: nothing is measured). */
public interface ProfilerFiller {
}
