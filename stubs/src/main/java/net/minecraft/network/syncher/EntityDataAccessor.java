// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataAccessor: not the real code; only what this project uses, with plain bodies.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
}
