// Stand-in for Forge's net.minecraftforge.entity.IEntityAdditionalSpawnData: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.entity;

public interface IEntityAdditionalSpawnData {
}
