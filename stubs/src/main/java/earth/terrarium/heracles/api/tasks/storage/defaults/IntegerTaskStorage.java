// Stand-in for Heracles's earth.terrarium.heracles.api.tasks.storage.defaults.IntegerTaskStorage: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.tasks.storage.defaults;

import earth.terrarium.heracles.api.tasks.storage.TaskStorage;

import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;

/** Progress as a count in a numeric tag, starting at 0. */
public class IntegerTaskStorage implements TaskStorage<NumericTag> {
    public static final IntegerTaskStorage INSTANCE = new IntegerTaskStorage();

    @Override
    public NumericTag createDefault() {
        return IntTag.m_128679_(0);
    }

    /** The count in the tag; 0 for no tag. */
    public int readInt(NumericTag tag) {
        return tag == null ? 0 : tag.asInt();
    }
}
