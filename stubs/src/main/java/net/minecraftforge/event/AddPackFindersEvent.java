// Stand-in for Forge's net.minecraftforge.event.AddPackFindersEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.event;

import java.util.function.Consumer;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraftforge.eventbus.api.Event;

// Posted on the mod bus when the resource or data packs are gathered; listeners add pack sources.
public class AddPackFindersEvent extends Event {
    private final PackType packType;
    private final Consumer<RepositorySource> sources;

    public AddPackFindersEvent(PackType packType, Consumer<RepositorySource> sources) {
        this.packType = packType;
        this.sources = sources;
    }

    public PackType getPackType() {
        return packType;
    }

    public void addRepositorySource(RepositorySource source) {
        sources.accept(source);
    }
}
