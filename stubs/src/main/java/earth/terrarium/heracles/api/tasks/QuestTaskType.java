// Stand-in for Heracles's earth.terrarium.heracles.api.tasks.QuestTaskType: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.tasks;

import com.mojang.serialization.Codec;

import net.minecraft.resources.ResourceLocation;

/** A kind of quest task T: its id and the codec of its tasks. */
public interface QuestTaskType<T> {
    ResourceLocation id();

    Codec<T> codec(String id);
}
