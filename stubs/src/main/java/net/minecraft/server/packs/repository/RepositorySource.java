// Stand-in for Minecraft's net.minecraft.server.packs.repository.RepositorySource: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

/** Finds packs and hands each to the consumer. */
@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> consumer);
}
