// Stand-in for Forge's net.minecraftforge.common.capabilities.ICapabilitySerializable: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.common.capabilities;

import net.minecraft.nbt.Tag;
import net.minecraftforge.common.util.INBTSerializable;

public interface ICapabilitySerializable<T extends Tag> extends ICapabilityProvider, INBTSerializable<T> {
}
