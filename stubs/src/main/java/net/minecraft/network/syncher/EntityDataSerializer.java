// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializer: not the real code; only what this project uses, with plain bodies.
package net.minecraft.network.syncher;

/** The kind of value a synced entity data item holds. */
public interface EntityDataSerializer<T> {
}
