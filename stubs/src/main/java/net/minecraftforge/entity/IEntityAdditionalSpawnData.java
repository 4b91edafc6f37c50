// Stand-in for Forge's net.minecraftforge.entity.IEntityAdditionalSpawnData: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.entity;

import net.minecraft.network.FriendlyByteBuf;

// An entity that sends extra data along when it is spawned on clients.
public interface IEntityAdditionalSpawnData {
    void writeSpawnData(FriendlyByteBuf buffer);

    void readSpawnData(FriendlyByteBuf additionalData);
}
