// Stand-in for Forge's net.minecraftforge.common.util.INBTSerializable: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.common.util;

import net.minecraft.nbt.Tag;

public interface INBTSerializable<T extends Tag> {
    T serializeNBT();

    void deserializeNBT(T nbt);
}
